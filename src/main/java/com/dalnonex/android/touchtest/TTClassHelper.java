package com.dalnonex.android.touchtest;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Useful class for inspecting underlying
 * Android implementation
 *
 *
 */
public final class TTClassHelper {
    /**
     * Cached for names that failed to load, so a missing class is looked up only once.
     */
    final private static Class<View> viewBaseClass = View.class;
    /**
     * Entries are never evicted, and a result is kept for the life of the process.
     */
    private static Map<String, Class<View>> classCache = new HashMap<String, Class<View>>();
    
    /**
     * Returns the view if it exists, null otherwise
     * @param classname
     * @return view class or null
     */
    public static Class<View> getViewClassOrNull(String classname) {
        Class<View> classObject = null;
        
        // Check in cache
        if (classCache.containsKey(classname)) {
            classObject = classCache.get(classname);
            if (classObject == viewBaseClass) {
                // Not found
                classObject = null;
            }
        } else {
            // Try to load it
            try {
                // The loaded class is not checked to be a View subclass before it is cached.
                @SuppressWarnings("unchecked")
                Class<View> transientClassObject = (Class<View>) Class.forName(classname);
                classCache.put(classname, transientClassObject);
                classObject = transientClassObject;
            } catch (ClassNotFoundException e) {
                // Avoid to keep spamming on this object
                classCache.put(classname, viewBaseClass);
                classObject = null;
            }
        }
        return classObject;
    }
    
    /**
     * Returns true if this is an instance of CordovaWebView. This will work only if the 
     * Cordova library has been imported in the user project
     * @param view target view
     * @return
     */
    public static boolean isCordovaWebView(View view) {
        Class<View> cordovaViewClass = getViewClassOrNull("org.apache.cordova.CordovaWebView");
        if (cordovaViewClass != null) {
            return cordovaViewClass.isAssignableFrom(view.getClass());
        }
        return false;
    }
    
    /**
     * Returns true if this is an instance of NumberPicker.
     * @param view target view
     * @return
     */
    public static boolean isNumberPicker(View view) {
        // NumberPicker only exists from API level 11, so no lookup is attempted below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Class<View> numberPickerClass = getViewClassOrNull("android.widget.NumberPicker");
            if (numberPickerClass != null) {
                return numberPickerClass.isAssignableFrom(view.getClass());
            }
        }
        return false;
    }
    
    /**
     * Returns an accessible declared method, null if the method does not exist
     * @param classname The target class name
     * @param methodname the method name
     * @param args list of classes as its arguments
     * @return The method or null if does not exist
     */
    public static Method getDeclaredMethodOrNull(String classname, String methodname, Class<?>[] args) {
        // An unknown class name and a missing method both end in null.
        try {
            Class<View> classObject = getViewClassOrNull(classname);
            Method method = classObject.getDeclaredMethod(methodname, args);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Returns true if the object is an instance of a given class name
     * @param object The object
     * @param classname the class name
     * @return true if the object is an instance of a given class name
     */
    public static boolean isInstance(Object object, String classname) {
        // False for any class name that cannot be loaded.
        return getViewClassOrNull(classname) != null && getViewClassOrNull(classname).isInstance(object);
    }
}
