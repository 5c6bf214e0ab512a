// Stand-in for the Android Support Library class android.support.v4.app.ActivityCompat
// (support-v4), which can't be had here; it hands the work on to android.app.Activity.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the Support Library, there is no API-level check before this call.
        activity.requestPermissions(permissions, requestCode);
    }
}
