/*
 * Unchecked exception whose message is looked up by ID in the ErrorMessages resource bundle and
 * filled with any extra arguments, while getMessageID() returns the ID as given. Each c_str
 * constant is such an ID; an ID with no bundle entry becomes the message itself.
 */
package com.dalnonex.android.touchtest;

import com.dalnonex.android.touchtest.messages.ErrorMessages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base class for TouchTest exceptions.
 */
public class TouchTestDriverCommonException extends RuntimeException {

	/*
	 * General Messages
	 */
	public static final String c_strCannotInitializeTouchTest = "TouchTestDriverException.CannotInitializeTouchTest";
	public static final String c_strJSONSerializationFailure = "TouchTestDriverException.JSONSerializationFailure";
	public static final String c_strCommandNotSupported = "TouchTestDriverException.CommandNotSupported";
	public static final String c_strCommandNotRecognized = "TouchTestDriverException.CommandNotRecognized";
	public static final String c_strCannotInstanciateTouchLocatorConditionDefault = "TouchTestDriverException.CannotInstanciateTouchLocatorConditionDefault";
	public static final String c_strCannotExecuteTouchLocatorConditionDefault = "TouchTestDriverException.CannotExecuteTouchLocatorConditionDefault";
	public static final String c_strElementNotFound = "TouchTestDriverException.ElementNotFound";
	public static final String c_strNotEnoughMemoryAvailableForScreenshot = "TouchTestDriverException.NotEnoughMemoryAvailableForScreenshot";
	public static final String c_strErrorInjectingInputEvent = "TouchTestDriverException.ErrorInjectingInputEvent";
	public static final String c_strCannotCaptureScreenshot = "TouchTestDriverException.CannotCaptureScreenshot";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the ID as given, not the localized text that getMessage() returns.
	 */
	private String messageId;

	/*
	 * Constructors
	 * 
	 */
	
	public TouchTestDriverCommonException(final String strMessageID, final Object... oParams) {
		// The lookup runs in a static method because its result has to be ready before the super
		// constructor is called.
		super(localizeMessage(strMessageID, oParams));		
		this.messageId = strMessageID;
	}

	public TouchTestDriverCommonException(final String strMessageID, final Throwable oCause, final Object... oParams) {
		super(localizeMessage(strMessageID, oParams), oCause);
		this.messageId = strMessageID;
	}
	
	public String getMessageID() 
	{
		return this.messageId;
	}
	
	/**
	 * Formats with MessageFormat only when arguments are given, so File {0} not found with
	 * argument a.txt becomes File a.txt not found, while with no arguments the bundle text, braces
	 * and quotes included, is returned unchanged. A missing key is logged and the key itself
	 * becomes the message.
	 */
	private static String localizeMessage(String messageKey, Object... params)
	{
		ResourceBundle bundle = ResourceBundle.getBundle(ErrorMessages.class.getName());
		String retVal;
		try
		{
			retVal = bundle.getString(messageKey);
			if(params !=null && params.length>0)
				retVal = MessageFormat.format(retVal, params);
		}
		catch(MissingResourceException ex)
		{
			TTLog.log("No localized message for key \"" + messageKey + "\".");
			retVal = messageKey;
		}
		
		return retVal;
	}
}
