package com.bratevik.vialatm_utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public final class BadgeUtil {

    private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    // /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public final static void setBadgeCounter(Context context, int count) {
        // The launcher of the device shows the number on the app's icon; 0 clears it. Launchers
        // that do not know this broadcast ignore it.
        try {
            // With no launch activity for the package, getLaunchIntentForPackage returns null; the
            // NullPointerException that follows ends in the catch and no broadcast is sent.
            ComponentName launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
            Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            // The launcher matches the badge by package and launch activity class.
            intent.putExtra("badge_count_class_name", launcher.getClassName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }
}
