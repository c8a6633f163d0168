// Helpers of the automation scripts.

// Sends a bubbling event of the given type to an element, as the page's own handlers expect.
TTW.fire = function (el, type) {
    var event = el.ownerDocument.createEvent('Event');
    event.initEvent(type, true, true);
    el.dispatchEvent(event);
};

// Sets the value of a field the way typing would leave it, with its input and change events.
TTW.setValue = function (el, value) {
    el.value = value;
    TTW.fire(el, 'input');
    TTW.fire(el, 'change');
};

// Not shown when it or an ancestor is display:none or visibility:hidden, or a hidden input.
TTW.isVisible = function (el) {
    if (el.tagName === 'INPUT' && el.type === 'hidden') {
        return false;
    }
    var view = el.ownerDocument.defaultView;
    for (; el && el.nodeType === 1; el = el.parentNode) {
        var style = view.getComputedStyle(el);
        if (style.display === 'none' || style.visibility === 'hidden') {
            return false;
        }
    }
    return true;
};

// The element's place in the page's visible area, in page pixels, as the Java side scales it.
TTW.bounds = function (el) {
    var rect = el.getBoundingClientRect();
    return { x: rect.left, y: rect.top, w: rect.width, h: rect.height };
};

// The last messages of alert, confirm and prompt, for the output-alert, output-confirmation and
// output-prompt outputs. Each is read once.
TTW.dialogs = { alert: null, confirmation: null, prompt: null };

TTW.watchDialogs = function () {
    var watch = function (name, key) {
        var original = window[name];
        window[name] = function (message) {
            TTW.dialogs[key] = String(message);
            return original.apply(window, arguments);
        };
    };
    watch('alert', 'alert');
    watch('confirm', 'confirmation');
    watch('prompt', 'prompt');
};

TTW.takeDialog = function (key) {
    var message = TTW.dialogs[key];
    TTW.dialogs[key] = null;
    return message;
};
