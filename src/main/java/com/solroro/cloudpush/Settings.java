/*
 * Process-wide static configuration for the push client: server URL parts, the secure flag, the
 * grouped-message text, and boolean display options read from an APSProperties store. The store is
 * created lazily on the first props() call from the context given to setContext, so setContext has
 * to run before any option getter.
 */
package com.solroro.cloudpush;

import android.content.Context;

import com.solroro.cloudpush.utils.APSProperties;

public class Settings
{
	
	/**
	 * Name passed to APSProperties for the options store.
	 */
	public static final String APS_PREFERENCES_NAME = "aps.preferences";
	
	public static final String PROPERTY_SHOW_APP_ON_TRAY_CLICK = "Push.showAppOnTrayClick";
	public static final String PROPERTY_SHOW_TRAY_NOTIFICATION = "Push.showTrayNotification";
	public static final String PROPERTY_SHOW_TRAY_NOTIFICATIONS_WHEN_FOCUSED = "Push.showTrayNotificationsWhenFocused";
	public static final String PROPERTY_FOCUS_APP_ON_PUSH = "Push.focusAppOnPush";
	public static final String PROPERTY_SINGLE_CALLBACK = "Push.singleCallback";
	public static final String PROPERTY_PAYLOADS = "Push.payloads";
	public static final String PROPERTY_TRAY_LAUNCHED_APP = "Push.trayLaunched";
	public static final String PROPERTY_TRAY_FOCUSED_APP = "Push.trayFocused";

    public static boolean debug = false;
    
    public static String appKey = null;
    
    public static boolean secure = true;
    
    //Grouped notification message means the aggregated notification message which contains the total number of unread notification messages.
    //The "$number$" in the grouped notification message will be replaced with the number of currently stored unread notification messages. 
    private static String groupedNotificationMessage = null;
    
    public static String pushType = "gcm";
    
    /**
     * Built once from whatever ctx holds at that time; later setContext calls do not replace it.
     */
    private static APSProperties properties = null;
    
    private static Context ctx;
    
    /**
     * When set, apiURL replaces the whole derived URL, while baseURL replaces only the
     * host-and-path part.
     */
    private static String apiURL = null;
    private static String baseURL = null;
    
    public static void setContext(Context context)
	{
    	ctx = context;
	}

    public static APSProperties props()
    {
    	if (properties == null)
        {
	    	properties = new APSProperties(ctx, APS_PREFERENCES_NAME, false);
        }
    	
    	return properties;
    }
    
	/**
	 * Absent options fall back to the defaults passed in these getters: tray click and tray
	 * notification default to true, the other three to false.
	 */
	public static boolean showAppOnTrayClick()
	{
		return props().getBool(Settings.PROPERTY_SHOW_APP_ON_TRAY_CLICK, true);
	}

	public static boolean showTrayNotification()
	{
		return props().getBool(Settings.PROPERTY_SHOW_TRAY_NOTIFICATION, true);
	}

	public static boolean showTrayNotificationsWhenFocused()
	{
		return props().getBool(Settings.PROPERTY_SHOW_TRAY_NOTIFICATIONS_WHEN_FOCUSED, false);
	}

	public static boolean focusAppOnPush()
	{
		return props().getBool(Settings.PROPERTY_FOCUS_APP_ON_PUSH, false);
	}

	public static boolean useSingleCallback()
	{
		return props().getBool(Settings.PROPERTY_SINGLE_CALLBACK, false);
	}
	
	public static String getBaseURL()
	{
		return baseURL != null ? baseURL : PushConstants.DEFAULT_BASE_URL;
	}
	
	public static void setBaseURL(String url)
	{
		baseURL = url;
	}
	
	public static void setFullURL(String url)
	{
		apiURL = url;
	}
	
	public static String getFullURL()
	{
		return apiURL != null ? apiURL : (getHTTPProtocol() + "://" + getBaseURL() + "/");
	}

	private static String getHTTPProtocol()
	{
		return secure ? PushConstants.HTTPS_HEAD : PushConstants.HTTP_HEAD;
	}
	
	public static void setGroupedNotificationMessage(String groupedNotificationMessage)
	{
		Settings.groupedNotificationMessage = groupedNotificationMessage;
	}
	
	public static String getGroupedNotificationMessage(Context context)
	{
		// The lookup order is the "aps_" resource, then the "acs_" resource, then the value set
		// through setGroupedNotificationMessage; the result is null when none exists.
		String msg = CCPushService.getInstance().getResourceString(context, "aps_grouped_notification_message");
		if (msg == null) {
			msg = CCPushService.getInstance().getResourceString(context, "acs_grouped_notification_message");
		}
		if (msg == null) {
			msg = groupedNotificationMessage;
		}
		return msg;
	}

}
