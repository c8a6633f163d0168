/*
 * Holds the locator configuration: an enabled flag, a root path and two ordered lists of
 * strategies. A new instance is enabled and prefers ten strategies in the order the constructor
 * adds them, starting with ID and ending with XPATH_FULL. TEXT is the only fallback. The getters
 * return the live lists, so changes made through them alter these settings.
 */
package com.dalnonex.android.touchtest.locator;

import java.util.LinkedList;
import java.util.List;

/**
 * Settings for locator strategies.
 *
 */
public class LocatorSettings {

    /**
     * Null until setRootPath is called.
     */
    private String rootPath;
    /**
     * The constructor sets this to true, so it is false only after an explicit setEnabled(false).
     */
    private boolean enabled = false;
    /** Preferred locator strategies, in order */
    private List<Locator.Strategy> preferredStrategies = new LinkedList<Locator.Strategy>();
    /** Fallback locator strategies */
    private List<Locator.Strategy> fallbackStrategies = new LinkedList<Locator.Strategy>();

    public LocatorSettings() {
        setEnabled(true);
        preferredStrategies.add(Locator.Strategy.ID);
        preferredStrategies.add(Locator.Strategy.PLACEHOLDER);
        preferredStrategies.add(Locator.Strategy.TEXT);
        preferredStrategies.add(Locator.Strategy.XPATH_ID);
        preferredStrategies.add(Locator.Strategy.PARENT_PATH);
        preferredStrategies.add(Locator.Strategy.CLASSNAME);
        preferredStrategies.add(Locator.Strategy.XPATH_CLASSNAME);
        preferredStrategies.add(Locator.Strategy.ACCESSIBILITY_LABEL);
        preferredStrategies.add(Locator.Strategy.TAG);
        preferredStrategies.add(Locator.Strategy.XPATH_FULL);
        
        // TEXT is also third in the preferred list above.
        fallbackStrategies.add(Locator.Strategy.TEXT);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enableLocators) {
        this.enabled = enableLocators;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public List<Locator.Strategy> getPreferredStrategies() {
        return preferredStrategies;
    }

    /**
     * The given list is stored as is, so a null argument makes getPreferredStrategies return null.
     */
    public void setPreferredStrategies(List<Locator.Strategy> preferredStrategies) {
        this.preferredStrategies = preferredStrategies;
    }

    public List<Locator.Strategy> getFallbackStrategies() {
        return fallbackStrategies;
    }

    public void setFallbackStrategies(List<Locator.Strategy> fallbackStrategies) {
        this.fallbackStrategies = fallbackStrategies;
    }

}
