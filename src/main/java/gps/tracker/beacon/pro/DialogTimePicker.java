/*
 * Shows a time picker preset to a given Calendar, or to now when none is passed, and passes the
 * chosen time to a handler. open stores the calendar and handler in static fields before showing a
 * new fragment; onCreateDialog and onTimeSet read them back, so only the latest open counts.
 */
package gps.tracker.beacon.pro;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public final class DialogTimePicker extends DialogFragment implements
		TimePickerDialog.OnTimeSetListener {

	private static DialogDateTimeSetInterface set_handler = null;
	private static Calendar calendar = null;

	public final static void open(AppCompatActivity activity,Calendar p_calendar, DialogDateTimeSetInterface p_set_handler) {
		if (p_calendar == null) {
			calendar = Calendar.getInstance();
		} else {
			calendar = p_calendar;
		}
		set_handler = p_set_handler;		
		DialogFragment newFragment = new DialogTimePicker();
		newFragment.show(activity.getSupportFragmentManager(), "timePicker");
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// HOUR_OF_DAY runs from 0 to 23; the dialog shows 12 or 24 hour format per the device
		// setting, but onTimeSet still reports 0 to 23.
		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);

		return (new TimePickerDialog(getActivity(), this, hour, minute,
				DateFormat.is24HourFormat(getActivity())));
	}

	@Override
	public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Without a handler the chosen time is dropped.
		if (set_handler!=null){
			set_handler.setTimeValue(hourOfDay, minute);
		}
	}

}
