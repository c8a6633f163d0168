/*
 * Names each test action as a string constant, grouped into gestures, device actions and special
 * effects. Fields of an interface are implicitly public, static and final, so code can read these
 * names without implementing the interface. Each value is a short camel-case word.
 */
package com.dalnonex.android.touchtest;

public interface TTAction {

    static final String UNKNOWN = "unknown";
    
    static final String TAP = "tap";
    /**
     * String equality against these values is case-sensitive, so "doubleTap" matches DOUBLE_TAP
     * but "doubletap" does not.
     */
    static final String DOUBLE_TAP = "doubleTap";
    static final String LONG_PRESS = "longPress";

    static final String PAN = "pan";
    static final String SHAKE = "shake";
    static final String PINCH = "pinch";
    static final String SWIPE = "swipe";
    static final String ROTATE = "rotate";
    static final String KEY_PRESS = "keyPress";
    static final String TAPPAN = "tapPan";
    static final String PRECISION_PINCH = "precisionPinch";
    static final String PRECISION_ROTATE = "precisionRotate";
    static final String KEYBOARD_TAB = "keyboardTab";
    static final String KEYBOARD_RETURN = "keyboardReturn";
        
	static final String MULTI_TOUCH = "multiTouch";
    
    // actions on devices
    static final String BACK = "back";
    static final String FORWARD = "forward";
    static final String REFRESH = "refresh";    
    static final String DISMISS = "dismiss";
    static final String MENU = "menu"; 
    /**
     * The four fixed-orientation constants drop the SET_ prefix in their values, so SET_PORTRAIT
     * holds "portrait". SET_ORIENTATION is a separate action name.
     */
    static final String SET_PORTRAIT = "portrait";
    static final String SET_PORTRAIT_UPSIDEDOWN = "portraitUpsideDown";
    static final String SET_LANDSCAPE_RIGHT = "landscapeRight";
    static final String SET_LANDSCAPE_LEFT = "landscapeLeft";
    static final String SET_ORIENTATION = "setOrientation";
    
    //special effects
    static final String SCROLL = "scroll";
    static final String SCROLL_TO_VISIBLE = "scrollToVisible";
    static final String SELECT_ITEM = "selectItem";
    static final String TYPE = "type";
    static final String SELECT_DATE = "selectDate";
    static final String SET_SLIDER = "setSlider"; 
    static final String SET_SWITCH = "setSwitch"; 
    
    static final String SET_STEPPER = "setStepper";
    static final String SET_MAP_REGION = "setMapRegion";
}
