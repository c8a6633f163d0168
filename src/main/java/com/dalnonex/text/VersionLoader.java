package com.dalnonex.text;

import com.dalnonex.core.VersionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * Utility class used to obtain version information for a class.
 * The information is read from the first line of the resource
 * "VERSION.txt" found next to the given <code>Class</code>, in the
 * format "major.minor[.patchlevel[-suffix]]".
 */
public class VersionLoader
{
	/**
	 * Resolved relative to the given class's package by Class.getResourceAsStream.
	 */
	public static final String VERSION_RESOURCE = "VERSION.txt";

	/**
	 * Delimiters between the parts of a version string.
	 */
	private final static Pattern SEPARATOR_PATTERN = Pattern.compile("[-_./;:]");

	/**
	 * Never returns null: a missing resource, a read failure or an unparsable first line falls
	 * back to VersionInfo.defaultVersion().
	 */
	public static VersionInfo loadVersion(Class<?> cls)
	{
		VersionInfo vers = null;
		try {
			InputStream in = cls.getResourceAsStream(VERSION_RESOURCE);
			if (in != null) {
				try {

					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					vers = parseVersion(reader.readLine());
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						// A close failure escapes unchecked, while read failures are ignored
						// below.
						throw new RuntimeException(e);
					}
				}
			}
		} catch (IOException e) { }

		if (vers != null) {
			return vers;
		}
		return VersionInfo.defaultVersion();
	}

	public static VersionInfo parseVersion(String vstr)
	{
		if (vstr != null) {
			vstr = vstr.trim();
			if (vstr.length() != 0) {
				// Example: "2.1.3-beta" gives 2, 1, 3 and suffix "beta"; only the fourth part
				// becomes the suffix, later parts are dropped.
				String[] parts = SEPARATOR_PATTERN.split(vstr);
				// At least major and minor are required
				if (parts.length >= 2) {
					int major = parseLeadingInt(parts[0]);
					int minor = parseLeadingInt(parts[1]);
					int patchLevel = (parts.length > 2) ? parseLeadingInt(parts[2]) : 0;
					String suffix = (parts.length > 3) ? parts[3] : null;
					return new VersionInfo(major, minor, patchLevel, suffix);
				}
			}
		}

		return null;
	}

	/**
	 * Reads digits up to the first non-digit: "3rc1" gives 3, and a string with no leading digit
	 * gives 0.
	 */
	protected static int parseLeadingInt(String str)
	{
		int value = 0;
		final int len = str.length();

		for (int i = 0; i < len; ++i) {
			final int ch = str.charAt(i);
			if (ch > '9' || ch < '0') { // stop at first non-digit
				break;
			}
			value = (value * 10) + (ch - '0');
		}
		return value;
	}
}
