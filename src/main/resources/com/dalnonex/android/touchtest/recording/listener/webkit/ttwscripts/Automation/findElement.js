// Finds elements by the locator strings the Java side sends: what Locator.getSelectorValue gives
// for a recorded locator ("id=user", "//input[@id='user']", "tagname=input[0]"...), or a
// hand-written "xpath=", "css=" or bare id or name.
TTW.findElements = function (locator) {
    var doc = TTW.currentDocument();
    locator = String(locator);
    if (locator.charAt(0) === '/' || locator.charAt(0) === '(') {
        return TTW.finders.xpath(doc, locator);
    }
    var equals = locator.indexOf('=');
    if (equals > 0 && TTW.finders.hasOwnProperty(locator.substring(0, equals))) {
        return TTW.finders[locator.substring(0, equals)](doc, locator.substring(equals + 1));
    }
    return TTW.finders.identifier(doc, locator);
};

TTW.findElement = function (locator) {
    return TTW.findElements(locator)[0] || null;
};

// The document of the frame chosen by the selectFrame action, or null for the page itself.
TTW.frameDocument = null;

TTW.currentDocument = function () {
    return TTW.frameDocument || document;
};
