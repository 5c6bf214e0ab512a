// Stand-in for the Android Support Library class android.support.v4.content.ContextCompat
// (support-v4), which can't be had here; it hands the work on to android.content.Context.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // No null check here; the Support Library throws IllegalArgumentException for a null
        // permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
