/*
 * Base for automation task handlers: it holds class-wide timing settings (a per-command timeout, a
 * polling interval and an interactive timeout) and helpers that read the "command" string from a
 * command map to classify it. State checks go from that string through the TTAppActionOutput
 * lookup and a switch, while the wait helpers compare it with fixed command names. Two enums map
 * command strings to constants by scanning their declared constants in order. putCommandValue
 * writes back into the same map, nesting the value under the given key.
 */
package com.dalnonex.android.touchtest.taskhandler;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Abstract app specific TouchTest task handler class
 * </p>
 */

public abstract class TTAbstractAutomationTaskHandler {

    /**
     * How long the automation will wait for every command before giving up,
     * unit is millisecond
     */

    private static int waitTimeout = 30000;


    /**
     * How long the automation will wait between two rounds of checking,
     * unit is millisecond
     */
    public static int waitInterval = 500;

    /**
     * Timeout for interactive commands,
     * unit is millisecond
     */
    private static int waitInteractiveTimeout = 10000;

    /**
     * The field is static, so this changes the timeout for every handler, not just the caller; no
     * range check is made, so zero or negative values are stored as given.
     */
    protected static void setWaitTimeout(int timeout)
    {
        waitTimeout = timeout;
    }

    public static int getWaitTimeout()
    {
        return waitTimeout;
    }

    /**
     * Although this is an instance method, it writes the static field, so one handler changing the
     * interval changes it for all handlers; the field is also public and can be written directly.
     */
    protected void setWaitInterval(int interval)
    {
        waitInterval = interval;
    }

    protected int getWaitInterval()
    {
        return waitInterval;
    }

    /**
     * The field is private and no method of this class writes it, so this always returns the
     * declared 10000 ms.
     */
    public static int getWaitInteractiveTimeout()
    {
        return waitInteractiveTimeout;
    }

    //check if the command is a state check command

    protected boolean isStateCheckCommand(Map<String, Object> commandMap )
    {
        // A null map throws NullPointerException; a missing "command" key gives null here, which
        // the lookup turns into a null constant and so a false result.
        String commandStr = (String)commandMap.get("command");
        // Some output strings are shared by two constants, and the lookup returns the earlier one.
        // For example, "output-isElementChecked" resolves to IS_ELEMENT_CHECKED, not
        // TTW_IS_ELEMENT_CHECKED; both are listed below, so the result is true either way.
        TTAppActionOutput cmd = TTAppActionOutput.getAppActionOutputFromString(commandStr);
        // cmd is null when the command string matches no output name; that is no state check. A
        // non-String entry fails earlier with ClassCastException.
        if (cmd == null) return false;
        // The switch has no default, so any constant not listed falls through to false. For
        // example, "output-elementText" gives ELEMENT_TEXT and false, while
        // "output-webIsTextPresent" gives HYBRID_WEB_IS_TEXT_PRESENT and true.
        switch(cmd) {
            case IS_ELEMENT_EXCLUSIVE_TOUCH:
            case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
            case IS_ELEMENT_OPAQUE:
            case IS_ELEMENT_USER_INTERACTION_ENABLED:
            case IS_GESTURE_COMPLETE:
            case IS_ELEMENT_PRESENT:
            case IS_ELEMENT_VISIBLE:
            case IS_ELEMENT_ENABLED:
            case IS_ELEMENT_CHECKED:
            case IS_DEVICE_PORTRAIT:
            case IS_DEVICE_LANDSCAPE:
            case IS_INTERFACE_PORTRAIT:
            case IS_INTERFACE_LANDSCAPE:
            case IS_RETINA_DISPLAY:
            case TTW_IS_ELEMENT_CHECKED:
            case TTW_IS_ELEMENT_PRESENT:
            case TTW_IS_ELEMENT_VISIBLE:
            case TTW_IS_TEXT_PRESENT:
            case HYBRID_WEB_IS_ELEMENT_CHECKED:
            case HYBRID_WEB_IS_ELEMENT_PRESENT:
            case HYBRID_WEB_IS_ELEMENT_VISIBLE:
            case HYBRID_WEB_IS_TEXT_PRESENT: {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps each "output-" command string to a constant; the strings are not unique across the
     * general, hybrid and web driver groups.
     */
    public enum TTAppActionOutput {
        // general output command
        ALL_ELEMENT_TEXT("output-allElementText"),
        ALL_ELEMENT_PROPERTY_VALUE("output-allElementPropertyValue"),
        ELEMENT_TEXT("output-elementText"),
        ELEMENT_INNERTEXT("output-elementInnerText"),
        ELEMENT_TEXT_LENGTH("output-elementTextLength"),
        ELEMENT_COUNT("output-elementCount"),
        CAPTURE_SCREENSHOT("output-captureScreenshot"),

        ELEMENT_VALUE("output-elementValue"),
        ELEMENT_NAME("output-elementName"),
        ELEMENT_LABEL("output-elementLabel"),
        ELEMENT_PROPERTY_VALUE("output-elementPropertyValue"),
        ELEMENT_RECT("output-elementRect"),
        ELEMENT_HITPOINT("output-elementHitpoint"),
        ELEMENT_ALPHA("output-elementAlpha"),
        ELEMENT_BACKGROUND_COLOR("output-elementBackgroundColor"),
        ELEMENT_COLOR("output-elementColor"),
        ELEMENT_CENTER("output-elementCenter"),
        ELEMENT_BOUNDS("output-elementBounds"),
        ELEMENT_CONTENT_MODE("output-elementContentMode"),
        ELEMENT_CONTENT_SCALE_FACTOR("output-elementContentScaleFactor"),
        ELEMENT_CONTENT_STRETCH("output-elementContentStretch"),
        ELEMENT_FRAME("output-elementFrame"),
        ELEMENT_TAG("output-elementTag"),
        ELEMENT_CLASSNAME("output-elementClassname"),

        IS_ELEMENT_EXCLUSIVE_TOUCH("output-isElementExclusiveTouch"),
        IS_ELEMENT_MULTIPLE_TOUCH_ENABLED("output-isElementMultipleTouchEnabled"),
        IS_ELEMENT_OPAQUE("output-isElementOpaque"),
        IS_ELEMENT_USER_INTERACTION_ENABLED("output-isElementUserInteractionEnabled"),


        LOG_ELEMENT("output-logElement"),
        VIEW_HIERARCHY("output-viewHierarchy"),
        XML_HIERARCHY("output-xmlHierarchy"),

        IS_GESTURE_COMPLETE("output-isGestureComplete"),
        IS_ELEMENT_CHECKED("output-isElementChecked"),
        IS_ELEMENT_PRESENT("output-isElementPresent"),
        IS_ELEMENT_VISIBLE("output-isElementVisible"),
        IS_ELEMENT_ENABLED("output-isElementEnabled"),
        DEVICE_MODEL("output-deviceModel"),
        DEVICE_MODEL_SHORT("output-deviceModelShort"),

        DEVICE_ORIENTATION("output-deviceOrientation"),
        INTERFACE_ORIENTATION("output-interfaceOrientation"),

        IS_DEVICE_PORTRAIT("output-isDevicePortrait"),
        IS_DEVICE_LANDSCAPE("output-isDeviceLandscape"),
        IS_INTERFACE_PORTRAIT("output-isInterfacePortrait"),
        IS_INTERFACE_LANDSCAPE("output-isInterfaceLandscape"),
        IS_RETINA_DISPLAY("output-isRetinaDisplay"),
        SELECTED_SEGMENT_LABEL("output-selectedSegmentLabel"),
        SELECTED_SEGMENT_INDEX("output-selectedSegmentIndex"),
        APP_INTERNAL_VALUE("output-appInternalValue"),
        OS_NAME("output-operatingSystemName"),
        OS_VERSION("output-operatingSystemVersion"),

        // Hybrid app command
        HYBRID_WEB_ALERT("output-webAlert"),
        HYBRID_WEB_ALL_ELEMENT_TEXT("output-webAllElementText"),
        HYBRID_WEB_ALL_ATTRIBUTE_VALUE("output-webAllAttributeValue"),
        HYBRID_WEB_ATTRIBUTE_VALUE("output-webAttributeValue"),
        HYBRID_WEB_BODY_TEXT("output-webBodyText"),
        HYBRID_WEB_CONFIRMATION("output-webConfirmation"),
        HYBRID_WEB_ELEMENT_TEXT("output-webElementText"),
        HYBRID_WEB_EVAL("output-webEval"),
        HYBRID_WEB_ELEMENT_INNERHTML("output-webInnerHTML"),
        HYBRID_WEB_HTML_SOURCE("output-webHtmlSource"),
        HYBRID_WEB_INPUT_VALUE("output-webInputValue"),
        HYBRID_WEB_IS_ELEMENT_CHECKED("output-webIsElementChecked"),
        HYBRID_WEB_IS_ELEMENT_PRESENT("output-webIsElementPresent"),
        HYBRID_WEB_IS_ELEMENT_VISIBLE("output-webIsElementVisible"),
        HYBRID_WEB_LOCATION("output-webLocation"),
        HYBRID_WEB_PROMPT("output-webPrompt"),
        HYBRID_WEB_IS_TEXT_PRESENT("output-webIsTextPresent"),
        HYBRID_WEB_TITLE("output-webTitle"),
        HYBRID_WEB_XPATH_COUNT("output-webXpathCount"),
        HYBRID_WEB_CAPTURE_SCREENSHOT("output-webCaptureScreenshot"),
        HYBRID_WEB_ALL_SELECT_OPTION_LABELS("output-webAllDropDownOptionLabels"),
        HYBRID_WEB_ALL_SELECT_OPTION_VALUES("output-webAllDropDownOptionValues"),

        // web driver
        TTW_ALERT("output-alert"),
        TTW_ALL_ELEMENT_TEXT("output-allElementText"),
        TTW_ALL_ATTRIBUTE_VALUE("output-allAttributeValue"),
        TTW_ATTRIBUTE_VALUE("output-attributeValue"),
        TTW_BODY_TEXT("output-bodyText"),
        TTW_CONFIRMATION("output-confirmation"),
        TTW_COOKIES("output-cookie"),
        TTW_COOKIE_BY_NAME("output-cookieByName"),
        TTW_ELEMENT_TEXT("output-elementText"),
        TTW_EVAL("output-eval"),
        TTW_ELEMENT_INNERHTML("output-innerHTML"),
        TTW_HTML_SOURCE("output-htmlSource"),
        TTW_INPUT_VALUE("output-inputValue"),
        TTW_IS_ELEMENT_CHECKED("output-isElementChecked"),
        TTW_IS_ELEMENT_PRESENT("output-isElementPresent"),
        TTW_IS_ELEMENT_VISIBLE("output-isElementVisible"),
        TTW_LOCATION("output-location"),
        TTW_PROMPT("output-prompt"),
        TTW_IS_TEXT_PRESENT("output-isTextPresent"),
        TTW_TITLE("output-title"),
        TTW_XPATH_COUNT("output-xpathCount"),
        TTW_ALL_SELECT_OPTION_LABELS("output-allDropDownOptionLabels"),
        TTW_ALL_SELECT_OPTION_VALUES("output-allDropDownOptionValues")
        ;


        /**
         * Set once by the constructor and compared with exact, case-sensitive equality during
         * lookup.
         */
        private String outputName;

        /**
         * @param oName output command string
         */
        TTAppActionOutput(String oName) {
            this.outputName = oName;
        }

        /**
         * This method returns the output enum based on the given output command string
         *
         * @param output output command string
         * @return output enum, or null if none matches
         */
        public static TTAppActionOutput getAppActionOutputFromString(String output) {
            // Linear scan in declaration order, so the first constant with an equal string wins;
            // values() returns a fresh array on each call. A null argument matches nothing,
            // because equals(null) is false, so null is returned.
            for (TTAppActionOutput appAction : values()) {
                // Calling equals on the stored name, which is never null, keeps a null argument
                // from throwing.
                if (appAction.outputName.equals(output)) {
                    return appAction;
                }
            }
            return null;
        }
    }

    /**
     * True only for an exact, case-sensitive match of the command string.
     */
    protected final boolean isWaitForTimeDelay(Map<String, Object> commandMap)
    {
        return isCommand(commandMap,"wait-forTimeDelay");
    }

    protected final boolean isCommand(Map<String, Object> commandMap, String cmdName)
    {
        // A non-String "command" entry throws ClassCastException here; a missing one yields null.
        String commandStr = (String)commandMap.get("command");

        // Calling equals on cmdName rather than commandStr means a null or missing command gives
        // false instead of throwing; a null cmdName would throw NullPointerException.
        if (cmdName.equals(commandStr) ) {
            return true;
        }
        return false;
    }
    /**
     * Exact, case-sensitive match on "wait-forViewChange"; a missing command gives false.
     */
    protected final boolean isWaitForViewChange(Map<String, Object> commandMap)
    {
        return isCommand(commandMap,"wait-forViewChange");
    }

    protected final boolean isWaitForPageToLoad(Map<String, Object> commandMap)
    {
        // Two spellings are accepted, and each must match exactly: "wait-forWebPageToLoad" and
        // "wait-ForPageToLoad". A variant such as "wait-forPageToLoad" matches neither and gives
        // false.
        return isCommand(commandMap,"wait-forWebPageToLoad") || isCommand(commandMap, "wait-ForPageToLoad");
    }

    /**
     * Exact, case-sensitive match on "wait-forAlertDismissed"; a missing command gives false.
     */
    protected final boolean isWaitForAlertDismissed(Map<String, Object> commandMap)
    {
        return isCommand(commandMap,"wait-forAlertDismissed");
    }

    /**
     * Stores a new single-entry map {"value": value} under key, replacing any earlier entry for
     * that key. For example, key "k" and value "x" leave commandMap.get("k") equal to {value=x}.
     * HashMap accepts a null value, and commandMap must be mutable.
     */
    protected void putCommandValue(Map<String,Object> commandMap, String key, String value) {
        Map<String,String> valueMap = new HashMap<String,String>();
        valueMap.put("value", value);
        commandMap.put(key,valueMap);
    }


    /**
     * Maps action command strings to constants; unlike the output lookup, an unknown string gives
     * UNSUPPORTED rather than null.
     */
    public enum TTAppAction {

        SET_MAP_REGION("setMapRegion"),
        HUD_ON("hudOn"),
        HUD_OFF("hudOff"),
        TAP("tap"),
        BACK("back"),
        FORWARD("forward"),
        REFRESH("refresh"),
        DOUBLE_TAP("doubleTap"),
        LONG_PRESS("longPress"),
        PINCH("pinch"),
        PRECISION_PINCH("precisionPinch"),
        PINCH_OPEN("pinchOpen"),
        PINCH_CLOSED("pinchClosed"),
        TYPE("type"),
        KEY_PRESS("keyPress"),
        CAPS_LOCK_ON("capsLockOn"),
        KEYBOARD_RETURN("keyboardReturn"),
        SWIPE("swipe"),
        SCROLL("scroll"),
        SCROLL_TO_VISIBLE("scrollToVisible"),
        MULTI_TOUCH("multiTouch"),
        PAN("pan"),
        TAPPAN("tapPan"),
        ROTATE("rotate"),
        PRECISION_ROTATE("precisionRotate"),
        ROTATE_LEFT("rotateLeft"),
        ROTATE_RIGHT("rotateRight"),
        SHAKE("shake"),
        SELECT_SEGMENT("selectSegment"),
        SELECT_PAGE("selectPage"),
        SET_SWITCH("setSwitch"),
        SET_SLIDER("setSlider"),
        SET_STEPPER("setStepper"),
        SET_ORIENTATION("setOrientation"),
        SET_PORTRAIT("portrait"),
        SET_PORTRAIT_UPSIDEDOWN("portraitUpsideDown"),
        SET_LANDSCAPE_LEFT("landscapeLeft"),
        SET_LANDSCAPE_RIGHT("landscapeRight"),
        NO_OP("noOp"),
        RESET_APP_STATE("resetAppState"),
        TERMINATE("terminate"),
        MENU("menu"),
        DISMISS("dismiss"),
        SELECT_DATE("selectDate"),
        SELECT_ITEM("selectItem"),
        // hybrid web app command
        HYBRID_WEB_CLICK("webClick"),
        HYBRID_WEB_TYPE("webType"),
        HYBRID_WEB_TOUCH_UP("webTouchUp"),
        HYBRID_WEB_SELECT_FRAME("webSelectFrame"),
        HYBRID_WEB_TYPE_PASSWORD("webTypePassword"),
        HYBRID_WEB_DOUBLE_CLICK("webDoubleClick"),
        HYBRID_WEB_DRAG_AND_DROP("webDragAndDrop"),
        HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT("webDragAndDropToObject"),
        HYBRID_WEB_RUN_SCRIPT("webRunScript"),
        HYBRID_WEB_SCROLL("webScroll"),
        HYBRID_WEB_SELECT("webSelect"),
        HYBRID_WEB_KEYBOARD_TAB("webKeyboardTab"),
        HYBRID_WEB_KEYBOARD_RETURN("webKeyboardReturn"),
        HYBRID_WEB_PAN("webPan"),
        HYBRID_WEB_OPEN("webOpen"),


        // TT web command
        TTW_WEB_CLICK("click"),
        TTW_WEB_CLICK_AT("clickAt"),
        TTW_WEB_DOUBLE_CLICK("doubleClick"),
        TTW_WEB_TOUCH_UP("touchUp"),
        TTW_WEB_TYPE("type"),
        TTW_WEB_TYPE_PASSWORD("typePassword"),
        TTW_WEB_SELECT_FRAME("selectFrame"),
        TTW_WEB_DRAG_AND_DROP("dragAndDrop"),
        TTW_WEB_DRAG_AND_DROP_TO_OBJECT("dragAndDropToObject"),
        TTW_WEB_RUN_SCRIPT("runScript"),
        TTW_WEB_SCROLL("scroll"),
        TTW_WEB_SELECT("select"),
        TTW_WEB_SET_ORIENTATION("setOrientation"),
        TTW_WEB_ADD_SELECTION("addSelection"),
        TTW_WEB_REMOVE_SELECTION("removeSelection"),
        TTW_WEB_CHECK("check"),
        TTW_WEB_UNCHECK("uncheck"),
        TTW_WEB_CONTEXT_MENU("contextMenu"),
        TTW_WEB_PAN("pan"),
        TTW_WEB_OPEN("open"),

        /**
         * Fallback returned by getAppActionFromString when no string matches; the literal
         * "unsupported" also resolves to it.
         */
        UNSUPPORTED("unsupported");

        /**
         * Set once by the constructor; duplicates exist across groups, for example "type",
         * "scroll", "setOrientation" and "pan".
         */
        private String commandName;

        TTAppAction(String cName) {
            this.commandName = cName;
        }

        /**
         * Scans constants in declaration order and returns the first exact match, so shared
         * strings resolve to the earlier group. For example, "type" gives TYPE, not TTW_WEB_TYPE,
         * and "pan" gives PAN, not TTW_WEB_PAN. A null argument matches nothing and falls through
         * to UNSUPPORTED.
         */
        public static TTAppAction getAppActionFromString(String action) {
            // Comparison is case-sensitive, so "Tap" does not match TAP and yields UNSUPPORTED.
            for (TTAppAction appAction : values()) {
                if (appAction.commandName.equals(action)) {
                    return appAction;
                }
            }
            return UNSUPPORTED;
        }

    }
}
