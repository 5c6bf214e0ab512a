/*
 * Reacts to system broadcasts and logs each one. After boot it clears track mode and, in beacon
 * mode, re-arms the repeating alarm and optionally shows the beacon notification. On shutdown or
 * quick-boot power-off it stops the tracker service if tracking was on. Other actions are logged
 * only.
 */
package gps.tracker.beacon.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class SysEventReceiver extends BroadcastReceiver {

  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    MainUtil.log(context, "System event [" + action + ']');
    if(action.equals(Intent.ACTION_BOOT_COMPLETED))  {
      // Track mode is cleared on every boot, and only beacon mode is restored, through the alarm.
      Settings.setTrackMode(context, false);
      if(Settings.isBeaconMode(context)) {
        AlarmReceiver.setRepeatedAlarm(context, "REBOOT");
        if(FragmentSettingsAdvanced.isDisplayBeaconIcon(context)) 
          MainUtil.createNotification(context, context.getString(R.string.beacon_enabled), true);
      } 
    
    } else if(action.equals(Intent.ACTION_SHUTDOWN) || action.equals("android.intent.action.QUICKBOOT_POWEROFF")) {
      if(Settings.isTrackMode(context)) {
        Settings.setTrackMode(context, false);
        context.stopService(new Intent(context, ServiceTracker.class));
      }        
    } else if(action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
      //do nothing now
    } else if(action.equals(Intent.ACTION_BATTERY_LOW)) {
    } else if(action.equals(Intent.ACTION_POWER_CONNECTED)) {
    } else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
    }
  }
  
}
