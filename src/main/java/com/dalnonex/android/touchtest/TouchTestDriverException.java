/*
 * Narrower exception for command failures, adding locator, frame, web view, wait and motion-event
 * message IDs to the parent's. It localizes the ID itself and passes the resulting text up to the
 * parent constructor, which looks that text up again as a key; when the text is not a bundle key
 * the parent logs that and keeps the text unchanged.
 */
package com.dalnonex.android.touchtest;

import com.dalnonex.android.touchtest.messages.ErrorMessages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Exceptions used to indicate problems with running TouchTest commands.
 */
public class TouchTestDriverException extends TouchTestDriverCommonException {
	
	
	public static final String c_strInvalidLocator = "TouchTestDriverException.InvalidLocator";
	public static final String c_strInvalidFrameLocator = "TouchTestDriverException.InvalidFrameLocator";
	public static final String c_strElementNotVisible = "TouchTestDriverException.ElementNotVisible";
	public static final String c_strAutomationWaitTimeExceeded = "TouchTestDriverException.AutomationWaitTimeExceeded";
	public static final String c_strAutomationWebElementNotReady = "TouchTestDriverException.AutomationWebElementNotReady";
	public static final String c_strWebViewNotLoaded = "TouchTestDriverException.WebViewNotLoaded";
	public static final String c_strWebViewNotFound = "TouchTestDriverException.WebViewNotFound";
	public static final String c_strInvalidMotionEventJSON = "TouchTestDriverException.InvalidMotionEventJSON";
	
	/**
	 * Hides the parent constant of the same name and value, so both names give the same ID.
	 */
	public static final String c_strErrorInjectingInputEvent = "TouchTestDriverException.ErrorInjectingInputEvent";
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Separate from the parent's field: here it holds the original ID, while the parent's holds
	 * the text passed up.
	 */
	private String messageId;
	
	/*
	 * Constructors
	 */
		

	public TouchTestDriverException(final String strMessageID, final Object... oParams) {
		super(localizeMessage(strMessageID, oParams));		
		this.messageId = strMessageID;
	}
	
	
	public TouchTestDriverException(final String strMessageID, final Throwable oCause, final Object... oParams) {
		super(localizeMessage(strMessageID, oParams), oCause);
		this.messageId = strMessageID;
	}
	
	/**
	 * Returns this class's field, so callers get the original ID rather than the text the parent
	 * recorded.
	 */
	@Override
	public String getMessageID() 
	{
		return this.messageId;
	}
	
	/**
	 * Same lookup and formatting as the parent's private method, which this class cannot call.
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
