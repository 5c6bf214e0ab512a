/*
 * Decides when to offer the app-rating dialog and saves the user's answer in the default shared
 * preferences. The first check() only records the current time. Later checks show the dialog once
 * at least three whole days have passed, unless rating has been switched off. Rating and declining
 * both switch it off for good, and the neutral button restarts the three-day wait.
 */
package gps.tracker.beacon.pro;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public final class RateMe {
    private static RateMe instance = null;
    private static final long DAY_IN_MILLIS = 24*3600000;
    private AppCompatActivity activity = null;

    public static final RateMe getInstance() {
        if (instance == null) instance = new RateMe();
        return instance;
    }

    /**
     * Uses the activity saved by the last check() or manualRateDialog(), so one of them must run
     * before a button is pressed.
     */
    private DialogInterface.OnClickListener vote_handler = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
            if (id == DialogInterface.BUTTON_POSITIVE)  {
                try {
                    // The prompt is switched off before the store page is opened, so a failed
                    // launch still stops further prompts.
                    prefs.edit().putBoolean("PRM_VoteAvailable", false).commit();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=gps.tracker.beacon.pro")));
                }
                catch (Exception e) {
                }
            }
            else if (id == DialogInterface.BUTTON_NEUTRAL) prefs.edit().putLong("PRM_VoteLaunched", System.currentTimeMillis()).commit();
            else if (id == DialogInterface.BUTTON_NEGATIVE) prefs.edit().putBoolean("PRM_VoteAvailable", false).commit();
        }
    };

    public final void check(AppCompatActivity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
        if (!prefs.getBoolean("PRM_VoteAvailable", true)) return;
        long launch_start_date = prefs.getLong("PRM_VoteLaunched", 0);
        if (launch_start_date==0) prefs.edit().putLong("PRM_VoteLaunched", System.currentTimeMillis()).commit();
        else if (((System.currentTimeMillis() - launch_start_date) / DAY_IN_MILLIS) >= 3) {
            this.activity = activity;
            DialogGeneral.rate(activity, this.vote_handler);
        }
    }

    public final void manualRateDialog(AppCompatActivity activity) {
        this.activity = activity;
        DialogGeneral.rate(activity, this.vote_handler);
    }
}
