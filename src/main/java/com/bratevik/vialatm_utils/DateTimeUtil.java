/*
 * Turns millisecond timestamps into display strings in the device's default time zone and locale,
 * and turns a count of seconds into an h:mm:ss duration. Each formatting method builds a fresh
 * SimpleDateFormat and hands it to getDateByFormat, so no formatter is shared between calls.
 */
package com.bratevik.vialatm_utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateTimeUtil
{
	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public final static long MS_FACTOR  = 1000L;
	/**
	 * One minute in milliseconds: 60 × 1000 = 60000.
	 */
	public final static long MIN_IN_MS  = 60 * MS_FACTOR;

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final String getDateByFormat(long p_tstamp, SimpleDateFormat p_dateformat)
	{
		return p_dateformat.format(new Date(p_tstamp));
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public static final String getFormatedDateTimeZone(long p_tstamp)
	{
		// Pattern "Z" renders the zone offset in force at this timestamp as a sign plus four
		// digits, such as "+0530", so daylight saving at that moment is included.
		SimpleDateFormat dformat = new SimpleDateFormat("Z", Locale.getDefault());
		String x_tz = getDateByFormat(p_tstamp, dformat);
		dformat  = new SimpleDateFormat("MMM,dd yyyy HH:mm:ss", Locale.getDefault());
		// Characters 0 to 2 are the sign and hours and the rest are the minutes, so "+0530"
		// becomes "GMT+05:30".
		return (getDateByFormat(p_tstamp, dformat) + " GMT" + x_tz.substring(0,3) + ":" + x_tz.substring(3));
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public static final String getFormatedDateTime(long p_tstamp)
	{
		SimpleDateFormat dformat = new SimpleDateFormat("MMM,dd yyyy HH:mm:ss", Locale.getDefault());
		return (getDateByFormat(p_tstamp, dformat));
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public static final String getPackedFormatedDateTime(long p_tstamp)
	{
		SimpleDateFormat dformat = new SimpleDateFormat("MMM,dd HH:mm", Locale.getDefault());
		return (getDateByFormat(p_tstamp, dformat));
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	public static final String getDateTime(long p_tstamp)
	{
		SimpleDateFormat dformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
		return (getDateByFormat(p_tstamp, dformat));
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////		
	public static final String getFormatedDuration(long p_tm)
	{
		// p_tm is in seconds: 3725 gives 3725 % 60 = 5 seconds, (3725 / 60) % 60 = 2 minutes and
		// 3725 / 3600 = 1 hour.
		long x_secs  =  p_tm % 60;
		long x_mins  = (p_tm / 60) % 60;
		long x_hours =  p_tm / 3600;

		// Minutes and seconds are zero-padded to two digits but hours are not, so 3725 prints
		// "1:02:05" and 90000 prints "25:00:00".
		return(""+x_hours+":"+(x_mins > 9? ""+x_mins : "0"+x_mins)+":"+(x_secs > 9? ""+x_secs : "0"+x_secs));			
	}	  	
}
