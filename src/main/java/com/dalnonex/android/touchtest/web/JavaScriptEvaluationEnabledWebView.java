package com.dalnonex.android.touchtest.web;

/**
 * Told by JavaScriptEvaluator of each finished script evaluation.
 */
public interface JavaScriptEvaluationEnabledWebView {
	void didFinishEvaluation(String passback, String rawScript, String rawJsonData);
}
