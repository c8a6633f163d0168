// The page's cookies, for output-cookie and output-cookieByName.
TTW.getCookies = function () {
    return document.cookie;
};

// The value of the named cookie, or null when the page has none of that name.
TTW.getCookieByName = function (name) {
    var cookies = document.cookie ? document.cookie.split('; ') : [];
    for (var i = 0; i < cookies.length; i++) {
        var equals = cookies[i].indexOf('=');
        if (cookies[i].substring(0, equals) === name) {
            return decodeURIComponent(cookies[i].substring(equals + 1));
        }
    }
    return null;
};
