package com.dalnonex.android.utils;

import java.lang.reflect.Method;

/**
 * Some utility methods for all your bean-handling needs...
 *
 */
public class BeanUtils {

    private BeanUtils() {
        // Prevent external instantiation for this class
    }

    /**
     * Method which should extract the value of a bean property from the Object
     * it belongs to that uses a getter
     *
     */
    public static Object getPropertyValue(Object anObject, String propertyName) {

        // Returned when neither getter can be found or invoked, so a failure looks the same as a
        // property whose value is "".
        Object answer = "";

        try {
            // getMethod finds only public no-argument methods, inherited ones included. For
            // example, "width" looks up getWidth().
            Method getMethod = anObject.getClass().getMethod(
                    "get" + capitalize(propertyName));
            answer = getMethod.invoke(anObject);

        } catch (Exception e) {
            // Try to see if this is a :isXXX method as the property may be a boolean
            try {
                // Reached after any failure on the get path, including an exception thrown by the
                // getter itself. For example, "enabled" becomes isEnabled().
                Method isMethod = anObject.getClass().getMethod(
                        "is" + capitalize(propertyName));
                answer = isMethod.invoke(anObject);
            } catch (Exception ie) {
                ie.printStackTrace();
            }
        }

        return answer;
    }

    /**
     * Null and empty names are returned as they are. Only the first character is upper-cased, so
     * "xPos" becomes "XPos".
     */
    static String capitalize(String name) {
        if (name == null || name.length() == 0) {
            return name;
        } else {
            return name.substring(0, 1).toUpperCase() + name.substring(1);
        }
    }
}
