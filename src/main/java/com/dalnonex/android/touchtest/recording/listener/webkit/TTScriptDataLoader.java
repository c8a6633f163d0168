/*
 * Reads the bundled script resource once, on the first call, using double-checked locking on a
 * private lock object, then Base64-decodes it and splits it on the "[SEPARATOR]" marker into an
 * array of scripts. Later calls return the cached array without locking. If the read returns null
 * or throws IOException, the shared emptyScripts array is cached instead, so callers can recognise
 * that case by comparing references.
 */
package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.util.Base64;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.taskhandler.IOUtils;

import java.io.IOException;

/** Responsible for lazy loading of the webkit scripts. */
final class TTScriptDataLoader {
    /**
     * TTAUTResourceLoader.isConcatenated compares against this exact instance by reference.
     */
    static String[] emptyScripts = new String[]{};
    private static String[] scriptData = null;
    private static final Object lock = new Object();

    public static String[] getScriptData() {
        if (scriptData == null) {
            synchronized (lock) {
                // Re-checked under the lock so that a thread that waited for the lock does not
                // load the scripts a second time.
                if (scriptData == null) {
                    try {
                        //raw access to the script data
                        final String dataAsStream = IOUtils.toString(TTAUTResourceLoader.class.getResourceAsStream("TTAUTResourceLoader.bin"), "UTF-8");

                        if (dataAsStream == null) {
                            TTLog.debug("Decoded from base64 : (empty)");
                            //no data, so switch to emptyscripts mode.
                            scriptData = emptyScripts;
                        } else {
                            String bytes = dataAsStream;


                            // The brackets are escaped because unescaped they form a regex
                            // character class. Decoded text "a[SEPARATOR]b" gives {"a","b"}; text
                            // without the marker gives a one-element array.
                            scriptData = new String(Base64.decode(bytes, Base64.DEFAULT)).split("\\[SEPARATOR\\]");

                            if(TTLog.s_debug) {
                                int scriptCount = scriptData.length;

                                TTLog.debug("Base64 : " + bytes);


                                TTLog.debug("Decoded from base64 : " + scriptCount + " scripts");
                                for(int index = 0;index < scriptCount;index++) {
                                    final String scriptBody = scriptData[index];
                                    TTLog.debug("  " + scriptBody.replace("\n",""));
                                }
                            }

                        }
                    } catch (IOException ioException) {
                        //failed to open resource, switch to emptyScripts.
                        TTLog.log("Fatal, Combined scripts not present in TouchTestDriver, unable to record/playback webviews", ioException);
                        // Because emptyScripts is cached, a failed read is not retried on later
                        // calls.
                        scriptData = emptyScripts;

                    }
                }
            }
        }
        return scriptData;
    }
}
