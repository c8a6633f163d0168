package com.dalnonex.android.touchtest;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Lookup Android resource IDs based on a human-readable name.
 * 
 */
public final class TTR {
	private static boolean initialized = false;

	/**
	 * Each resource type has a two-way map: name by ID and ID by name. If two fields share a
	 * value, the later field wins in the name map.
	 */
	private static final Map<Integer, String> idNames = new HashMap<Integer, String>();
	private static final Map<Integer, String> layoutNames = new HashMap<Integer, String>();
	private static final Map<Integer, String> stringNames = new HashMap<Integer, String>();

	private static final Map<String, Integer> idValues = new HashMap<String, Integer>();
	private static final Map<String, Integer> layoutValues = new HashMap<String, Integer>();
	private static final Map<String, Integer> stringValues = new HashMap<String, Integer>();

	/**
	 * Initialize the TTR class. Should only be called once.
	 * 
	 * @param activity
	 *            The current {@link Activity}.
	 */
	public static void init(Activity activity) {
		// Later calls do nothing, even with another Activity. The flag is set even when R could
		// not be loaded, in which case every map stays empty.
		if (!initialized) {
			loadResourceClasses(activity);
			initialized = true;
		}
	}

	/**
	 * Get inner class of R, named by innerClassName param. For example, innerClassName = "id" returns R.id.class
	 * 
	 * @param activity
	 *            The current {@link Activity}.
	 * @param innerClassName
	 *            The name of the inner class to get from R.
	 * @return The class object corresponding to innerClassName
	 */
	public static Class<?> getRInnerClass(Activity activity, String innerClassName) throws ClassNotFoundException {
		String resPackage = activity.getPackageName();
		// Uses the nested-class binary name, e.g. package "com.example.app" and "id" give
		// "com.example.app.R$id".
		return Class.forName(resPackage + ".R$" + innerClassName);
	}

	/**
	 * Load in data from resource classes into Map objects
	 * 
	 * @param activity
	 *            The current {@link Activity}.
	 */
	private static final void loadResourceClasses(Activity activity) {
		Class[] resourceClasses;
		try {
			String resPackage = activity.getPackageName();
			String mainResClassName = resPackage + ".R";
			// R is taken from the package reported by getPackageName(). If it cannot be loaded,
			// the stack trace is printed and all maps stay empty.
			Class mainResClass = Class.forName(mainResClassName);
			resourceClasses = mainResClass.getDeclaredClasses();
			String className;
			// Only the id, layout and string nested classes are read. Other resource types are
			// ignored.
			for (int i = 0; i < resourceClasses.length; i++) {
				className = resourceClasses[i].getName();
				if (className.equals(mainResClassName + "$id")) {
					loadFields(resourceClasses[i], idNames, idValues, "id");
				}
				if (className.equals(mainResClassName + "$layout")) {
					loadFields(resourceClasses[i], layoutNames, layoutValues, "layout");
				}
				if (className.equals(mainResClassName + "$string")) {
					loadFields(resourceClasses[i], stringNames, stringValues, "string");
				}
			}
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static final void loadFields(Class res, Map<Integer, String> names, Map<String, Integer> values, String type) {
		Field[] fields = res.getDeclaredFields();
		String fieldName;
		for (int j = 0; j < fields.length; j++) {
			try {
				fieldName = fields[j].getName();
				// The fields are static, so the object argument is ignored. A field that is not an
				// int throws IllegalArgumentException and is skipped.
				Integer fieldValue = fields[j].getInt(fields[j]);
				names.put(fieldValue, fieldName);
				values.put(fieldName, fieldValue);
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get the string name for a given resource ID
	 * 
	 * @param attribute
	 *            The type of resource, which should be one of ["id", "layout", "string"].
	 * @param resID
	 *            The integer resource ID.
	 * @return A human-readable string version of the resource.
	 */
	public final static String getString(String attribute, Integer resID) {
		// Returns null for an ID absent from the chosen map. Returns "" for an attribute other
		// than the three types.
		if (!initialized) {
			throw new RuntimeException("TTR.init must be called once before TTR.getString");
		}
		String nameStr = "";
		if ("id".equals(attribute)) {
			nameStr = idNames.get(resID);
		}
		else if ("layout".equals(attribute)) {
			nameStr = layoutNames.get(resID);
		}
		else if ("string".equals(attribute)) {
			nameStr = stringNames.get(resID);
		}
		return nameStr;
	}

	/**
	 * Get the ID of a resource given a string name
	 * 
	 * @param res
	 *            The resource name.
	 * @return The Android resource ID, or 0 if the ID is not found.
	 */
	public static final int getInt(String res) {
		// An id name takes precedence over a string of the same name. Layouts are never searched.
		Integer id = idValues.get(res);
		if (id != null) {
			return id.intValue();
		}
		Integer stringId = stringValues.get(res);
		return (stringId != null) ? stringId.intValue() : 0;
	}
}
