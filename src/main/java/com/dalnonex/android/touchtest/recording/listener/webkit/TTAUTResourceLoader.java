package com.dalnonex.android.touchtest.recording.listener.webkit;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.taskhandler.IOUtils;

/**
 * Resolves a name from page JavaScript as an index into the decoded bundle. Only in debug builds
 * can it also resolve a file under ttwscripts/.
 */
public class TTAUTResourceLoader extends AbstractAUTResourceLoader {

    /**
     * True only when the bundle holds two or more scripts. A single script or the emptyScripts
     * fallback counts as not concatenated.
     */
    public static boolean isConcatenated() {
        return (TTScriptDataLoader.getScriptData() != null &&
                TTScriptDataLoader.getScriptData() != TTScriptDataLoader.emptyScripts &&
                TTScriptDataLoader.getScriptData().length > 1);
    }

    protected static String loadScript(String srcPath) {
        String loadedScript = null;

        if (isConcatenated()) {
            // combined scripts are addressed by their index
            loadedScript = TTScriptDataLoader.getScriptData()[Integer.parseInt(srcPath)];
        } else if (TTLog.s_debug) {
            // Loading single files by path is tried only when debug logging is on. A missing file
            // is logged and leaves the result null.
            try {
                if (TTLog.s_debug)
                    TTLog.debug("reading from src path : " + srcPath + "...");

                // Read script from resource into a variable
                loadedScript = IOUtils.toString(TTAUTResourceLoader.class.getResourceAsStream("ttwscripts/" + srcPath), "UTF-8");

            } catch (Exception e) {
                TTLog.log("script " + srcPath + " not found as resource", e);
            }

        } else {
            TTLog.log("Fatal, Combined scripts not present in TouchTestDriver, unable to record/playback webviews : " + TTScriptDataLoader.getScriptData().length);
        }


        // Null whenever no script could be found or read.
        return loadedScript;
    }


    /**
     * Proxy method for loadResource
     *
     * @param scriptName is the path or index of the script that must be loaded
     */
    @Override
    public String proxyLoadResource(String scriptName) {
        return loadScript(scriptName);
    }
}
