// Loaded first by TTWebViewClientWrapper. Holds the namespace the other page scripts fill in,
// and the two ways back to the app: the output evaluator interface and ttwr:// URLs.
window.TTW = window.TTW || {};

// Hands a result to TTAUTJavaScriptEvaluator, which waits up to a second for it.
TTW.answer = function (command, result) {
    window.top.autJavascriptOutputEvaluator.didFinishOutputEvaluation(command, result);
};

// TTWebViewClientWrapper.shouldOverrideUrlLoading catches ttwr:// URLs and cancels the load, so
// the page stays where it is.
TTW.openUrl = function (url) {
    window.location.href = url;
};

// The text of an element with its white space collapsed, as the outputs and locators use it.
TTW.text = function (el) {
    return (el.textContent || '').replace(/\s+/g, ' ').replace(/^ | $/g, '');
};
