package com.bratevik.vialatm_utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;

public final class Hardware {

    private static final String IMEI_PREFIX = "V";
    private static final String IMEI_UNKNOWN = "V000000000000000";
    private static final int PASSWORD_LENGTH = 6;

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final static String getIMEI(Context context) {
        // "V" and the telephony device id; without one (no telephony, no permission) "V" and
        // ANDROID_ID; with neither the all-zero id.
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                id = tm.getDeviceId();
            }
        } catch (Exception e) {
        }
        // ANDROID_ID is asked for only when the telephony id is null or empty.
        if (id == null || id.equals("")) {
            try {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
        }
        // The result always starts with "V"; an empty ANDROID_ID counts as none.
        return (id == null || id.equals("") ? IMEI_UNKNOWN : IMEI_PREFIX + id);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final static String getPasswordFromIMEI(String imei) {
        // A short password that depends on the IMEI alone: the first bytes of its SHA-256,
        // written as PASSWORD_LENGTH hexadecimal characters.
        StringBuilder sb = new StringBuilder();
        try {
            // A null imei throws inside the try, and the empty string is returned.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(imei.getBytes("UTF-8"));
            // Each byte gives two hex characters, so a PASSWORD_LENGTH of 6 takes the first three
            // bytes: 0x0a, 0xff, 0x10 give "0aff10". An odd length would end one character longer.
            for (int k = 0; sb.length() < PASSWORD_LENGTH; k++) {
                sb.append(String.format("%02x", digest[k] & 0xff));
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final static Intent getBatteryIntent(Context context) {
        // ACTION_BATTERY_CHANGED is sticky: registering without a receiver returns its last value.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final static int getBatteryLevel(Context context) {
        int level = -1;
        try {
            Intent battery = getBatteryIntent(context);
            if (battery != null) {
                int raw = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // A missing level, or a scale of 0 or less, leaves -1 and avoids dividing by zero.
                if (raw >= 0 && scale > 0) {
                    // Rounded down to a percentage: 45 of 50 gives 90, 199 of 200 gives 99.
                    level = (raw * 100) / scale;
                }
            }
        } catch (Exception e) {
        }
        return level;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final static boolean isExtPowerPlugged(Context context) {
        try {
            Intent battery = getBatteryIntent(context);
            // EXTRA_PLUGGED is 0 on battery; any other value (AC, USB, wireless) counts as
            // plugged.
            return (battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
        } catch (Exception e) {
            return false;
        }
    }
}
