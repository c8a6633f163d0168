package com.dalnonex.core.parsing;

/**
 * Number parsing for the text utilities.
 */
public final class NumberParser
{
	private NumberParser() { }

	public static double parseDouble(String numStr) throws NumberFormatException
	{
		return Double.parseDouble(numStr);
	}
}
