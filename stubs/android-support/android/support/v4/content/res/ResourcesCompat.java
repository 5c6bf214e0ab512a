// Stand-in for the Android Support Library class android.support.v4.content.res.ResourcesCompat
// (support-v4), which can't be had here; it hands the work on to android.content.res.Resources.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourcesCompat {

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        return res.getDrawable(id, theme);
    }
}
