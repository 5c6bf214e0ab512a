/*
 * Runs GPS tracking as a foreground service with an ongoing notification that opens MainActivity.
 * Each start command shows the notification and starts the shared SupervisorGPS. Destroying the
 * service removes the notification and stops the supervisor. Low memory is recorded as a
 * LOW_MEMORY event with the current location.
 */
package gps.tracker.beacon.pro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class ServiceTracker extends Service {

    private NotificationManager mNM = null;
    private static final int NOTIFICATION = 12101955;

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        SupervisorGPS.getInstance(this.getBaseContext()).createEventWithLocation(this.getBaseContext(), "LOW_MEMORY", false);
    }

    @Override
    public final void onDestroy() {
        mNM.cancel(NOTIFICATION);
        stopForeground(true);
        SupervisorGPS.getInstance(this.getBaseContext()).stop(true);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Foreground status is set before tracking starts, which makes the system less likely to
        // kill the service while it tracks.
        startForeground(NOTIFICATION, showNotification());
        SupervisorGPS.getInstance(this.getBaseContext()).start(true);
        return START_STICKY; //Important. Recreate if destroyed by system
    }
    
    private Notification showNotification() {
        CharSequence text = getBaseContext().getString(R.string.app_name);
        // Request code 0 and flags 0; tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),0);
        Notification.Builder builder = new Notification.Builder(this);
        Notification notification = builder.setSmallIcon(R.mipmap.ic_notif_tracker).setTicker(text).setContentTitle(text).setContentText(getBaseContext().getString(R.string.tracking_started)).setContentIntent(contentIntent).build();
        // Assigning the flags replaces any flags the builder set and leaves only the ongoing flag,
        // so the user cannot swipe the notification away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        mNM.notify(NOTIFICATION, notification);
        return notification;
    }
}
