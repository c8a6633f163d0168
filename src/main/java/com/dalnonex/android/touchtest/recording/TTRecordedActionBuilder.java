package com.dalnonex.android.touchtest.recording;

import com.dalnonex.lib.json.JsonMapper;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverCommonException;
import com.dalnonex.android.touchtest.locator.Locator;

import java.io.IOException;
import java.util.Map;

/**
 * <p>
 * Provides a builder for {@link TTRecordedAction}.
 * </p>
 * <p>
 * Make sure you include a call to setAction() before you call build().
 * </p>
 */
public class TTRecordedActionBuilder
{

   /**
    * Each builder owns one action. build returns that same instance, so setters called after build
    * change the returned object.
    */
   private TTRecordedAction recordedAction = new TTRecordedAction();

   /**
    * Set the action for a recorded action
    * 
    * @param action the name of the action
    * @return a builder
    */
   public TTRecordedActionBuilder setAction(String action)
   {
      // The action is kept both as a field, which isWaitAction reads, and in the map, which is
      // what gets serialized.
      recordedAction.setAction(action);
      recordedAction.addToMap("action", action);
      return this;
   }

   /**
    * Set the locator for a recorded action
    * 
    * @param locator the targeted object's locator
    * @return a builder
    */
   public TTRecordedActionBuilder setLocator(String locator)
   {
      // Null-checked setters leave the key out entirely, so the serialized form has no such field
      // at all.
      if (locator != null)
         recordedAction.addToMap("locator", locator);
      return this;
   }

   /**
    * Set the optionLocator for a recorded action
    * 
    * @param locator the targeted object's locator
    * @return a builder
    */
   public TTRecordedActionBuilder setOptionLocator(String locator)
   {
      if (locator != null)
         recordedAction.addToMap("optionLocator", locator);
      return this;
   }


   /**
    * Set locators for a recorded action
    * 
    * @param locator the targeted object's locator object
    * @return a builder
    */
   public TTRecordedActionBuilder setLocators(Locator locator)
   {
      // Stored as whatever Locator.toJson returns, and serialized together with the rest of the
      // map.
      if (locator != null)
         recordedAction.addToMap("locators", locator.toJson());
      return this;
   }

   /**
    * Set the source for a recorded action
    * 
    * @param source the source of the action
    * @return a builder
    */
   public TTRecordedActionBuilder setSource(String source)
   {
      if (source != null)
         recordedAction.addToMap("source", source);
      return this;
   }

   /**
    * Set the screenshot for a recorded action
    * 
    * @param screenshot the reference to the screenshot for the recorded action
    * @return a builder
    */
   public TTRecordedActionBuilder setScreenshot(String screenshot)
   {
      if (screenshot != null)
         recordedAction.addToMap("screenshot", screenshot);
      return this;
   }

   /**
    * Set the tolerance for a screenshot recorded action
    * 
    * @param tolerance the tolerance for the screenshot comparison
    * @return a builder
    */
   public TTRecordedActionBuilder setTolerance(String tolerance)
   {
      if (tolerance != null)
         recordedAction.addToMap("tolerance", tolerance);
      return this;
   }

   /**
    * Set the UID for a screenshot recorded action
    * 
    * @param uid the UID of the screenshot
    * @return a builder
    */
   public TTRecordedActionBuilder setUid(String uid)
   {
      if (uid != null)
         recordedAction.addToMap("uid", uid);
      return this;
   }

   /**
    * Set the supplement name for a recorded action
    * 
    * @param supplementName the name of the supplement to use
    * @return a builder
    */
   public TTRecordedActionBuilder setSupplementName(String supplementName)
   {
      if (supplementName != null)
         recordedAction.addToMap("supplementName", supplementName);
      return this;
   }

   /**
    * Set the capture mode for a recorded action
    * 
    * @param captureMode the captureMode for the screenshot
    * @return a builder
    */
   public TTRecordedActionBuilder setCaptureMode(String captureMode)
   {
      if (captureMode != null)
         recordedAction.addToMap("captureMode", captureMode);
      return this;
   }

   /**
    * Set the direction for a drag recorded action
    * 
    * @param direction the direction of the drag
    * @return a builder
    */
   public TTRecordedActionBuilder setDirection(String direction)
   {
      if (direction != null)
         recordedAction.addToMap("direction", direction);
      return this;
   }

   /**
    * Set the scale for the pinch recorded action
    * 
    * @param scale the amount to scale the distance between the two fingers for a pinch
    * @return a builder
    */
   public TTRecordedActionBuilder setScale(float scale)
   {
      // Primitive parameters are boxed and always stored. The same goes for angle, float offset,
      // delay and keyAction.
      recordedAction.addToMap("scale", scale);
      return this;
   }

   /**
    * Set the angle for the Rotate recorded action.
    * 
    * @param angle Angle in radians
    * @return a builder
    */
   public TTRecordedActionBuilder setAngle(float angle)
   {
      // The angle is stored under the key "radians", not "angle".
      recordedAction.addToMap("radians", angle);
      return this;
   }

   /**
    * Set the precision for a gesture recorded action
    * 
    * @param precision the precision to use on the gesture playback
    * @return a builder
    */
   public TTRecordedActionBuilder setPrecision(String precision)
   {
      if (precision != null)
         recordedAction.addToMap("precision", precision);
      return this;
   }

   /**
    * Set the precision for a gesture recorded action
    * 
    * @param precision the precision to use on the gesture playback
    * @return a builder
    */
   public TTRecordedActionBuilder setPrecision(Map<String, String> precision)
   {
      // Both precision overloads write the same key, so the later call wins.
      if (precision != null)
         recordedAction.addToMap("precision", precision);
      return this;
   }

   /**
    * Set offset for a recorded action
    * 
    * @param offset the number of pixels to offset by
    * @return a builder
    */
   public TTRecordedActionBuilder setOffset(float offset)
   {
      // Both offset overloads share the "offset" key, and the later call overwrites the earlier
      // one.
      recordedAction.addToMap("offset", offset);
      return this;
   }

   /**
    * Set offset for a recorded action
    * 
    * @param offset the ending point for the swipe
    * @return a builder
    */
   public TTRecordedActionBuilder setOffset(String offset)
   {
      // Unlike most string setters, this stores a null value as well.
      recordedAction.addToMap("offset", offset);
      return this;
   }


   /**
    * Set top for a recorded action
    * 
    * @param top the number of pixels from the top to use as a location
    * @return a builder
    */
   public TTRecordedActionBuilder setTop(String top)
   {
      if (top != null)
         recordedAction.addToMap("top", top);
      return this;
   }

   /**
    * Set left for a recorded action
    * 
    * @param left the number of pixels from the left to use as a location
    * @return a builder
    */
   public TTRecordedActionBuilder setLeft(String left)
   {
      if (left != null)
         recordedAction.addToMap("left", left);
      return this;
   }

   /**
    * Set value for a recorded action
    * 
    * @param value the value to set or verify in an input field
    * @return a builder
    */
   public TTRecordedActionBuilder setValue(String value)
   {
      if (value != null)
         recordedAction.addToMap("value", value);
      return this;
   }

   /**
    * Set options for a recorded action
    * 
    * @param options the options of the action
    * @return a builder
    */
   public TTRecordedActionBuilder setOptions(Map<String, String> options)
   {
      if (options != null)
         recordedAction.addToMap("options", options);
      return this;
   }

   /**
    * Set the delay for a flow recorded action
    * 
    * @param delay the time to delay between actions in a flow
    * @return a builder
    */
   public TTRecordedActionBuilder setDelay(long delay)
   {
      recordedAction.addToMap("delay", delay);
      return this;
   }

   /**
    * Set the center for a WaitFor Gesture
    * 
    * @param center of the area swiped [x, y]
    * @return a builder
    */
   public TTRecordedActionBuilder setCenter(String center)
   {
      if (center != null)
         recordedAction.addToMap("center", center);
      return this;
   }


   /**
    * Set the span for a WaitFor Gesture
    * 
    * @param span the [x, y] area to swipe
    * @return a builder
    */
   public TTRecordedActionBuilder setSpan(String span)
   {
      if (span != null)
         recordedAction.addToMap("span", span);
      return this;
   }

   /**
    * Set the key action for a waitFor
    * 
    * @param keyAction the key action to set in a device
    * @return a builder
    */
   public TTRecordedActionBuilder setKeyAction(int keyAction)
   {
      recordedAction.addToMap("keyAction", keyAction);
      return this;
   }

   /**
    * Set the orientation for a rotate action
    * 
    * @param orientation ("portrait" or "landscape")
    * @return a builder
    */
   public TTRecordedActionBuilder setOrientation(String orientation)
   {
      // A null orientation is stored as well, since there is no null check.
      recordedAction.addToMap("orientation", orientation);
      return this;
   }

   /**
    * Set value for a date recorded action
    * 
    * @param dateValue in iso format
    * @return a builder
    */
   public TTRecordedActionBuilder setDateValue(String dateValue)
   {
      if (dateValue != null)
         recordedAction.addToMap("dateValue", dateValue);
      return this;
   }

   /**
    * Add and build the test object. NOTE -- it is important that you add the action.
    * 
    * @return the completed recording object
    */
   public TTRecordedAction build()
   {
      // In web mode the source is forced to "mobile-web", overriding any value set earlier through
      // setSource.
      if (TouchTestDriver.getInstance().isTouchTestWeb())
         setSource("mobile-web");

      // The map is serialized only here. Changes made to the map afterwards do not reach the
      // stored string.
      recordedAction.setStringValue(serialize(recordedAction.getMap()));

      TTLog.log("Built: " + recordedAction.getStringValue());
      return recordedAction;
   }

   /**
    * Returns a JSON serialized value of the supplied map.
    * 
    * @param map {@link Map}
    * @return {@link String}
    */
   static String serialize(Map<String, Object> map)
   {
      try
      {
         return new JsonMapper().writeAsString(map);
      }
      catch (IOException e)
      {
         // The IOException is wrapped under a message key, with its own message passed as the
         // single argument.
         throw new TouchTestDriverCommonException("TouchTestDriverException.JSONSerializationFailure", e, new Object[]
         {
            e.getMessage()
         });
      }
   }
}
