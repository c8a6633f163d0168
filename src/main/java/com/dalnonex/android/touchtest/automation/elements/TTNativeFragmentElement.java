/*
 * Wraps a view belonging to a fragment and gives it and its descendants usable view IDs. A view
 * with a negative ID gets the absolute hash of a random UUID tag stored on it under FRAGMENT_KEY,
 * so wrapping the same view again yields the same ID. The builder captures the root's class name,
 * IDs, tag and text. getChildren later walks the subtree once and records every view by ID, and
 * clear restores the original IDs and empties that record.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TTNativeFragmentElement extends TTNativeElement {
    private static final String fragmentKeyName = "com.dalnonex.android.touchtest.fragment.fragment_id";
    /**
     * Key for the view tag that stores the per-view UUID string. It comes from a fixed string, so
     * every instance uses the same tag slot.
     */
    public static final int FRAGMENT_KEY = fragmentKeyName.hashCode();

    private Map<Integer, TTFragmentChild> children = new HashMap<Integer, TTFragmentChild>();
    private final boolean viewGroup;
    private final int index;
    private final int originalViewId;
    private final int viewId;
    private final String className;
    private String tag;
    private String text;
    private boolean generatedViewId;
    private Object lock;

    private TTNativeFragmentElement(TTFragmentElementBuilder builder) {
        super(builder.view, builder.mainWindowChild);
        this.viewGroup = builder.viewGroup;
        this.index = builder.index;
        this.originalViewId = builder.originalViewId;
        this.viewId = builder.viewId;
        this.className = builder.className;
        this.tag = builder.tag;
        this.text = builder.text;
        // True when the root's ID was assigned here. buildChildren also sets it when any
        // descendant needed one.
        this.generatedViewId = this.originalViewId != this.viewId;
        this.lock = new Object();
    }

    /**
     * For view groups only, builds the map on first use and checks again inside the lock so two
     * threads don't both walk the tree. After clear empties the map, the next call rebuilds it.
     * Non-group views always get an empty map.
     */
    public Map<Integer, TTFragmentChild> getChildren() {

        if (viewGroup) {
            if (children.isEmpty()) {
                synchronized (lock) {
                    if (viewGroup && children.isEmpty()) {
                        buildChildren(getView());
                    }
                }
            }
        }

        return this.children;
    }

    public boolean isViewGroup() {
        return viewGroup;
    }

    public int getIndex() {
        return index;
    }

    public boolean hasGeneratedViewId() {
        return generatedViewId;
    }

    public int getViewId() {
        return viewId;
    }

    public String getClassName() {
        return className;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * Restores the original IDs of the root and of every recorded view whose ID was generated. The
     * generatedViewId flag and the text are left as they are.
     */
    public void clear() {

        if (originalViewId != viewId) {
            getView().setId(originalViewId);
        }

        if (haveChildren()) {
            for (TTFragmentChild child : children.values()) {
                if (child.isGeneratedViewId()) {
                    child.getView().setId(child.getOriginalViewId());
                }
            }

            children.clear();
        }
    }

    /**
     * Walks breadth-first from the given view, so the root is in the map under its own ID. Each
     * visited view gets a tag and, if needed, a generated ID. When views share an ID, only the
     * last one visited is kept. The map is filled locally and assigned at the end.
     */
    private void buildChildren(View view) {
        Map<Integer, TTFragmentChild> tmpChildren = new HashMap<Integer, TTFragmentChild>();
        List<View> childrenList = new ArrayList<View>();

        childrenList.add(view);

        while (!childrenList.isEmpty()) {
            view = childrenList.remove(0);

            TTFragmentChild child = new TTFragmentChild(view);
            tmpChildren.put(child.getViewId(), child);

            String childText = child.getText();

            // If the root had no text, the element takes the first non-empty text found in
            // visiting order.
            if ((this.text == null) && (childText != null)) {
                this.text = childText;
            }

            if (!this.generatedViewId && (child.isGeneratedViewId())) {
                this.generatedViewId = child.isGeneratedViewId();
            }

            if (view instanceof ViewGroup) {
                ViewGroup currentViewGroup = (ViewGroup) view;

                for (int i = 0, nbChildren = currentViewGroup.getChildCount(); i < nbChildren; i++) {
                    childrenList.add(currentViewGroup.getChildAt(i));
                }
            }
        }

        children = tmpChildren;
    }

    public boolean haveChildren() {
        return !children.isEmpty();
    }

    /**
     * False until children are built, and false for a view with a negative ID.
     */
    public boolean hasChild(View child) {

        if (!haveChildren()) {
            return false;
        }

        int childId = child.getId();

        if (childId < 0) {
            return false;
        }

        return children.get(childId) != null;
    }

    /**
     * Null for views that aren't TextViews and for empty text.
     */
    protected static String readText(View view) {
        String text = null;

        if (view instanceof TextView) {
            TextView textView = (TextView) view;

            if ((textView.getText() != null) && (textView.getText().length() > 0)) {
                text = textView.getText().toString();
            }
        }

        return text;
    }

    /**
     * Negative IDs, such as View.NO_ID (-1), are replaced by the absolute value of the given
     * number and written to the view: a tag hash of -12345 gives ID 12345. IDs of zero and above
     * are kept.
     */
    protected static int ensureViewId(View view, int generatedViewId) {
        int currentViewId = view.getId();

        if (currentViewId < 0) {
            currentViewId = Math.abs(generatedViewId);
            view.setId(currentViewId);
        }

        return currentViewId;
    }

    protected static String getFragmentTag(View view) {
        return (String) view.getTag(FRAGMENT_KEY);
    }

    /**
     * Creates the UUID tag once per view and reuses it afterwards, which keeps generated IDs
     * stable across wrapping and rebuilding.
     */
    private static String getOrCreateTag(View view) {
        String fragmentTag = (String) view.getTag(FRAGMENT_KEY);

        if (fragmentTag == null) {
            fragmentTag = UUID.randomUUID().toString();
            view.setTag(FRAGMENT_KEY, fragmentTag);
        }

        return fragmentTag;
    }

    @Override
    public int hashCode() {
        return viewId;
    }

    /**
     * Accepts another fragment element or a bare View. They match when the views are equal or when
     * the view IDs are the same, in line with hashCode returning the ID.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (this == other) {
            return true;
        }

        if (!(other instanceof View) && !(other instanceof TTNativeFragmentElement)) {
            return false;
        }

        int otherViewId = -1;
        View otherView = null;

        if (other instanceof TTNativeFragmentElement) {
            otherView = ((TTNativeFragmentElement) other).getView();
            otherViewId = ((TTNativeFragmentElement) other).getViewId();
        } else {
            otherView = (View) other;
            otherViewId = otherView.getId();
        }

        if (getView().equals(otherView)) {
            return true;
        }

        return (getViewId() == otherViewId);
    }


    /**
     * Snapshot of one descendant. Its original ID is read before ensureViewId may change it, so
     * clear can put it back.
     */
    private class TTFragmentChild {
        private String text;
        private int viewId;
        private int originalViewId;
        private String tag;
        private View view;

        private TTFragmentChild(View view) {
            this.originalViewId = view.getId();
            this.tag = getOrCreateTag(view);
            this.viewId = ensureViewId(view, this.tag.hashCode());
            this.text = readText(view);
            this.view = view;
        }

        public String getText() {
            return text;
        }

        public int getViewId() {
            return viewId;
        }

        public int getOriginalViewId() {
            return originalViewId;
        }

        public boolean isGeneratedViewId() {
            return originalViewId != viewId;
        }

        public View getView() {
            return view;
        }

        /**
         * Equal only to itself or to a View whose current ID matches this child's ID.
         */
        @Override
        public boolean equals(Object other) {
            if (other != null) {
                if (this == other) {
                    return true;
                } else if (other instanceof View) {
                    View otherView = (View) other;

                    if (getViewId() == otherView.getId()) {
                        return true;
                    }
                }
            }

            return false;
        }
    }


    /**
     * Reads everything from the view at construction. Only the index can be set afterwards and
     * defaults to 0; viewGroup is true for any ViewGroup.
     */
    public static class TTFragmentElementBuilder {
        private final View view;
        private final boolean mainWindowChild;
        private final String className;
        private final int originalViewId;
        private final String tag;
        private final int viewId;
        private final String text;
        private      boolean viewGroup;
        private      int     index;


        public TTFragmentElementBuilder(View view, boolean mainWindowChild) {
            this.viewGroup = false;
            this.index = 0;
            this.view = view;
            this.mainWindowChild = mainWindowChild;
            this.className = view.getClass().getName();
            this.originalViewId = view.getId();
            this.tag = getOrCreateTag(view);
            this.viewId = ensureViewId(view, this.tag.hashCode());
            this.text = readText(view);

            if (this.view instanceof ViewGroup) {
                this.viewGroup = true;
            }
        }

        public TTFragmentElementBuilder index(int val) {
            this.index = val;
            return this;
        }

        public TTNativeFragmentElement build() {
            return new TTNativeFragmentElement(this);
        }
    }

}
