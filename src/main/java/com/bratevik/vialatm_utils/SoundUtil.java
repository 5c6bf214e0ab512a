/*
 * Alerts the user by playing the default notification sound and vibrating, either separately or
 * one after the other.
 */
package com.bratevik.vialatm_utils;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

public final class SoundUtil
{
	public final static void playNotification(Context context)                               
	{
		Ringtone alert_ringtone = null; 

		Uri ringtone_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION); 

		// Either lookup can give null when no default sound is set, and then nothing plays.
		if(ringtone_uri!=null) alert_ringtone = RingtoneManager.getRingtone(context, ringtone_uri); 
		if(alert_ringtone!=null) alert_ringtone.play();

	}  

	public final static void playVibration(Context context, int interval) {

		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// interval is the vibration length in milliseconds.
		vibrator.vibrate(interval);  
	}  

	public final static void playSoundAndVibration(Context context) {

		playNotification(context);
		playVibration(context, 2000);
	}  

}
