/*
 * App widget provider that shows a start/stop button with the current tracking time and distance,
 * and toggles tracking from the home screen. onReceive turns the intent action into an id via
 * MainUtil.getActionIdent. A tracking-state broadcast redraws every placed instance through
 * onUpdate, and the widget's own switcher broadcast toggles tracking after the battery and
 * provider checks. Any unmapped action goes to AppWidgetProvider, so standard widget broadcasts
 * still reach onUpdate.
 */
package gps.tracker.beacon.pro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bratevik.vialatm_utils.DateTimeUtil;
import com.bratevik.vialatm_utils.NumberUtil;

/**
 * Implementation of App Widget functionality.
 */

public final class MainWidget extends AppWidgetProvider {

	/**
	 * Reads the tracking mode and the SupervisorGPS values at call time, so the widget changes
	 * only when onUpdate runs again; while not tracking it shows fixed zero values.
	 */
	public final void updateLayoutInfo(Context context, RemoteViews remoteViews) {
		if (Settings.isTrackMode(context)) {
			remoteViews.setImageViewResource(R.id.button_startstop, R.mipmap.ic_stop);
		} else {
			remoteViews.setImageViewResource(R.id.button_startstop, R.mipmap.ic_start);
		}
		String str_time = context.getString(R.string.timer) + ": ";
		String str_distance = context.getString(R.string.dist) + ": ";
		if (Settings.isTrackMode(context)) {
			str_time += DateTimeUtil.getFormatedDuration(SupervisorGPS.getInstance(context).getTrackingDuration());
			str_distance += NumberUtil.formatDistance(SupervisorGPS.getInstance(context).TRACKING_MILEAGE);
		} else {
			str_time += "0:00:00";
			str_distance += "0,000";
		}
		String message = str_time + "\n" + str_distance;
		remoteViews.setTextViewText(R.id.update, message);
	}

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        updateLayoutInfo(context, remoteViews);
        Intent active = new Intent(context, MainWidget.class);
        active.setAction(MainUtil.ACTION_WIDGET_TRACK_GPS_STATE_SWITCHER);
        // The button click is broadcast back to this provider, where onReceive maps the action to
        // ID_WIDGET_TRACK_GPS_STATE_SWITCHER.
        PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, active, 0);
        remoteViews.setOnClickPendingIntent(R.id.button_startstop, actionPendingIntent);
        Intent active1 = new Intent(context, MainActivity.class);
        actionPendingIntent = PendingIntent.getActivity(context, 0, active1, 0);
        remoteViews.setOnClickPendingIntent(R.id.button_app, actionPendingIntent);
        // The same views go to every id, so all instances show identical content.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

	@Override
	public final void onReceive(Context context, Intent intent) {
		int actid = MainUtil.getActionIdent(intent.getAction());
		if (actid >= 0) {
			switch (actid) {
				case MainUtil.ID_TRACK_GPS_STATE_CHANGED: {
					//Обновляем значения виджета
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
					ComponentName thisWidget = new ComponentName(context.getApplicationContext(), MainWidget.class);
					int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
					// Redraws only when at least one instance is placed.
					if (appWidgetIds != null && appWidgetIds.length > 0) {
						onUpdate(context, appWidgetManager, appWidgetIds);
					}
					break;
				}
				case MainUtil.ID_WIDGET_TRACK_GPS_STATE_SWITCHER:{
					// true means this click starts tracking; the provider check below runs only
					// then, so stopping works even when no provider is available.
					boolean start_state = !Settings.isTrackMode(context);
					//проверка на разрешение слежения
					if (MainUtil.isTrackingPermitted(context, true)) {
						if (start_state && !SupervisorGPS.getInstance(context).isAnyAvailableProvider(context)) {
							Toast.makeText(context, context.getString(R.string.no_location_providers), Toast.LENGTH_LONG).show();
							break;
						}
						//запуск или остановка слежения
						SupervisorGPS.getInstance(context).setTrackingState(!Settings.isTrackMode(context));
					}
					break;
				}
			} //switch
		} else {
			super.onReceive(context, intent);
		}
	} // onReceive



} // class
