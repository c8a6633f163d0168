package com.dalnonex.android.touchtest.recording;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds basic information regarding a "recorded action": its action, its parameters and its serialized
 * form.
 * 
 */
public class TTRecordedAction
{

   /**
    * Prefix of the wait actions
    */
   private static final String WAIT_FOR_PREFIX = "waitfor";
   /**
    * getMap returns this map itself, not a copy. stringValue is set separately and does not follow
    * later changes to the map.
    */
   private Map<String, Object> map             = new HashMap<String, Object>();

   private String              action;
   private String              stringValue;
   private long                timestamp;

   public String getAction()
   {
      return action;
   }

   public void setAction(String action)
   {
      this.action = action;
   }

   /**
    * Checks whether this action is a wait action.
    */
   public boolean isWaitAction()
   {
      // Case-insensitive, so "waitFor" and "WAITFORTEXT" both match. The action must be set first,
      // or this throws NullPointerException.
      return action.toLowerCase().startsWith(WAIT_FOR_PREFIX);
   }

   /**
    * @return the serialized string form of the recorded action
    */
   public String getStringValue()
   {
      return stringValue;
   }

   public void setStringValue(String stringValue)
   {
      this.stringValue = stringValue;
   }

   @Override
   public String toString()
   {
      // There is no separator between fields, so the output looks like
      // "[action:tapstringValue:...]".
      StringBuilder builder = new StringBuilder();

      builder.append("[");

      builder.append("action:").append(action);
      builder.append("stringValue:").append(stringValue);

      return builder.append("]").toString();
   }

   /**
    * The timestamp when the action was (initially) recorded.
    */
   public long getTimestamp()
   {
      return timestamp;
   }

   /**
    * Sets the timestamp for the recorded action
    */
   public void setTimestamp(long timestamp)
   {
      this.timestamp = timestamp;
   }

   /**
    * 
    * @return the internal {@link Map} form of this object
    */
   public Map<String, Object> getMap()
   {
      return map;
   }

   /**
    * Adds an object to the Map of parameters for this action
    * 
    * @param key {@link String}
    * @param value {@link Object}
    */
   public void addToMap(String key, Object value)
   {
      map.put(key, value);
   }
}
