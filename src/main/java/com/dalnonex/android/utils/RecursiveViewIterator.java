package com.dalnonex.android.utils;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import java.util.Iterator;
import java.util.Stack;

/**
 * This iterator allows to navigate the registered Views, you can optionally hook a call back
 * that will be called during the View traversal and ask for whatever you need.
 *
 */
public class RecursiveViewIterator implements Iterator<View> {

    private static final String logTag = "RecursiveViewIterator";

    /**
     * The LIFO stack gives a depth-first, pre-order traversal.
     */
    private Stack<View> viewStack = new Stack<View>();
    private ViewProcessor viewProcessor;

    public RecursiveViewIterator (View root) {
        this(root, null);
    }

    public RecursiveViewIterator(View initial, ViewProcessor viewProcessor) {
        // A null root gives an iterator that is empty from the start.
        if (null != initial) viewStack.push(initial);
        this.viewProcessor = viewProcessor;
    }

    @Override
    public boolean hasNext () {
        return !viewStack.empty();
    }

    @Override
    public View next () {
        // Once the iterator is exhausted, this returns null instead of throwing
        // NoSuchElementException.
        View result = null;
        if (hasNext()) {
            result = this.viewStack.pop();
            assert null != result;

            // What should we do about the View we popped?
            boolean recurse = null == this.viewProcessor || !this.viewProcessor.process(result);

            // should we dig through child Views?
            if (recurse && (result instanceof ViewGroup || result instanceof AdapterView)) {
                // AdapterView extends ViewGroup, so this cast always succeeds. Children are pushed
                // in index order and popped in reverse. With children A, B and C, the order is C
                // and its subtree, then B, then A.
                ViewGroup vg = (ViewGroup) result;
                for (int i = 0; i<vg.getChildCount(); ++i) {
                    assert null != vg.getChildAt(i);
                    this.viewStack.push(vg.getChildAt(i));
                }
            }
        }
        return result;
    }

    /**
     * Removal is not supported, and calling this has no effect.
     */
    @Override
    public void remove () {
    }

    /**
     * View processor interface which allows the user to provide a callback that will be called
     * on each iteration of the traversal of the registered View tree.
     *
     */
    public static abstract class ViewProcessor {

        /**
         * Only stored for the processor's own use. The iterator never reads or sets it.
         */
        private View topView;

        /**
         * Returns the top level view of the traversal tree.
         *
         * @return the top level View.
         */
        public View get_topView() {
            return topView;
        }

        /**
         * Sets the top level view of the traversal tree.
         *
         * @param view the top level view.
         */
        public void set_topView(View view) {
            this.topView = view;
        }


        /**
         * This is what you need to override and define your processing callback.
         *
         * @param view a particular view
         * @return true to skip the children of this view; false to traverse them
         */
        public abstract boolean process (View view);
    }

    /**
     * Returns the root view of the View tree.
     *
     * @param view a particular view
     * @return the root view
     */
    public static View getTopParent(View view) {
        // view must be non-null. The loop keeps the highest ancestor that is a View and skips
        // non-View parents. A detached view returns itself.
        ViewParent parent = view.getParent ();
        View topview = view;

        while (parent != null) {
            if (parent instanceof View) {
                topview = (View) parent;

                Log.d (RecursiveViewIterator.logTag, "  :: is View");
            }
            parent = parent.getParent();
        }

        return topview;
    }
}
