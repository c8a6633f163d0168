package com.dalnonex.android.touchtest.automation.hud;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dalnonex.android.touchtest.TouchTestCache;

/**
 * A small on-screen status line of what automation is doing (searching, acting, waiting,
 * reading an output, failing). It is off until the hudOn action and shows as a toast, which takes
 * no touches and stays out of the app's view hierarchy. Calls come from the task thread and are
 * posted to the UI thread.
 */
public class TTAutomationHud {

    private static volatile boolean enabled = false;
    private static Toast toast;

    /**
     * hudOn and hudOff turn the status line on and off.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            hide();
        }
    }

    public static void search(String locator) {
        show("Search: " + locator);
    }

    public static void action(String name) {
        show("Action: " + name);
    }

    public static void error(String message) {
        show("Error: " + message);
    }

    public static void wait(String name) {
        show("Wait: " + name);
    }

    public static void output(String name) {
        show("Output: " + name);
    }

    public static void hide() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
            }
        });
    }

    private static void show(final String text) {
        final Activity activity = TouchTestCache.getInstance().getActivity();
        if (!enabled || activity == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
