/*
 * Runs JavaScript in a WebView by loading javascript: URLs, then blocks the caller until the page
 * reports a result or 1000 ms pass. One shared instance holds the latch and the result. execute
 * resets both, loads the URL on the main thread and waits, and proxyDidFinishOutputEvaluation
 * stores the reported result and releases the wait. The public methods differ only in the script
 * they build.
 */
package com.dalnonex.android.touchtest.touchlocator;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.listener.webkit.AbstractTTAUTJavaScriptEvaluator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TTAUTJavaScriptEvaluator extends AbstractTTAUTJavaScriptEvaluator {

    private String output = null;
    /**
     * Created during class loading, so it uses the looper of the thread that loaded the class;
     * execute posts loads through it when called off the main thread.
     */
    private Handler handler = new Handler();

    private static TTAUTJavaScriptEvaluator instance = new TTAUTJavaScriptEvaluator();
    /**
     * A new latch is made for each execute call and cleared when the wait ends, so a report that
     * arrives later takes the owner-gone branch.
     */
    private CountDownLatch latch;

    public static TTAUTJavaScriptEvaluator getInstance() {
        return instance;
    }

    /**
     * Perform Java script action for a targetAUT webview
     *
     * @param view
     * @param action
     */
    public String performAction(WebView view, final String action) {
    	String result = null;
        try {
	        // URLEncoder leaves only letters, digits, '%' and '.-*_' in the argument, so it cannot
	        // end the quoted literal. Spaces come out as '+' and are turned into '%20' so a
	        // percent-decoder restores them. The script reports 'true' itself once the action call
	        // returns.
	        String js = "javascript:(function(){TTWAutomation_performAction('"+URLEncoder.encode(action, "UTF-8").replace("+", "%20")+"');window.top.autJavascriptOutputEvaluator.didFinishOutputEvaluation('action', 'true')})()";
	        result = execute(view, js);
        } 
        catch (UnsupportedEncodingException e){
        	TTLog.log("Fatal, error while encoding the message", e);
        }
        return result;
    }

    public synchronized String getOutput(WebView view, final String output) {
    	String result = null;
        try {
	        // Single quotes become &quot; before URL-encoding. The script does not report back
	        // itself, so the result is whatever the page reports within the wait, or "" if nothing
	        // arrives.
	        String js = "javascript:(function(){TTWAutomation_performOutput('"+URLEncoder.encode(encodeQuote(output), "UTF-8").replace("+", "%20")+"');})()";
	        TTLog.debug("TTAUTJavaScriptEvaluator.getOutput executing js: " + js);
	        result = execute(view, js);
        } 
        catch (UnsupportedEncodingException e){
        	TTLog.log("Fatal, error while encoding the message", e);
        }
        return result;
    }

    /**
     * Replaces every single quote with &quot;, e.g. "it's" becomes "it&quot;s". The -1 limit keeps
     * trailing empty pieces, so "a'" still becomes "a&quot;".
     */
    public static String encodeQuote(String s){

        if (s.contains("'")){
            String[] sp = s.split("'", -1);
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < sp.length; i++) {
                sb.append(i>0 ? "&quot;":"").append(sp[i]);
            }
            s = sb.toString();
        }
        return s;
    }

    public synchronized void setInputValue(WebView view, final String locator, String value){
    	
        try {
	        String js = "javascript:(function(){TTWAutomation_setInputValue('"+URLEncoder.encode(locator, "UTF-8").replace("+", "%20")+"', '"+URLEncoder.encode(value, "UTF-8").replace("+", "%20")+"');})()";
	        TTLog.debug("TTAUTJavaScriptEvaluator.setInputValue executing js: " + js);
	        execute(view, js);
	    } 
        catch (UnsupportedEncodingException e){
        	TTLog.log("Fatal, error while encoding the message", e);
        }
    }

    public synchronized String getValue(WebView view, final String value){
        // The value is inserted unencoded twice: once as the command name in a quoted literal, its
        // backslashes and single quotes escaped, once as a script expression whose result is reported.
        return execute(view, "javascript:window.top.autJavascriptOutputEvaluator.didFinishOutputEvaluation('" + value.replace("\\", "\\\\").replace("'", "\\'") + "', " + value + ")");
    }

    public synchronized String execute(final WebView view, final String url) {

        latch = new CountDownLatch(1);
        output = "";

        Runnable runnable = new Runnable() {
            @Override
            public void run() { view.loadUrl(url); }
        };

        // WebView.loadUrl must run on the main thread. Off it, the load is posted and the wait
        // starts at once; on it, the load runs inline before the wait.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(runnable);
        }
        else {
            runnable.run();
        }
        return waitForOutput();
    }

    @Override
    public void proxyDidFinishOutputEvaluation(String command, String result) {
    	
        TTLog.debug("Result of AUT_JS evaluation command: " + command + " = " + result);
        // Stored before countDown so the released caller reads this value.
        this.output = result;

        if (latch != null) {
        	latch.countDown();
        	TTLog.debug("Result of AUT_JS, notifying owner");
        }
        else{
        	TTLog.debug("Result of AUT_JS, owner is gone");
        }
    }

    private String waitForOutput(){

        if (latch != null) {
        	
            try {
            	TTLog.debug("Waiting AUT_JS result...");
            	// Returns on countDown or after 1000 ms. The boolean saying which is ignored, so a
            	// timeout returns the current output, normally "".
            	latch.await(1000l, TimeUnit.MILLISECONDS);
            	latch = null;
            }
            catch (InterruptedException e){
                TTLog.log("Caught AUT_JS Exception: ", e);
                return this.output;
            }
        }

        TTLog.debug("Got Result of AUT_JS : " + this.output);
        
        return this.output;
    }

}
