// Stand-in for the Android Support Library class android.support.v4.view.GravityCompat
// (support-v4), which can't be had here; its value is the framework's android.view.Gravity.START.
package android.support.v4.view;

import android.view.Gravity;

public class GravityCompat {

    public static final int START = Gravity.START;
}
