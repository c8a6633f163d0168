// One finder per locator prefix, named as Locator.getStrategyName names them. Each returns the
// matching elements of doc in document order.
TTW.finders = {
    xpath: function (doc, value) {
        var result = doc.evaluate(value, doc, null, XPathResult.ORDERED_NODE_SNAPSHOT_TYPE, null);
        var found = [];
        for (var i = 0; i < result.snapshotLength; i++) {
            found.push(result.snapshotItem(i));
        }
        return found;
    },

    id: function (doc, value) {
        var el = doc.getElementById(value);
        return el ? [el] : [];
    },

    name: function (doc, value) {
        return TTW.toArray(doc.getElementsByName(value));
    },

    // Selenium's default for a locator without a prefix: an id, else a name.
    identifier: function (doc, value) {
        var found = TTW.finders.id(doc, value);
        return found.length ? found : TTW.finders.name(doc, value);
    },

    link: function (doc, value) {
        return TTW.filter(doc.getElementsByTagName('a'), function (el) {
            return TTW.text(el) === value;
        });
    },

    css: function (doc, value) {
        return TTW.toArray(doc.querySelectorAll(value));
    },

    // "input[2]" is the third input of the page; "input" alone is every input.
    tagname: function (doc, value) {
        var parts = /^([^\[]+)(?:\[(\d+)\])?$/.exec(value);
        var all = TTW.toArray(doc.getElementsByTagName(parts[1]));
        if (parts[2] === undefined) {
            return all;
        }
        return all[parseInt(parts[2], 10)] ? [all[parseInt(parts[2], 10)]] : [];
    },

    classname: function (doc, value) {
        return TTW.toArray(doc.getElementsByClassName(value));
    },

    text: function (doc, value) {
        return TTW.deepestWithText(doc, function (text) { return text === value; });
    },

    partialText: function (doc, value) {
        return TTW.deepestWithText(doc, function (text) { return text.indexOf(value) >= 0; });
    }
};

TTW.toArray = function (list) {
    return Array.prototype.slice.call(list);
};

TTW.filter = function (list, test) {
    return Array.prototype.filter.call(list, test);
};

// Elements of the body whose text matches, leaving out those that only hold a matching child.
TTW.deepestWithText = function (doc, test) {
    return TTW.filter(doc.body.getElementsByTagName('*'), function (el) {
        if (!test(TTW.text(el))) {
            return false;
        }
        return !TTW.filter(el.children, function (child) { return test(TTW.text(child)); }).length;
    });
};
