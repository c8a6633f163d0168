// Builds the locator of an element in the shape Locator.parse reads:
// {"selected": name, "locators": {name: value, ..., "xpath": {name: expression}}}.
// The selected one is the first builder whose locator finds this element first.
TTW.getLocator = function (el) {
    var locators = { xpath: {} };
    var selected = null;
    for (var i = 0; i < TTW.locatorBuilders.length; i++) {
        var builder = TTW.locatorBuilders[i];
        var value = builder.build(el);
        if (!value) {
            continue;
        }
        if (builder.xpath) {
            locators.xpath[builder.name] = value;
        } else {
            locators[builder.name] = value;
        }
        if (!selected && TTW.findElement(builder.xpath ? value : builder.name + '=' + value) === el) {
            selected = builder.xpath ? 'xpath.' + builder.name : builder.name;
        }
    }
    return { selected: selected, locators: locators };
};
