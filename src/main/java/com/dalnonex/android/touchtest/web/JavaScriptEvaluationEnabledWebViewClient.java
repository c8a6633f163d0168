package com.dalnonex.android.touchtest.web;

/**
 * Told by JavaScriptEvaluator of each finished script evaluation.
 */
public interface JavaScriptEvaluationEnabledWebViewClient {
	void didFinishEvaluation(String passback, String rawScript, String rawJsonData);
}
