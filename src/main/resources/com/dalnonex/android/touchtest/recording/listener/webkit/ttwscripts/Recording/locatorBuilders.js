// The locators recorded for an element, in the order getLocator prefers them. Names are those of
// Locator.getStrategyName; xpath ones go under "xpath".
TTW.locatorBuilders = [
    { name: 'id', build: function (el) { return el.id; } },

    { name: 'name', build: function (el) { return el.getAttribute('name'); } },

    { name: 'link', build: function (el) { return el.tagName === 'A' ? TTW.text(el) : null; } },

    { name: 'xpath_id', xpath: true, build: function (el) {
        return el.id && el.id.indexOf("'") < 0 ? '//' + el.tagName.toLowerCase() + "[@id='" + el.id + "']" : null;
    } },

    // "/html[1]/body[1]/form[1]/input[2]": each step counts the earlier siblings of its tag.
    { name: 'xpath_position', xpath: true, build: function (el) {
        var path = '';
        for (; el && el.nodeType === 1; el = el.parentNode) {
            var index = 1;
            for (var sibling = el.previousElementSibling; sibling; sibling = sibling.previousElementSibling) {
                if (sibling.tagName === el.tagName) {
                    index++;
                }
            }
            path = '/' + el.tagName.toLowerCase() + '[' + index + ']' + path;
        }
        return path;
    } },

    // "select[0]": the recorder on the Java side looks for "select" in it.
    { name: 'tagname', build: function (el) {
        var tag = el.tagName.toLowerCase();
        return tag + '[' + TTW.toArray(el.ownerDocument.getElementsByTagName(tag)).indexOf(el) + ']';
    } }
];
