// What the Java side waits for before acting on an element (output-elementReadyForAction):
// it is on the page, shown and not disabled.
TTW.isReadyForAction = function (el) {
    return el !== null && TTW.isVisible(el) && !el.disabled;
};
