// Asked by the touch locator, the web taps, web screenshots and the tap recorder where an element
// is. Both answer through the output evaluator with the element's bounds in the page's visible
// area: {x, y, w, h, type, tagName}, and for a point also its "locators" as Locator.parse reads
// them. No element gives an empty answer.
window.TouchTestLocator = {
    // The element is first scrolled into view when it is outside it, so that it can be tapped.
    inspectWithLocator: function (locator) {
        var el = TTW.findElement(locator);
        if (!el) {
            TTW.answer('inspectWithLocator', '');
            return;
        }
        var rect = el.getBoundingClientRect();
        if (rect.top < 0 || rect.left < 0 || rect.bottom > window.innerHeight || rect.right > window.innerWidth) {
            el.scrollIntoView();
        }
        TTW.answer('inspectWithLocator', JSON.stringify(TouchTestLocator.describe(el)));
    },

    inspectWithPoint: function (x, y) {
        var el = document.elementFromPoint(x, y);
        if (!el) {
            TTW.answer('inspectWithPoint', '');
            return;
        }
        var description = TouchTestLocator.describe(el);
        description.locators = TTW.getLocator(el);
        TTW.answer('inspectWithPoint', JSON.stringify(description));
    },

    // "type" is the input type, which the Java side checks for date and time fields, or the tag.
    describe: function (el) {
        var description = TTW.bounds(el);
        description.type = el.tagName === 'INPUT' ? el.type : el.tagName.toLowerCase();
        description.tagName = el.tagName;
        return description;
    }
};
