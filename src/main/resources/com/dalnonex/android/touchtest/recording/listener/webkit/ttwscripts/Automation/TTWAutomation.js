// The entry points TTAUTJavaScriptEvaluator calls. Their arguments arrive percent-encoded.

// The Java side reports the action done itself, right after this returns.
window.TTWAutomation_performAction = function (actionJson) {
    try {
        TTW.performAction(JSON.parse(decodeURIComponent(actionJson)));
    } catch (e) {
        console.log('TTWAutomation_performAction failed: ' + e);
    }
};

// outputJson is {command, params: {arg1, arg2}} with its single quotes written as &quot;. The
// answer is {"value": ...}, which TTNativeWebViewElement reads.
window.TTWAutomation_performOutput = function (outputJson) {
    var output = JSON.parse(decodeURIComponent(outputJson).replace(/&quot;/g, "'"));
    var value = null;
    try {
        value = TTW.getOutput(output.command, output.params.arg1);
    } catch (e) {
        console.log('TTWAutomation_performOutput ' + output.command + ' failed: ' + e);
    }
    TTW.answer(output.command, JSON.stringify({ value: value }));
};

// The value was form-encoded once more than the locator, so "+" stands for a space in it.
window.TTWAutomation_setInputValue = function (locator, value) {
    try {
        TTW.setValue(TTW.findElement(decodeURIComponent(locator)),
            decodeURIComponent(decodeURIComponent(value).replace(/\+/g, ' ')));
    } catch (e) {
        console.log('TTWAutomation_setInputValue failed: ' + e);
    }
};
