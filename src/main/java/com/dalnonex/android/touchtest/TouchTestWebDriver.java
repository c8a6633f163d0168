/*
 * Turns a JSON list of actions recorded in a web view into recorder actions, and holds one pending
 * text entry (value, locator, password flag). addJSONRecordedAction parses the string with
 * parseJson, builds a TTRecordedAction for type, typePassword, select and selectFrame entries, and
 * passes each to TTRecorder. The touchTestWeb flag chooses between plain action names and
 * "web"-prefixed ones.
 */
package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.util.Log;

import com.dalnonex.lib.json.JsonMapper;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecordedActionBuilder;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class TouchTestWebDriver
{
	private final String logTag = TouchTestWebDriver.class.getSimpleName();
	protected Activity activity;
	protected Map<String,String> params;
	protected boolean pendingType = false;
	protected boolean pendingTypePassword = false;
	protected String pendingTypeValue = "";
	protected String pendingTypeLocator = "";
	protected boolean touchTestWeb = false;
	protected String label;

	public void addJSONRecordedAction(String value)
	{ 
		// Only the length is logged, so recorded values such as passwords never reach the log.
		Log.i(logTag, "recordedActions: (" + (value == null ? 0 : value.length()) + " chars)");
		// Null, empty, the literal "null" and an empty array "[]" are skipped before any parsing.
		if(value != null && !value.equals("") && !value.equals("null") && !value.equals("[]"))
		{
			for(Map<String, String> recordedActionMap : parseJson(value))
			{
				// Common handling of the recorded actions
				TTRecordedAction ttRecordedAction = null;
				String actionName = recordedActionMap.get("action");
				// Blank and doubleClick actions are dropped; any other name not matched below
				// leaves ttRecordedAction null and is skipped too.
				if(actionName != null && actionName.trim().length() > 0 && !actionName.equals("doubleClick") )
				{
					// Enable capture and play back of text to be entered through webViews
					if (actionName.equals("type"))
					{
						// With touchTestWeb false, an entry {"action":"type"} is recorded as
						// "webType".
						ttRecordedAction = new TTRecordedActionBuilder()
								.setAction( (touchTestWeb ? "type" : "webType") )
								.setLocator(recordedActionMap.get("locator"))
								.setValue(recordedActionMap.get("value")).build();
					}

					if (actionName.equals("typePassword"))
					{
						ttRecordedAction = new TTRecordedActionBuilder()
								.setAction( (touchTestWeb ? "typePassword" : "webTypePassword") )
								.setLocator(recordedActionMap.get("locator"))
								.setValue(recordedActionMap.get("value")).build();
					}

					else if (actionName.equals("select")) 
					{
						// The map's "value" becomes the option locator here, not the action value.
						ttRecordedAction = new TTRecordedActionBuilder()
								.setAction( (touchTestWeb ? "select" : "webSelect") )
								.setLocator(recordedActionMap.get("locator"))
								.setOptionLocator(recordedActionMap.get("value")).build();
					} 

					else if (actionName.equals("selectFrame")) 
					{
						ttRecordedAction = new TTRecordedActionBuilder()
								.setAction( (touchTestWeb ? "selectFrame" : "webSelectFrame") )
								.setLocator(recordedActionMap.get("locator")).build();
					} 
				}

				if(ttRecordedAction != null)
				{
					// For typePassword only the action name is logged, keeping the typed value out
					// of the log.
					Log.i(logTag, "recordedAction : " + (actionName.equals("typePassword") ? "typePassword" : ttRecordedAction));
					TTRecorder.addRecordedAction(null, ttRecordedAction);
				}
			
			}
		}
	}
	
	private Collection<Map<String, String>> parseJson(String jsonString) 
	{
        JsonMapper mapper = new JsonMapper();

        // Raw list type handed to the mapper; also the fallback result when parsing fails.
        ArrayList emptyList = new ArrayList();
		Collection<Map<String, String>> reportData;
		try
        {
        	// The mapper is given the raw ArrayList class, so treating each element as a map of
        	// strings is unchecked.
        	reportData = mapper.readValue(jsonString, emptyList.getClass());
        }
        catch (Exception e)
        {
        	System.out.println("Cannot read JSON : " + jsonString + " : " + emptyList.getClass());
        	e.printStackTrace();
        	// Any parse failure yields an empty list, so the caller's loop simply runs zero times.
        	reportData = emptyList;
        }
		return reportData;
	}
	
	public boolean isPendingType()
	{
		return pendingType;
	}
	
	public boolean isPendingTypePassword()
	{
		return pendingTypePassword;
	}
	
	public String getPendingTypeValue()
	{
		return pendingTypeValue;
	}
	
	public String getPendingTypeLocator()
	{
		return pendingTypeLocator;
	}
	
	public void setPendingType(String value, String locator, boolean isPassword)
	{
		pendingTypeValue = value;
		pendingTypeLocator = locator;
		pendingType = true;
		pendingTypePassword = isPassword;
	}
	
	public void clearPendingType()
	{
		// Resets value and locator to empty strings and the password flag to false; pendingType
		// must be cleared afterwards because setPendingType always sets it true.
		setPendingType("","",false);
		pendingType = false;
	}

	public boolean isTouchTestWeb()
	{
		return touchTestWeb;
	}

}
