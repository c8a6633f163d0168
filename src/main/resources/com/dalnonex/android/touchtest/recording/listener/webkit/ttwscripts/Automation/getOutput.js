// The outputs TTNativeWebViewElement asks for, by command name. Each gets arg1 (a locator, a
// text or a script) and returns the value answered to the Java side.
TTW.outputs = {
    'output-elementPresent': function (locator) {
        return TTW.findElement(locator) !== null;
    },
    'output-elementVisible': function (locator) {
        var el = TTW.findElement(locator);
        return el !== null && TTW.isVisible(el);
    },
    'output-elementChecked': function (locator) {
        var el = TTW.findElement(locator);
        return el !== null && el.checked === true;
    },
    'output-elementReadyForAction': function (locator) {
        return TTW.isReadyForAction(TTW.findElement(locator));
    },
    'output-textPresent': function (text) {
        return TTW.text(TTW.currentDocument().body).indexOf(text) >= 0;
    },
    'output-htmlSource': function () {
        return TTW.currentDocument().documentElement.outerHTML;
    },
    'output-inputValue': function (locator) {
        return TTW.findElement(locator).value;
    },
    'output-elementText': function (locator) {
        return TTW.text(TTW.findElement(locator));
    },
    'output-allElementText': function (locator) {
        return TTW.findElements(locator).map(TTW.text).join(',');
    },
    'output-innerHTML': function (locator) {
        return TTW.findElement(locator).innerHTML;
    },
    // "locator@attribute", e.g. "id=go@href".
    'output-attributeValue': function (attributeLocator) {
        var at = attributeLocator.lastIndexOf('@');
        return TTW.findElement(attributeLocator.substring(0, at)).getAttribute(attributeLocator.substring(at + 1));
    },
    'output-allAttributeValue': function (attributeLocator) {
        var at = attributeLocator.lastIndexOf('@');
        return TTW.findElements(attributeLocator.substring(0, at)).map(function (el) {
            return el.getAttribute(attributeLocator.substring(at + 1));
        }).join(',');
    },
    'output-allDropDownOptionLabels': function (locator) {
        return TTW.toArray(TTW.findElement(locator).options).map(function (option) { return option.text; }).join(',');
    },
    'output-allDropDownOptionValues': function (locator) {
        return TTW.toArray(TTW.findElement(locator).options).map(function (option) { return option.value; }).join(',');
    },
    'output-xpathCount': function (xpath) {
        return TTW.finders.xpath(TTW.currentDocument(), xpath.replace(/^xpath=/, '')).length;
    },
    'output-bodyText': function () {
        return TTW.text(TTW.currentDocument().body);
    },
    'output-title': function () {
        return document.title;
    },
    'output-location': function () {
        return window.location.href;
    },
    'output-cookie': function () {
        return TTW.getCookies();
    },
    'output-cookieByName': function (name) {
        return TTW.getCookieByName(name);
    },
    'output-alert': function () {
        return TTW.takeDialog('alert');
    },
    'output-confirmation': function () {
        return TTW.takeDialog('confirmation');
    },
    'output-prompt': function () {
        return TTW.takeDialog('prompt');
    },
    'output-eval': function (script) {
        var result = window.eval(script);
        return result === undefined || result === null ? null : String(result);
    }
};

TTW.getOutput = function (command, arg1) {
    return TTW.outputs[command](arg1);
};
