package com.dalnonex.android.touchtest;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.dalnonex.android.touchtest.taskhandler.TTGetTasks;

public final class TouchTestService extends Service {

    /**
     * Binder returned to clients; it holds no reference to the service instance, so it only starts
     * handler threads.
     */
    public static class TouchTestServiceBinder extends Binder{
        public void startSession(TTGetTasks taskHandler){
            Log.i("TouchTestService", "Spawning getTasks handler thread.");
            // Every call starts a new thread running the handler; two calls run two pollers at
            // once, and nothing here stops or joins them.
            Thread pollThread = new Thread(taskHandler);
            pollThread.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder carries no state, so a fresh instance per bind is equivalent to a shared one.
        return new TouchTestServiceBinder();
    }

    /**
     * Delegates to TouchTestDriver.am.
     */
    private static void am(Object activity, Object view){
        TouchTestDriver.am(activity, view);
    }

    /**
     * Delegates the hit test to TouchTestDriver.ht.
     */
    private static Object ht(Object decorView, Object event){
        return TouchTestDriver.ht(decorView, event);
    }

    /**
     * Delegates the locator lookup to TouchTestDriver.gl.
     */
    private static Object gl(Object rootView, Object view){
        return TouchTestDriver.gl(rootView, view);
    }

    /**
     * Cache an id on a view.
     * @param view View to set id
     * @param key key/id/tag
     */
    public static void setTouchTestId(View view, String key){
    	TouchTestDriver.getInstance().setTouchTestId(view, key);
    }
}
