package com.dalnonex.core;

/**
 * A version number, "major.minor.patchLevel[-suffix]", as VersionLoader reads it.
 */
public class VersionInfo
{
	private static final VersionInfo UNKNOWN_VERSION = new VersionInfo(0, 0, 0, null);

	private final int major;
	private final int minor;
	private final int patchLevel;
	private final String suffix;

	public VersionInfo(int major, int minor, int patchLevel, String suffix)
	{
		this.major = major;
		this.minor = minor;
		this.patchLevel = patchLevel;
		this.suffix = suffix;
	}

	/**
	 * The version given when none can be read: 0.0.0.
	 */
	public static VersionInfo defaultVersion()
	{
		return UNKNOWN_VERSION;
	}

	@Override
	public String toString()
	{
		String version = major + "." + minor + "." + patchLevel;
		return (suffix == null) ? version : version + "-" + suffix;
	}
}
