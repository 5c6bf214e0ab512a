/*
 * Small numeric helpers: decimal rounding, formatting a whole number divided by 1000, and int
 * parsing with a fallback.
 */
package com.bratevik.vialatm_utils;

import java.text.DecimalFormat;

public class NumberUtil
{
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static double roundDouble(double x, int y) 
	{
		long xpower = 1;
		// xpower is 10^y, so roundDouble(3.14159, 2) rounds 314.159 to 314 and returns 3.14; a y
		// of 0 or less rounds to a whole number.
		for(int k = 0; k < y; k++) xpower *= 10;
		long dpower = Math.round(xpower*x);
		return ((double)dpower/(double)xpower);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static String formatDistance(long value)
	{
		DecimalFormat myFormatter = new DecimalFormat("###0.000");
		// 12345 prints as "12.345" and 5 as "0.005"; the decimal separator follows the default
		// locale.
		return myFormatter.format((double)value/(double)1000);
	}	

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static int parseInt(String text, int fallback)
	{
		// Text that holds no int, such as an emptied number setting, gives the fallback.
		try {
			// Integer.parseInt throws NumberFormatException for null as well, so null also gives
			// the fallback.
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
