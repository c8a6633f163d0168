// Records what the user does in the page that the Java side cannot see from the touches: the
// text typed into fields (ttwr://pendingType, recorded by the Java side before the next tap or
// key), the return and tab keys, and the option chosen in a select (autGetRecordedAction).
// Taps are recorded on the Java side, with the locator TouchTestLocator.inspectWithPoint gives.

// Text fields; the other inputs are tapped, and the date and time ones are recorded natively.
TTW.typedInputTypes = ['', 'text', 'password', 'email', 'number', 'search', 'tel', 'url'];

TTW.isTypedField = function (el) {
    return el.tagName === 'TEXTAREA' ||
        (el.tagName === 'INPUT' && TTW.typedInputTypes.indexOf((el.getAttribute('type') || '').toLowerCase()) >= 0);
};

TTW.locatorString = function (el) {
    return JSON.stringify(TTW.getLocator(el));
};

// The Java side decodes value and locator twice: once as a query and once more by URLDecoder.
TTW.recordPendingType = function (el) {
    TTW.openUrl('ttwr://pendingType?value=' + encodeURIComponent(encodeURIComponent(el.value)) +
        '&locator=' + encodeURIComponent(encodeURIComponent(TTW.locatorString(el))) +
        '&isPassword=' + (el.type === 'password'));
};

// One action the way TouchTestWebDriver.addJSONRecordedAction reads it: string values only.
TTW.recordAction = function (action) {
    window.autGetRecordedAction.addAction(JSON.stringify(action));
};

TTW.startRecorder = function () {
    document.addEventListener('input', function (event) {
        if (TTW.isTypedField(event.target)) {
            TTW.recordPendingType(event.target);
        }
    }, true);

    document.addEventListener('keydown', function (event) {
        if (event.keyCode === 13 || event.key === 'Enter') {
            TTW.openUrl('ttwr://keyboardReturn');
        } else if (event.keyCode === 9 || event.key === 'Tab') {
            TTW.openUrl('ttwr://keyboardTab');
        }
    }, true);

    document.addEventListener('change', function (event) {
        var el = event.target;
        if (el.tagName === 'SELECT' && el.selectedIndex >= 0) {
            TTW.recordAction({
                action: 'select',
                locator: TTW.locatorString(el),
                value: 'label=' + el.options[el.selectedIndex].text
            });
        }
    }, true);
};

// The page's scroll position, read by TTRecorder.recordScroll as JSON text.
window.tt_getScrollPos = function () {
    return JSON.stringify({ top: window.pageYOffset, left: window.pageXOffset });
};
