/*
 * Shortens long strings for display, marking the cut with "...".
 */
package com.bratevik.vialatm_utils;

public final class StringFormat 
{
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static String truncateIfExceedLen(String orig, int maxlen)             
	{
		// ("abcdefgh", 6) gives "abc..."; null, or a maxlen of 3 or less, returns orig unchanged.
		if(orig != null && orig.length() > maxlen && maxlen > 3) return (orig.substring(0,(maxlen-3)) + "...");
		else return orig;
	}  

}
