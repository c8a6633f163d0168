package com.dalnonex.android.utils;

import android.app.Dialog;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers you find useful when dealing with Android dialogs...
 *
 */
class TTDialogHelper {

    /* This will contain the list of AlertDialog elements that have been identified so far */
    public static List<WeakReference<Dialog>> s_alertElements
            = new ArrayList<WeakReference<Dialog>>();

    /* This will contain the list of View elements that are set as content of the Dialogs that have been identified so far */
    public static List<WeakReference<View>> s_dialogViewElements
            = new ArrayList<WeakReference<View>>();

    /* Preferred locks for synchronization */
    public static final Object s_alertElementLock
            = new Object ();

    /**
     * Guards s_dialogViewElements. Keeping it separate from s_alertElementLock means the two lists
     * never block each other. Each list must only be touched while holding its own lock.
     */
    public static final Object s_dialogViewElementLock
            = new Object ();

    /* Store our managed managedDialogs */
    public static final Map<Integer, Dialog> m_managedDialogs
            = new HashMap<Integer, Dialog> ();


    /**
     * Helper method to synchronize the addition of the specified AlertDialog instance to the alert element list.
     * @param  alertDialog   dialog to add
     *
     */
    public static void addAlertElement (Dialog alertDialog) {

        synchronized (s_alertElementLock) {

            // Weak references let a dialog be collected once the app drops it. Cleared entries are
            // not pruned here, so get() on some entries may return null.
            s_alertElements.add (new WeakReference<Dialog> (alertDialog));
        }
    }

    /**
     * Helper method to synchronize the addition of the specified AlertDialog instance to the alert element list.
     * @param  dialogId   identifier of a managed dialog
     *
     */
    public static void addAlertElement (Integer dialogId) {

        synchronized (s_alertElementLock) {

            // If nothing is registered under dialogId, a reference to null is added.
            // addManagedDialog must run first.
            s_alertElements.add (new WeakReference<Dialog> (m_managedDialogs.get (dialogId)));
        }
    }

    /**
     * Helper method to add a managed Dialog
     * @param  dialogId   identifier of a managed dialog
     * @param  dialog     dialog to manage with this identifier
     *
     */
    public static void addManagedDialog (Integer dialogId, Dialog dialog) {

        // Takes no lock, and the plain HashMap holds dialogs strongly. A second put with the same
        // id replaces the earlier dialog.
        m_managedDialogs.put (dialogId, dialog);
    }


    /**
     * Helper method to synchronize the removal of the specified AlertDialog instance from the alert element list.
     * @param alertDialog
     *
     */
    public static void removeAlertElement (Dialog alertDialog) {

        synchronized (s_alertElementLock) {

            // Matches are collected first and removed afterwards, because removing inside the
            // for-each would throw ConcurrentModificationException.
            List<WeakReference<Dialog>> toBeRemoved = new ArrayList<WeakReference<Dialog>> ();
            for (WeakReference<Dialog> element : s_alertElements) {

                // This is an identity comparison. Passing null also removes every cleared
                // reference, because its get() returns null.
                if (element.get () == alertDialog) {

                    toBeRemoved.add (element);
                }
            }

            for (WeakReference<Dialog> element : toBeRemoved) {

                // WeakReference does not override equals, so this removes exactly this entry.
                s_alertElements.remove (element);
            }
        }
    }

    /**
     * Helper method to synchronize the addition of the specified view instance to the dialog view element list.
     * @param view  View to add
     *
     */
    public static void addDialogViewElement (View view) {

        synchronized (s_dialogViewElementLock) {

            s_dialogViewElements.add (new WeakReference<View> (view));
        }
    }

    /**
     * Helper method to synchronize the removal of the specified view instance from the dialog view element list.
     * @param view  View to remove
     *
     */
    public static void removeDialogViewElement (View view) {

        synchronized (s_dialogViewElementLock) {

            // Collect-then-remove for the same reason as in removeAlertElement.
            List<WeakReference<View>> toBeRemoved = new ArrayList<WeakReference<View>> ();
            for (WeakReference<View> element : s_dialogViewElements) {

                // Identity comparison. A null argument also purges references that have been
                // cleared.
                if (element.get () == view) {

                    toBeRemoved.add (element);
                }
            }

            for (WeakReference<View> element : toBeRemoved) {

                s_dialogViewElements.remove (element);
            }
        }
    }
}
