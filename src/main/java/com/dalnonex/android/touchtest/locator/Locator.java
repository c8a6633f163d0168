package com.dalnonex.android.touchtest.locator;

import android.view.View;

import com.dalnonex.lib.json.JsonMapper;
import com.dalnonex.android.touchtest.TTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Container for a set of locators for an element.
 *
 */
public class Locator {

    public static final String INTERNAL_XPATH_ID_ATTR = "__internal_xpath_id__";

    public enum Strategy {
        ACCESSIBILITY_LABEL,
        CLASSNAME,
        DEPRECATED,
        DEFAULT,
        FRAME,
        ID,
        INDEX,
        ISSE,
        KINDOF,
        PARENT_PATH,
        PATH,
        PARTIAL_TEXT,
        PLACEHOLDER,
        TAG,
        TEXT,
        TEXT_STARTS_WITH,
        TEXT_ENDS_WITH,
        TITLE,
        TTXPATH,
        XPATH,
        XPATH_1,
        XPATH_ID,
        XPATH_CLASSNAME,
        XPATH_FULL,
        LINK,
        NAME,
        TAGNAME,
        UNKNOWN,
        XPATH_POS
    }

    /**
     * Starts as UNKNOWN. addLocator adopts the first strategy added, and only while it is still
     * UNKNOWN.
     */
    private Strategy strategy = Strategy.UNKNOWN;
    /**
     * Holds non-xpath sub-locators keyed by getStrategyName. Xpath-family strategies go to
     * xpathLocators instead, and hasLocator only looks here.
     */
    private Map<String,String> locators = new HashMap<String,String>();
    private Map<String,String> xpathLocators = new HashMap<String,String>();
    private View view;
    private View anchorView;
    private String frameSelector;
    /**
     * Set only for DEPRECATED locators, where it holds the whole unparsed string.
     */
    String rawLocator;

    /**
     * Create a locator from a single deprecated locator value.
     * @param locator the locator string
     * @return the locator
     */
    public static Locator fromDeprecated(String locator) {
        Locator result = new Locator();
        result.setStrategy(Strategy.DEPRECATED);
        result.rawLocator = locator;
        return result;
    }

    /**
     * Parse a locator from a string.  If it's a JSON format locator, format it properly - otherwise just
     * put it in the "deprecated" strategy.
     * @param locatorValue the string to parse
     * @return the locator object
     */
    public static Locator parse(String locatorValue) {
        // Only strings starting with "{" are tried as JSON. Any failure (bad JSON, missing
        // "locators", wrong value types, missing "selected") falls back to a deprecated locator
        // holding the whole string. A null input also becomes deprecated, with a null raw value.
        if (locatorValue != null && locatorValue.startsWith("{")) {
            try {
                return parseJson(locatorValue);
            } catch (Exception e) {
                TTLog.log("Invalid JSON string received as locator value: " + locatorValue);
            }
        }
        return Locator.fromDeprecated(locatorValue);
    }

    private static Locator parseJson(String locatorValue) throws Exception {
        // Expected shape: {"selected": name, "locators": {name: value, ..., "xpath": {name:
        // expr}}}.
        Map<String,Object> dict = new JsonMapper().readValue(locatorValue.getBytes(), Map.class);
        Locator locator = new Locator();
        locator.setStrategy(Locator.strategyFromName((String) dict.get("selected")));

        Map<String,Object> locators = (Map<String,Object>) dict.get("locators");
        for (Map.Entry<String,Object> entry : locators.entrySet()) {
            // The nested "xpath" object is matched case-insensitively and merged into
            // xpathLocators rather than stored as a string.
            if (entry.getKey().equalsIgnoreCase("xpath")) {
                locator.getXPathLocators().putAll((Map<String, String>) entry.getValue());
            } else {
                locator.getLocators().put(entry.getKey(), (String)entry.getValue());
            }
        }
        return locator;
    }

    /**
     * Add a new sub-locator with the given name and value.
     * @param view the view that should be associated with this new locator
     * @param locatorValue the new locator's value
     * @param strategy the strategy of this new locator
     */
    public void addLocator(View view, String locatorValue, Strategy strategy) {

        if (strategy == Strategy.TEXT) {
            // Strips a leading "text=" from the value, e.g. "text=OK" splits to ["", "OK"] and
            // keeps "OK". With "text=a text=b" only "a " is kept. A value without the prefix is
            // used unchanged.
            String [] locatorValues = locatorValue.split(Locator.getStrategyName(strategy) + "=");
            if(locatorValues.length > 1) {
            locatorValue = locatorValues[1];
            TTLog.log("DEBUG locatorValue[1] " + locatorValues[1]);
            }
        }

        // Only the first strategy added becomes the selected one. Later adds keep the selection;
        // use putLocator to change it.
        if (this.strategy == Strategy.UNKNOWN) {
            this.strategy = strategy;
        }
        switch (strategy) {
            case XPATH:
            case XPATH_1:
            case XPATH_ID:
            case XPATH_CLASSNAME:
            case XPATH_FULL:
            case XPATH_POS:
                // Adding the same strategy twice overwrites the earlier value.
                xpathLocators.put(getStrategyName(strategy), locatorValue);
                break;

            default:
                locators.put(getStrategyName(strategy), locatorValue);
                break;
        }
        // The view is replaced on every add, so the last added sub-locator decides it.
        setView(view);
    }

    /**
     * Add a single locator and make its strategy the selected one.
     * @param view the view
     * @param locatorValue the locator's value
     * @param strategy the locator's strategy name
     */
    public void putLocator(View view, String locatorValue, Strategy strategy) {
        addLocator(view, locatorValue, strategy);
        // Assigned after addLocator so this strategy wins even when a selection already existed.
        this.strategy = strategy;
    }

    /**
     * Return true if this locator contains a PRECISE strategy (i.e. one that definitely matches some particular view), rather
     * than some fuzzy match (e.g. CLASSNAME can match multiple views).
     * @return true if this locator has a "precise" locator strategy (not classname).
     */
    public boolean isPreciseStrategy() {
        // XPATH_1, XPATH_ID, XPATH_CLASSNAME, XPATH_POS and DEPRECATED count as precise.
        // CLASSNAME, XPATH, XPATH_FULL and UNKNOWN do not.
        return strategy != Strategy.CLASSNAME && strategy != Strategy.XPATH &&
                strategy != Strategy.XPATH_FULL && strategy != Strategy.UNKNOWN;
    }

    /**
     * Does this locator have the given subLocator?
     * @param strategy the strategy to look for
     * @return true if it's present
     */
    public boolean hasLocator(Strategy strategy) {
        return locators.containsKey(getStrategyName(strategy));
    }

    /**
     * Return the value of the currently-selected locator strategy.  This is what you want to use when actually trying to
     * find the target view in the view hierarchy (generally).
     *
     * @return the selected strategy's value
     */
    public String getSelectorValue() {
        // DEPRECATED gives the raw string. DEFAULT, ISSE and xpath strategies give the bare value.
        // All others give "name=value", e.g. ID "login" gives "id=login", or "id=null" when no ID
        // value was stored.
        switch (strategy) {
            case DEPRECATED:
                return rawLocator;
            case DEFAULT:
            case ISSE:
                return locators.get(getStrategyName(strategy));
            case XPATH:
            case XPATH_1:
            case XPATH_ID:
            case XPATH_CLASSNAME:
            case XPATH_FULL:
            case XPATH_POS:
                return xpathLocators.get(getStrategyName(strategy));

            default:
                String locatorValue = locators.get(getStrategyName(strategy));
                return Locator.getStrategyName(strategy) + "=" + locatorValue;
        }
    }

    /**
     * Convert this object to a JSON string.
     */
    public String toJson() {
        Map<String,Object> allLocators = new HashMap<String,Object>();
        allLocators.putAll(locators);
        // Xpath entries are nested under "xpath", the same key parseJson reads back.
        allLocators.put("xpath", new JSONObject(xpathLocators));

        String selector;
        switch (strategy) {
            case DEPRECATED:
                // A deprecated locator serializes as its raw string, not as JSON.
                return getSelectorValue();
            case XPATH:
            case XPATH_1:
            case XPATH_ID:
            case XPATH_CLASSNAME:
            case XPATH_FULL:
            case XPATH_POS:
                // Written as "xpath.<name>". strategyFromName strips that prefix when reading it
                // back.
                selector = "xpath." + getStrategyName(strategy);
                break;
            default:
                selector = getStrategyName(strategy);
                break;
        }

        Map<String,Object> locatorDict = new HashMap<String, Object>();
        locatorDict.put("selected", selector);
        locatorDict.put("locators", new JSONObject(allLocators));

        String result;
        try {
            result = new JSONObject(locatorDict).toString();
        } catch (Exception e) {
            TTLog.log("Unable to convert Locator object to JSON string.", e);
            result = getSelectorValue();
        }
        return result;
    }

    /**
     * Get a human-readable string representation.
     * @return useful display string
     */
    public List<String> getLocatorStrings() {
        // Order follows HashMap iteration, not insertion. Xpath entries are listed as bare
        // expressions without their names.
        List<String> locatorStrings = new ArrayList<String>();
        for (Map.Entry<String, String> entry : locators.entrySet()) {
            String strategy = entry.getKey();
            String value = entry.getValue();
            locatorStrings.add(strategy + "=" + value);
        }
        for (Map.Entry<String, String> entry : xpathLocators.entrySet()) {
            locatorStrings.add(entry.getValue());
        }
        return locatorStrings;
    }

    public static String getStrategyName(Strategy strategy) {
        switch(strategy) {
            case ACCESSIBILITY_LABEL: return "accessibilityLabel";
            case CLASSNAME: return "classname";
            case DEPRECATED: return "deprecated";
            case DEFAULT: return "default";
            case FRAME: return "frame";
            case ID: return "id";
            case INDEX: return "index";
            case ISSE: return "isse";
            case KINDOF: return "kindof";
            case PARENT_PATH: return "parentpath";
            case PATH: return "path";
            case PARTIAL_TEXT: return "partialText";
            case PLACEHOLDER: return "placeholder";
            case TAG: return "tag";
            case TEXT: return "text";
            case TEXT_STARTS_WITH: return "textStartsWith";
            case TEXT_ENDS_WITH: return "textEndsWith";
            // TITLE shares "ttxp" with TTXPATH, so a name round trip through strategyFromName
            // yields TTXPATH. UNKNOWN has no case and takes the default.
            case TITLE:
            case TTXPATH: return "ttxp";
            case XPATH: return "xpath";
            case XPATH_1: return "xpath_1";
            case XPATH_ID: return "xpath_id";
            case XPATH_CLASSNAME: return "xpath_classname";
            case XPATH_FULL: return "xpath_full";
            case LINK: return "link";
            case NAME: return "name";
            case TAGNAME: return "tagname";
            case XPATH_POS: return "xpath_position";
            default: return "";
        }
    }

    public String getLocatorValue(Strategy strategy) {
        String result;
        if (isXPathStrategy(strategy)) {
            result = xpathLocators.get(getStrategyName(strategy));
        } else if (strategy == Strategy.DEPRECATED) {
            // "id=login" gives "login". A raw string with no "=" or with more than one is returned
            // whole.
            String[] sections = rawLocator.split("=");
            if (sections.length == 2) {
                result = sections[1];
            } else  {
                result = rawLocator;
            }
        } else {
            result = locators.get(getStrategyName(strategy));
        }
        return result;
    }

    private boolean isXPathStrategy(Strategy strategy) {
        switch (strategy) {
            case XPATH:
            case XPATH_1:
            case XPATH_ID:
            case XPATH_CLASSNAME:
            case XPATH_FULL:
            case XPATH_POS:
                return true;

            default:
                return false;
        }
    }

    public static Strategy strategyFromName(String strategyName) {
        // Throws NullPointerException on a null name. The "xpath." prefix is dropped, so
        // "xpath.xpath_id" gives XPATH_ID. Unlisted names, including "title", give UNKNOWN.
        strategyName = strategyName.toLowerCase();
        if (strategyName.startsWith("xpath.")) {
            strategyName = strategyName.substring(6, strategyName.length());
        }
        return strategyName.equalsIgnoreCase("accessibilitylabel") ? Strategy.ACCESSIBILITY_LABEL :
               strategyName.equalsIgnoreCase("classname") ? Strategy.CLASSNAME :
               strategyName.equalsIgnoreCase("default") ? Strategy.DEFAULT :
               strategyName.equalsIgnoreCase("frame") ? Strategy.FRAME :
               strategyName.equalsIgnoreCase("id") ? Strategy.ID :
               strategyName.equalsIgnoreCase("index") ? Strategy.INDEX :
               strategyName.equalsIgnoreCase("isse") ?Strategy.ISSE :
               strategyName.equalsIgnoreCase("kindof") ?Strategy.KINDOF :
               strategyName.equalsIgnoreCase("path") ?Strategy.PATH :
               strategyName.equalsIgnoreCase("parentpath") ?Strategy.PARENT_PATH :
               strategyName.equalsIgnoreCase("partialtext") ? Strategy.PARTIAL_TEXT :
               strategyName.equalsIgnoreCase("placeholder") ? Strategy.PLACEHOLDER :
               strategyName.equalsIgnoreCase("tag") ? Strategy.TAG :
               strategyName.equalsIgnoreCase("tagname") ? Strategy.TAGNAME :
               strategyName.equalsIgnoreCase("text") ? Strategy.TEXT :
               strategyName.equalsIgnoreCase("textstartswith") ? Strategy.TEXT_STARTS_WITH :
               strategyName.equalsIgnoreCase("textendswith") ? Strategy.TEXT_ENDS_WITH :
               strategyName.equalsIgnoreCase("ttxp") ? Strategy.TTXPATH :
               strategyName.equalsIgnoreCase("xpath") ? Strategy.XPATH :
               strategyName.equalsIgnoreCase("xpath_1") ? Strategy.XPATH_1 :
               strategyName.equalsIgnoreCase("xpath_classname") ? Strategy.XPATH_CLASSNAME :
               strategyName.equalsIgnoreCase("xpath_full") ? Strategy.XPATH_FULL :
               strategyName.equalsIgnoreCase("xpath_id") ? Strategy.XPATH_ID :
               strategyName.equalsIgnoreCase("link") ? Strategy.LINK :
               strategyName.equalsIgnoreCase("name") ? Strategy.NAME :
               strategyName.equalsIgnoreCase("xpath_position") ? Strategy.XPATH_POS :
                    Strategy.UNKNOWN;
    }

    public Strategy getStrategy() {
        return strategy;
    }

    public void setStrategy(Strategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Returns the live map; parseJson fills the locator through it.
     */
    public Map<String,String> getLocators() {
        return locators;
    }

    public void setLocators(Map<String,String> locators) {
        this.locators = locators;
    }

    public Map<String,String> getXPathLocators() {
        return xpathLocators;
    }

    public void setXPathLocators(Map<String,String> xpathLocators) {
        this.xpathLocators = xpathLocators;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getAnchorView() {
        return anchorView;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setFrameSelector(String frameSelector) {
        this.frameSelector = frameSelector;
    }


    public String getFrameSelector() {
        return frameSelector;
    }
}
