// The actions TTNativeWebViewElement sends as {name, data: {params: {arg1, arg2, arg3}}}. Taps,
// key presses and selects are played natively; these are done in the page.
TTW.actions = {
    // arg1 locator, arg2 the text to put in the field.
    type: function (locator, value) {
        TTW.setValue(TTW.findElement(locator), value);
    },

    // The end of a touch on the element: its touchend and mouseup, then the click they make.
    touchUp: function (locator) {
        var el = TTW.findElement(locator);
        TTW.fire(el, 'touchend');
        TTW.fire(el, 'mouseup');
        el.click();
    },

    // arg1 a frame locator, "index=N", or "relative=top" or "relative=parent" to go back to the
    // page. Later finds look inside the chosen frame.
    selectFrame: function (locator) {
        if (locator === 'relative=top' || locator === 'relative=parent') {
            TTW.frameDocument = null;
        } else if (locator.indexOf('index=') === 0) {
            TTW.frameDocument = window.frames[parseInt(locator.substring(6), 10)].document;
        } else {
            TTW.frameDocument = TTW.findElement(locator).contentDocument;
        }
    },

    // arg1 the element to drag; arg2 either "dx,dy" or the locator of the element to drop on.
    dragAndDrop: function (locator, target) {
        var el = TTW.findElement(locator);
        var from = TTW.bounds(el);
        var x = from.x + from.w / 2;
        var y = from.y + from.h / 2;
        var offset = /^\s*(-?[\d.]+)\s*,\s*(-?[\d.]+)\s*$/.exec(target);
        var drop = offset ? el : TTW.findElement(target);
        if (offset) {
            x += parseFloat(offset[1]);
            y += parseFloat(offset[2]);
        } else {
            var to = TTW.bounds(drop);
            x = to.x + to.w / 2;
            y = to.y + to.h / 2;
        }
        TTW.mouse(el, 'mousedown', from.x + from.w / 2, from.y + from.h / 2);
        TTW.mouse(drop, 'mousemove', x, y);
        TTW.mouse(drop, 'mouseup', x, y);
    },

    runScript: function (script) {
        window.eval(script);
    },

    // arg1 the element to scroll (the page for body or html), arg2 its new top, arg3 its new
    // left; a missing number leaves that direction as it is.
    scroll: function (locator, top, left) {
        var el = locator ? TTW.findElement(locator) : null;
        var page = !el || el === document.body || el === document.documentElement;
        var newTop = isNaN(parseFloat(top)) ? (page ? window.pageYOffset : el.scrollTop) : parseFloat(top);
        var newLeft = isNaN(parseFloat(left)) ? (page ? window.pageXOffset : el.scrollLeft) : parseFloat(left);
        if (page) {
            window.scrollTo(newLeft, newTop);
        } else {
            el.scrollTop = newTop;
            el.scrollLeft = newLeft;
        }
    }
};

TTW.mouse = function (el, type, x, y) {
    var event = el.ownerDocument.createEvent('MouseEvents');
    event.initMouseEvent(type, true, true, window, 1, x, y, x, y, false, false, false, false, 0, null);
    el.dispatchEvent(event);
};

TTW.performAction = function (action) {
    var params = action.data.params;
    TTW.actions[action.name](params.arg1, params.arg2, params.arg3);
};
