package com.dalnonex.android.touchtest.motionjson;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.View;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts touch events to and from a positional JSON array format, and builds synthetic
 * MotionEvent sequences (tap, pan, pinch, swipe, stroke, recorded gesture) stamped with the
 * current uptime.
 */
public final class MotionEventJson {

	/**
	 * Converts a MotionEvent instance into a JSON formatted String that can be recreated later
	 * by the fromJson method.
	 * 
	 * @param event This {@code MotionEvent} will be converted into a JSON formatted {@code String}.
	 * @param xOffset x offset that is stored along with the event
	 * @param yOffset y offset that is stored along with the event
	 * @return A {@code String} representing this {@code MotionEvent} in JSON
	 */
	public static String toJson(MotionEvent event, int xOffset, int yOffset) {
		return serializeEvent(event, event.getAction(), xOffset, yOffset);
	}

	/**
	 * Nine floats in a fixed order. readPointerCoords must read the same order.
	 */
	private static void writePointerCoords(JsonGenerator writer, PointerCoords p)
			throws IOException {
		writer.writeStartArray();
		writer.writeNumber(p.orientation);
		writer.writeNumber(p.pressure);
		writer.writeNumber(p.size);
		writer.writeNumber(p.toolMajor);
		writer.writeNumber(p.toolMinor);
		writer.writeNumber(p.touchMajor);
		writer.writeNumber(p.touchMinor);
		writer.writeNumber(p.x);
		writer.writeNumber(p.y);
		writer.writeEndArray();
	}

	/**
	 * Only x and y get the offsets added. fromJson always passes 0, 0.
	 */
	private static PointerCoords readPointerCoords(JsonParser parser, int xOffset, int yOffset)
			throws IOException {
		PointerCoords p = new PointerCoords();
		expectArrayStart(parser);
		p.orientation = readFloat(parser);
		p.pressure = readFloat(parser);
		p.size = readFloat(parser);
		p.toolMajor = readFloat(parser);
		p.toolMinor = readFloat(parser);
		p.touchMajor = readFloat(parser);
		p.touchMinor = readFloat(parser);
		p.x = readFloat(parser) + xOffset;
		p.y = readFloat(parser) + yOffset;
		expectArrayEnd(parser);
		return p;
	}

	/**
	 * Format: one array of 16 scalars in a fixed order, then a pointer-id array, then an array
	 * holding the current sample's time and coords, then one array per historical sample. fromJson
	 * reads the fields in exactly this order, so the two must change together.
	 */
	private static String serializeEvent(MotionEvent event, int action,
			int xOffset, int yOffset) {
		String result = null;
		try {
			StringWriter sw = new StringWriter();
			JsonGenerator jsonWriter = new JsonFactory()
					.createGenerator(sw);
			jsonWriter.writeStartArray();
			// The down time is stored relative to the driver's init timestamp. fromJson skips it
			// and uses the current uptime instead.
			long downTime = event.getDownTime() - TouchTestDriver.getInstance().getInitTimestamp();
			final int pointerCount = event.getPointerCount();
			final int historyCount = event.getHistorySize();
			jsonWriter.writeNumber(action);
			jsonWriter.writeNumber(event.getActionIndex());
			jsonWriter.writeNumber(event.getDeviceId());
			jsonWriter.writeNumber(downTime);
			jsonWriter.writeNumber(event.getEdgeFlags());
			jsonWriter.writeNumber(event.getFlags());
			jsonWriter.writeNumber(event.getHistorySize());
			jsonWriter.writeNumber(event.getMetaState());
			jsonWriter.writeNumber(event.getPointerCount());
			jsonWriter.writeNumber(event.getSource());
			jsonWriter.writeNumber(event.getXPrecision());
			jsonWriter.writeNumber(event.getYPrecision());
			// This is the gap between screen and view coordinates for the first pointer. It is
			// written out but never applied on reading.
			jsonWriter.writeNumber(event.getRawX() - event.getX());
			jsonWriter.writeNumber(event.getRawY() - event.getY());
			jsonWriter.writeNumber(xOffset);
			jsonWriter.writeNumber(yOffset);

			// Write out array of pointer IDs
			jsonWriter.writeStartArray();
			for (int i = 0; i < pointerCount; i++) {
				jsonWriter.writeNumber(event.getPointerId(i));
			}
			jsonWriter.writeEndArray();

			// Write out the pointer coords event time and the pointer coords
			jsonWriter.writeStartArray();
			// Sample times are stored relative to the event's own down time. For example, a down
			// time of 5000 and an event time of 5030 are stored as 30.
			jsonWriter.writeNumber(event.getEventTime() - event.getDownTime());
			for (int i = 0; i < pointerCount; i++) {
				PointerCoords p = new PointerCoords();
				event.getPointerCoords(i, p);
				writePointerCoords(jsonWriter, p);
			}
			jsonWriter.writeEndArray();

			// The current sample is written before the historical samples. Each historical array
			// has the same shape as the current one.
			for (int i = 0; i < historyCount; i++) {
				jsonWriter.writeStartArray();
				long historicalTimestamp = event.getHistoricalEventTime(i)
						- event.getDownTime();
				jsonWriter.writeNumber(historicalTimestamp);
				for (int j = 0; j < pointerCount; j++) {
					PointerCoords p = new PointerCoords();
					event.getHistoricalPointerCoords(j, i, p);
					writePointerCoords(jsonWriter, p);
				}
				jsonWriter.writeEndArray();
			}
			jsonWriter.writeEndArray();
			jsonWriter.close();

			result = sw.toString();
		} catch (IOException ioex) {
			// Error creating the JSON serialization -- throw an exception up to the user.
			throw new TouchTestDriverException("TouchTestDriverException.JSONSerializationFailure",ioex, new Object[]{ioex.getMessage()});
		}
		return result;

	}

	/**
	 * Converts a JSON formated String into an array of MotionEvent instances.
	 * The recorded times are rebased on the current uptime.
	 * @param json String of JSON data that represents a set of touch events
	 * @param view the {@code View} to act as the target
	 * @return array of {@code MotionEvents} ready to be dispatched to a {@code View}
	 */
	public static MotionEvent[] fromJson(String json, View view) {
		// Failures from bad JSON surface as the unchecked TouchTestDriverException, not as
		// IOException.
		MotionEvent[] eventArray = null;

		try {

			List<MotionEvent> events = new ArrayList<MotionEvent>();

			JsonParser parser = new JsonFactory()
						.createParser(json);

			int action;
			expectArrayStart(parser);
			// One uptime is taken for the whole batch. Every rebuilt event shares this down time,
			// and each event time is this value plus the recorded offset.
			long downTime = SystemClock.uptimeMillis();
			// The loop runs while another event array begins. The first token that is not
			// START_ARRAY ends it, and nothing after that token is checked. An empty outer array
			// yields an empty result.
			while (parser.nextToken() == JsonToken.START_ARRAY) {

				action = readInt(parser);
				// action index is not needed to rebuild the event
				readInt(parser);
				int deviceId = readInt(parser);
				// recorded down time is replaced by the current uptime
				readLong(parser);
				int edgeFlags = readInt(parser);
				int flags = readInt(parser);
				int historyCount = readInt(parser);
				int metaState = readInt(parser);
				int pointerCount = readInt(parser);
				int source = readInt(parser);
				float xPrecision = readFloat(parser);
				float yPrecision = readFloat(parser);
				// raw offsets and x/y offsets are read but not applied
				readFloat(parser);
				readFloat(parser);
				readInt(parser);
				readInt(parser);

				int[] pointerIds = new int[pointerCount];
				expectArrayStart(parser);
				for (int i = 0; i < pointerCount; i++) {
					pointerIds[i] = readInt(parser);
				}
				expectArrayEnd(parser);

				expectArrayStart(parser);
				long currentEventTime = readLong(parser);
				PointerCoords[] coords = new PointerCoords[pointerCount];
				for (int i = 0; i < pointerCount; i++) {
					coords[i] = readPointerCoords(parser, 0, 0);
				}
				expectArrayEnd(parser);

				// Create MotionEvent. historyCount must match the number of history arrays that
				// follow. An event's historical samples come before its current one, so the event
				// starts at the first history array, the others are appended as batch samples using
				// the same rebased down time, and the current sample is appended last.
				MotionEvent evt = null;
				for (int i = 0; i <= historyCount; i++) {
					long sampleTime = currentEventTime;
					PointerCoords[] sampleCoords = coords;
					if (i < historyCount) {
						expectArrayStart(parser);
						sampleTime = readLong(parser);
						sampleCoords = new PointerCoords[pointerCount];
						for (int j = 0; j < pointerCount; j++) {
							sampleCoords[j] = readPointerCoords(parser, 0, 0);
						}
						expectArrayEnd(parser);
					}
					if (evt == null) {
						evt = MotionEvent.obtain(downTime, downTime
								+ sampleTime, action, pointerCount, pointerIds,
								sampleCoords, metaState, xPrecision, yPrecision, deviceId,
								edgeFlags, source, flags);
					} else {
						evt.addBatch(downTime + sampleTime, sampleCoords, metaState);
					}
				}
				events.add(evt);
				expectArrayEnd(parser);
			}

			// Create array of events to return
			eventArray = events.toArray(new MotionEvent[events.size()]);

		} catch (IOException ioe) {
			throw new TouchTestDriverException(
					"TouchTestDriverException.InvalidMotionEventJSON", ioe, new Object[0]);
		}
		return eventArray;
	}
	
	/**
	 * Create a set of {@code MotionEvent} instances to simulate a tap on the target {@code View}.
	 * 
	 * @param x x coordinate of the tap
	 * @param y y coordinate of the tap
	 * @return array of {@code MotionEvents} ready to be dispatched to a {@code View}
	 */
	public static MotionEvent[] createTap(float x, float y){
		// Down, move and up all use the same point and the same time.
		List<MotionEvent> events = new ArrayList<MotionEvent>();
	
		long downTime = SystemClock.uptimeMillis();
		
		
		PointerCoords coords = new PointerCoords();
		coords.pressure = 1;
		coords.size = 1;
		coords.x = x;
		coords.y = y;
		// The arguments are down time, event time, action, pointer count, ids, coords, meta state,
		// x/y precision, device id, edge flags, source and flags.
		events.add(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN,
				1, new int[] {0}, new PointerCoords[] { coords }, 0, 1, 1, 4, 0,
				InputDevice.SOURCE_TOUCHSCREEN,0));
		
		// MOVE
		coords = new PointerCoords();
		coords.pressure = 1;
		coords.size = 1;
		coords.x = x;
		coords.y = y;
		events.add(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_MOVE,
				1, new int[] {0}, new PointerCoords[] { coords }, 0, 1, 1, 4, 0,
				InputDevice.SOURCE_TOUCHSCREEN,0));
		coords = new PointerCoords();
		coords.pressure = 1;
		coords.size = 1;
		coords.x = x;
		coords.y = y;
		events.add(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_UP,
				1, new int[] {0}, new PointerCoords[] { coords }, 0, 1, 1, 4, 0,
				InputDevice.SOURCE_TOUCHSCREEN,0));
		
		return events.toArray(new MotionEvent[events.size()]);
	}


	/**
	 * Create a set of {@code MotionEvent} instances that will be a single touch gesture to simulate a pan on the target app.
	 * @param startX starting x
	 * @param startY starting y
	 * @param endX horizontal distance to pan, relative to startX
	 * @param endY vertical distance to pan, relative to startY
	 * @param intermediateSteps number of intermediate (ACTION_MOVE) steps to take between start/end points
	 * @param duration between each move step in milliseconds
	 * @return array of {@code MotionEvents} ready to be dispatched to a {@code View}
	 */
	public static MotionEvent[] createPan(float startX, float startY, float endX, float endY, int intermediateSteps, long duration){
		List<MotionEvent> events = new ArrayList<MotionEvent>();

		long downTime = SystemClock.uptimeMillis();
		
		// DOWN
		PointerCoords coords = new PointerCoords();
		coords.pressure = 1;
		coords.size = 1;
		coords.x = startX;
		coords.y = startY;
		events.add(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN,
				1, new int[] {0}, new PointerCoords[] { coords }, 0, 1, 1, 4, 0,
				InputDevice.SOURCE_TOUCHSCREEN,0));
		
		// endX and endY arrive as distances and become absolute here. For example, startX 100 with
		// endX 50 gives an end point of 150.
		endX = startX + endX;
		endY = startY + endY;
		
	    // If intermediateSteps is 0, this float division gives infinity or NaN. The loop below
	    // then never runs, so no MOVE is produced and the increments go unused.
	    float incrementX = (endX - startX) / intermediateSteps;
	    float incrementY = (endY - startY) / intermediateSteps;
		TTLog.log("Panning from: (" + startX + ", " + startY + ") to: (" + endX + ", " + endY + ")");
	    // Set current coordinates of finger base on incrementation steps
	    for (int i = 1; i <= intermediateSteps; i++) {
	    	coords.pressure = 1;
			coords.size = 1;
	      // With startX 100, end 150 and 5 steps, the increment is 10, so the moves land at 110,
	      // 120, 130, 140 and 150. The last move sits on the end point.
	      coords.x = i * incrementX + startX;
	      coords.y = i * incrementY + startY;

	      // Move i is stamped i * duration after the down. For example, with duration 20 the moves
	      // fall at +20, +40, and so on.
	      events.add(MotionEvent.obtain(downTime, downTime + (i * duration), MotionEvent.ACTION_MOVE,
	    		  1, new int[] {0}, new PointerCoords[] { coords }, 0, 1, 1, 4, 0,
	    	      InputDevice.SOURCE_TOUCHSCREEN,0));
	    }
		coords = new PointerCoords();
		coords.pressure = 1;
		coords.size = 1;
	    coords.x = endX;
	    coords.y = endY;
		// The up comes with the last move, at the end point.
		events.add(MotionEvent.obtain(downTime, downTime + (intermediateSteps * duration), MotionEvent.ACTION_UP,
				 1, new int[] {0}, new PointerCoords[] { coords }, 0, 1, 1, 4, 0,
				 InputDevice.SOURCE_TOUCHSCREEN,0));
	    
		return events.toArray(new MotionEvent[events.size()]);
	}
	
	/**
	 * Builds the {@link MotionEvent} sequence for a recorded gesture.
	 * 
	 * @param startPointerCoord coordinates of the first pointer down
	 * @param totalTimeMillis time value of the initial gesture event
	 * @param gestureEvents events that define a gesture, relative to {@code startPointerCoord}
	 * @return array of {@link MotionEvent} that define the gesture
	 * 
	 */
	public static MotionEvent[] createGesture(MotionEvent.PointerCoords startPointerCoord, int totalTimeMillis,  List<TTMotionEventGestureRecorder.MultiTouchSnapshot> gestureEvents){
		// Recorded gesture events hold offsets relative to the previous event. They are
		// accumulated here into absolute coordinates and uptime-based times.
		List<MotionEvent> events = new ArrayList<MotionEvent>();
		//Create a list of MotionEvents from the events provided
		//first have to setup the "start" of the gesture, 
		//everything has to be in terms of the start location
		long downTime = SystemClock.uptimeMillis();
		
		// DOWN
		PointerCoords coords = new PointerCoords();
		coords.pressure = 1;
		coords.size = 1;
		coords.x = startPointerCoord.x;
		coords.y = startPointerCoord.y;
		MotionEvent me = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN,
				1, new int[] {0}, new PointerCoords[] { coords }, 0, 1, 1, 2, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
		events.add(me);	
		
		
		// This seeds "previous" with one pointer at the start coordinates, so the offsets of the
		// first recorded event are added to startPointerCoord.
		TTMotionEventGestureRecorder.MultiTouchSnapshot  prevMeGestureEvent = new TTMotionEventGestureRecorder.MultiTouchSnapshot(
				new ArrayList<TTMotionEventGestureRecorder.PointerData>(){
					{
						add(new TTMotionEventGestureRecorder.PointerData(0, 0, startPointerCoord.x, startPointerCoord.y));
					}
				}
				, 0, 0, totalTimeMillis);

		for (TTMotionEventGestureRecorder.MultiTouchSnapshot gesturEvent : gestureEvents){
			long gestureDownTime, gestureEventTime;
			// When this event has fewer pointers than the previous one, a finger was lifted. The
			// previous event's last pointer is marked with index -1, and every pointer after it is
			// renumbered down by one. The pointer-up case below looks pointers up by that stored
			// index, not by list position.
			if (gesturEvent.getPointerCount() < prevMeGestureEvent.getPointerCount()){
				//we lifted a finger and need to let the gesture know
				int indexToDecrement = prevMeGestureEvent.getLastPointer().getPointerId();
				prevMeGestureEvent.getLastPointer().setPointerId(-1);
				indexToDecrement++;
				while (indexToDecrement < prevMeGestureEvent.getPointerCount()) {
					TTMotionEventGestureRecorder.PointerData fpf = prevMeGestureEvent
							.getPointer(indexToDecrement);
					fpf.setPointerId(fpf.getPointerId() - 1);
						indexToDecrement++;
				}
			}
			switch (gesturEvent.getAction()){
				case TTMotionEventGestureRecorder.MultiTouchSnapshot.TOUCH_DOWN: // pointer down
					boolean addDown = false;
					List<MotionEvent.PointerCoords> dPf = new ArrayList<MotionEvent.PointerCoords>();
					// Every pointer except the last is positioned here. The last pointer is the
					// one going down and is added after the loop.
					for (int i = 0; i < gesturEvent.getPointerCount()-1; i++){
						PointerCoords dPc = new PointerCoords();
						dPc.pressure = 1;
						dPc.size = 1;
						dPc.x = prevMeGestureEvent.getPointer(i).rawX + gesturEvent.getPointer(i).rawX;
						dPc.y = prevMeGestureEvent.getPointer(i).rawY + gesturEvent.getPointer(i).rawY;
						
						// This writes the absolute position back into the caller's GestureEvent,
						// so the next event adds its offsets to absolute values. Because the
						// passed-in list is changed, running the same list through this method
						// twice gives different coordinates.
						gesturEvent.getPointer(i).rawX = dPc.x;
						gesturEvent.getPointer(i).rawY = dPc.y;
						
						
						dPf.add(dPc);
						
						// there are no "down" pointers, we know this is a new pointer down
						if (!addDown){
							if (gesturEvent.getPointer(i).getAction() == 1){
								addDown = true;
							}
						}
					}

					if (addDown || gesturEvent.getPointerCount() <= 1){
						dPf.addAll(dPf.size(), new ArrayList<MotionEvent.PointerCoords>());
					}
					
					PointerCoords dPc = new PointerCoords();
					dPc.pressure = 1;
					dPc.size = 1;
					dPc.x = prevMeGestureEvent.getLastPointer().rawX + gesturEvent.getLastPointer().rawX;
					dPc.y = prevMeGestureEvent.getLastPointer().rawY + gesturEvent.getLastPointer().rawY;
					
					gesturEvent.getLastPointer().rawX = dPc.x;
					gesturEvent.getLastPointer().rawY = dPc.y;
					
					
					dPf.add(dPc);
					
					
					// While a touch sequence is open, every event reuses the down time of the
					// latest event. After the last finger lifts, me is null, so a new DOWN starts
					// a fresh down time at the time of its own event.
					gestureDownTime = (me != null ? 
							me.getDownTime() :
							events.get(events.size() - 1).getEventTime() + prevMeGestureEvent.getTimestamp());
							
					// The gap before each event is the previous gesture event's time delta, not
					// this event's own delta.
					gestureEventTime = events.get(events.size() - 1).getEventTime() + prevMeGestureEvent.getTimestamp();
					
					
					// With more than one pointer, the action is POINTER_DOWN for pointer index 1.
					// Otherwise it is a plain DOWN.
					me = MotionEvent.obtain(gestureDownTime, gestureEventTime,
							(gesturEvent.getPointerCount()>1
									? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
									: MotionEvent.ACTION_DOWN),
							gesturEvent.getPointerCount(), gesturEvent.getPointerIds(), dPf.toArray(new MotionEvent.PointerCoords[dPf.size()]), 0, 1, 1,
							2, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
					events.add(me);
					
					break;
				case TTMotionEventGestureRecorder.MultiTouchSnapshot.TOUCH_MOVE: // move
					List<MotionEvent.PointerCoords> cPf = new ArrayList<MotionEvent.PointerCoords>();
					for (int i = 0; i < gesturEvent.getPointerCount(); i++){
						PointerCoords cPc = new PointerCoords();
						cPc.pressure = 1;
						cPc.size = 1;
						cPc.x = prevMeGestureEvent.getPointer(i).rawX + gesturEvent.getPointer(i).rawX;
						cPc.y = prevMeGestureEvent.getPointer(i).rawY + gesturEvent.getPointer(i).rawY;
						
						gesturEvent.getPointer(i).rawX = cPc.x;
						gesturEvent.getPointer(i).rawY = cPc.y;
						
						cPf.add(cPc);
					}
					
					gestureDownTime = me.getDownTime();
					gestureEventTime = events.get(events.size() - 1).getEventTime() + prevMeGestureEvent.getTimestamp();
											
					me = MotionEvent.obtain(gestureDownTime, gestureEventTime, MotionEvent.ACTION_MOVE,
							gesturEvent.getPointerCount(), gesturEvent.getPointerIds(), cPf.toArray(new MotionEvent.PointerCoords[cPf.size()]), 0, 1, 1,
							2, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
					events.add(me);
					break;
				case TTMotionEventGestureRecorder.MultiTouchSnapshot.TOUCH_UP: // pointer up
					List<MotionEvent.PointerCoords> uPf = new ArrayList<MotionEvent.PointerCoords>();
					for (int i = 0; i < gesturEvent.getPointerCount(); i++){
						PointerCoords uPc = new PointerCoords();
						uPc.pressure = 1;
						uPc.size = 1;
						uPc.x = prevMeGestureEvent.findPointerById(i).rawX + gesturEvent.getPointer(i).rawX;
						uPc.y = prevMeGestureEvent.findPointerById(i).rawY + gesturEvent.getPointer(i).rawY;
						
						gesturEvent.getPointer(i).rawX = uPc.x;
						gesturEvent.getPointer(i).rawY = uPc.y;
						
						uPf.add(uPc);
					}
					
					gestureDownTime = me.getDownTime() ;
					gestureEventTime = events.get(events.size() - 1).getEventTime() + prevMeGestureEvent.getTimestamp();
					
					me = MotionEvent.obtain(gestureDownTime, gestureEventTime,
							(gesturEvent.getPointerCount()>1 ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_UP),
							gesturEvent.getPointerCount(), gesturEvent.getPointerIds(), uPf.toArray(new MotionEvent.PointerCoords[uPf.size()]), 0, 1, 1,
							2, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
					events.add(me);
					
					// Setting me to null after the final pointer lifts makes the next DOWN open a
					// new sequence (see gestureDownTime above).
					if (gesturEvent.getPointerCount() == 1) me = null;
					break;
				// Any other action code adds no event, but the event still becomes the "previous"
				// event for offsets and timing.
				default:
					break;
					
			}
			prevMeGestureEvent = gesturEvent;
		}
		
		    
		return events.toArray(new MotionEvent[events.size()]);
	}

	public static MotionEvent[] createPinch(float startXFinger1, float startYFinger1, float startXFinger2, float startYFinger2, float scale, int intermediateSteps, long duration) {
		List<MotionEvent> events = new ArrayList<MotionEvent>();
		
		long downTime = SystemClock.uptimeMillis();
		MotionEvent me;
		
		// The fingers spread symmetrically about their midpoint. For example, fingers at x 100 and
		// 300 with scale 2 give a start distance of 200 and an end distance of 400, so delta is
		// 200 and the fingers end at x 0 and 400. A scale below 1 moves them together, and a scale
		// of 1 leaves them in place.
		float startDistBetweenPoints = startXFinger2 - startXFinger1;
		float endDistBetweenPoints = (startXFinger2 - startXFinger1)*scale;

		float delta = endDistBetweenPoints - startDistBetweenPoints;

		float startDistBetweenPointsY = startYFinger2 - startYFinger1;
		float endDistBetweenPointsY = (startYFinger2 - startYFinger1)*scale;

		float deltaY = endDistBetweenPointsY - startDistBetweenPointsY;

		float finger1EndX = startXFinger1 - delta/2;
		float finger1EndY = startYFinger1 - deltaY/2;
		
		float finger2EndX = startXFinger2 + delta/2;
		float finger2EndY = startYFinger2 + deltaY/2;
		
		
		// DOWN
		PointerCoords coords = new PointerCoords();
		coords.pressure = 1;
		coords.size = 1;
		coords.x = startXFinger1;
		coords.y = startYFinger1;
		events.add(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN,
				1, new int[] {0}, new PointerCoords[] { coords }, 0, 1, 1, 4, 0,
				InputDevice.SOURCE_TOUCHSCREEN,0));
		
		
		PointerCoords coords2 = new PointerCoords();
		coords2.pressure = 1;
		coords2.size = 1;
		coords2.x = startXFinger2;
		coords2.y = startYFinger2;
		// The pointer index shift marks the pointer at index 1 as the one going down, while
		// pointer 0 stays held.
		events.add(MotionEvent.obtain(downTime, downTime,
				MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, new int[] {0,1}, new PointerCoords[] { coords, coords2 }, 0, 1, 1, 4, 0,
				InputDevice.SOURCE_TOUCHSCREEN,0));
		
		TTLog.log("Pinching from: (" + startXFinger1 + ", " + startYFinger1 + "), " +
				"(" + startXFinger2 + ", " + startYFinger2 + ") to: (" + finger1EndX + ", "
				+ finger1EndY + "), (" + finger2EndX + ", " + finger2EndY + ")");
		
		// MOVE
		float incrementFinger1X = (finger1EndX - startXFinger1) / intermediateSteps;
		// The same zero-step rule as in createPan applies: with 0 steps, only down, pointer down
		// and the two ups are produced.
		float incrementFinger2X = (finger2EndX - startXFinger2) / intermediateSteps;
		
		float incrementFinger1Y = (finger1EndY - startYFinger1) / intermediateSteps;
		float incrementFinger2Y = (finger2EndY - startYFinger2) / intermediateSteps;
			
	    // Set current coordinates of finger base on incrementation steps
	    for (int i = 1; i <= intermediateSteps; i++) {
	    	
	    	coords = new PointerCoords();
	    	coords.pressure = 1;
	    	coords.size = 1;
	      	coords.x = i * incrementFinger1X + startXFinger1;
	      	coords.y = i * incrementFinger1Y + startYFinger1;
	      	
	      	coords2 = new PointerCoords();
	      	coords2.pressure = 1;
	      	coords2.size = 1;
	      	coords2.x = i * incrementFinger2X + startXFinger2;
	      	coords2.y = i * incrementFinger2Y + startYFinger2;
	      	
	      	events.add(MotionEvent.obtain(downTime, downTime + (i * duration), MotionEvent.ACTION_MOVE,
		    		  2, new int[] {0,1}, new PointerCoords[] { coords , coords2}, 0, 1, 1, 4, 0,
		    	      InputDevice.SOURCE_TOUCHSCREEN,0));
	    }
	    
	    
	    coords = new PointerCoords();
    	coords.pressure = 1;
    	coords.size = 1;
      	coords.x = finger1EndX;
      	coords.y = finger1EndY;
      	
      	coords2 = new PointerCoords();
      	coords2.pressure = 1;
      	coords2.size = 1;
      	coords2.x = finger2EndX;
      	coords2.y = finger2EndY;
      	
		// Both fingers lift with the last move: the first one, then the second, which ends the
		// gesture.
		me = MotionEvent.obtain(downTime, downTime + (intermediateSteps * duration), MotionEvent.ACTION_POINTER_UP,
				 2, new int[] {0,1}, new PointerCoords[] { coords, coords2 }, 0, 1, 1, 4, 0,
				 InputDevice.SOURCE_TOUCHSCREEN,0);
		 
		events.add(me);
		events.add(MotionEvent.obtain(downTime, downTime + (intermediateSteps * duration), MotionEvent.ACTION_UP,
				 1, new int[] {1}, new PointerCoords[] { coords2 }, 0, 1, 1, 4, 0,
				 InputDevice.SOURCE_TOUCHSCREEN,0));
		
		return events.toArray(new MotionEvent[events.size()]);
		
		
	}

	/**
	 * Creates a series of {@code MotionEvent} instances to perform a horizontal Swipe.
	 * 
	 * @param startX starting x
	 * @param startY y coordinate of the whole swipe
	 * @param endX ending x
	 * @param endY not used
	 * @param intermediateSteps not used
	 * @param duration time between the down and the move event in milliseconds
	 * @return array of MotionEvents
	 */
	public static MotionEvent[] createSwipe(float startX, float startY, float endX, float endY, int intermediateSteps, long duration)
	{
		List<MotionEvent> events = new ArrayList<MotionEvent>();

		long downTime = SystemClock.uptimeMillis();
		long eventTime = downTime;
		
		MotionEvent me;
		
		PointerCoords coords = new PointerCoords();
		coords.pressure = 1;
		coords.size = 1;
		coords.x = startX;
		coords.y = startY;
		
		// DOWN
		me = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN,
				1, new int[] {0}, new PointerCoords[] { coords }, 0, 1, 1, 4, 0,
				InputDevice.SOURCE_TOUCHSCREEN,0);
					
		events.add(me);
		
		// MOVE
		eventTime = eventTime + duration;
		coords = new PointerCoords();
		coords.pressure = 1;
		coords.size = 1;
		// The only move lands halfway along x and keeps y fixed. For example, startX 100 and endX
		// 500 put the move at 300.
		coords.x = (startX + endX) / 2;
		coords.y = startY;
		
		me = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE,
				1, new int[] {0}, new PointerCoords[] { coords }, 0, 1, 1, 4, 0,
				InputDevice.SOURCE_TOUCHSCREEN,0);
					
		events.add(me);
		
		// UP
		eventTime = eventTime + duration;
		coords = new PointerCoords();
		coords.pressure = 1;
		coords.size = 1;
		coords.x = endX;
		coords.y = startY;
		
		me = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP,
				1, new int[] {0}, new PointerCoords[] { coords }, 0, 1, 1, 4, 0,
				InputDevice.SOURCE_TOUCHSCREEN,0);
					
		events.add(me);
		
		return events.toArray(new MotionEvent[events.size()]);
		
	}
	
	/**
	 * Holds one finger at startPt, puts a second finger down at endPt, then moves the second
	 * finger through the waypoints. With no waypoints, only down, pointer down and up are
	 * produced.
	 */
	public static MotionEvent[] createStrokeThroughPoints(Point startPt, Point endPt, Point... waypoints)
	{
		List<MotionEvent> events = new ArrayList<MotionEvent>();

		long downTime = SystemClock.uptimeMillis();
		long eventTime = downTime;
		// Each event is 50 ms after the previous one. For example, two waypoints give times +0,
		// +50, +100, +150 and +200.
		long duration = 50;
		
		MotionEvent me;
		
		PointerCoords coords = new PointerCoords();
		coords.pressure = 1;
		coords.size = 1;
		coords.x = startPt.x;
		coords.y = startPt.y;
		
		// DOWN
		me = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN,
				1, new int[] {0}, new PointerCoords[] { coords }, 0, 1, 1,
				4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
					
		events.add(me);
		
		// POINTER DOWN 
		eventTime = eventTime + duration;
		PointerCoords coords2 = new PointerCoords();
		coords2.pressure = 1;
		coords2.size = 1;
		coords2.x = endPt.x;
		coords2.y = endPt.y;
		
		me = MotionEvent.obtain(downTime, eventTime, 
				MotionEvent.ACTION_POINTER_DOWN|(1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, new int[] {0, 1}, 
				new PointerCoords[] { coords, coords2 }, 
				0, 1, 1,
				4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		events.add(me);
		
		// MOVES
		for (Point waypoint : waypoints) {
			eventTime = eventTime + duration;
			
			// Only pointer 1 follows the waypoints. Pointer 0 stays held at startPt throughout.
			coords2.x = waypoint.x;
			coords2.y = waypoint.y;
			
			// move pointer 1
			me = MotionEvent.obtain(downTime, eventTime, 
					MotionEvent.ACTION_MOVE,
					2, new int[] {0, 1}, 
					new PointerCoords[] { coords, coords2 }, 
					0, 1, 1,
					4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			events.add(me);
		}
		
		// UP
		eventTime = eventTime + duration;
		me = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP,
				2, new int[] {0, 1}, new PointerCoords[] { coords, coords2 }, 0, 1, 1,
				4, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
					
		events.add(me);
		
		return events.toArray(new MotionEvent[events.size()]);
	}

	// Helpers for reading few core JSON datatypes and validating syntax.
	private static void expectArrayStart(JsonParser parser) throws IOException {
		// The helpers throw the driver exception directly, so these errors skip the IOException
		// catch in the callers.
		if (parser.nextToken() != JsonToken.START_ARRAY) {
			throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
		}
	}

	private static void expectArrayEnd(JsonParser parser) throws IOException {
		if (parser.nextToken() != JsonToken.END_ARRAY) {
			throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
		}
	}

	/**
	 * Only integer tokens are accepted, so a float literal in an int slot is rejected.
	 */
	private static int readInt(JsonParser parser) throws IOException {
		if (parser.nextToken() == JsonToken.VALUE_NUMBER_INT) {
			return parser.getIntValue();
		} else {
			throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
		}
	}

	private static long readLong(JsonParser parser) throws IOException {
		if (parser.nextToken() == JsonToken.VALUE_NUMBER_INT) {
			return parser.getLongValue();
		} else {
			throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
		}
	}

	/**
	 * Only float tokens are accepted, so an integer literal such as 3 in a float slot is rejected.
	 */
	private static float readFloat(JsonParser parser) throws IOException {
		if (parser.nextToken() == JsonToken.VALUE_NUMBER_FLOAT) {
			return parser.getFloatValue();
		} else {
			throw new TouchTestDriverException("TouchTestDriverException.InvalidMotionEventJSON");
		}
	}
}
