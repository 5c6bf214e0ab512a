// Stand-in for the Android Support Library class android.support.v7.app.NotificationCompat
// (appcompat-v7), which can't be had here; its Builder is the framework's
// android.app.Notification.Builder, so the framework setters return this same object.
package android.support.v7.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    public static class Builder extends Notification.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
