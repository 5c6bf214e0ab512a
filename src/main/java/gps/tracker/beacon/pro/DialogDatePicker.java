/*
 * Shows a date picker preset to a given Calendar, or to now when none is passed, and passes the
 * chosen date to a handler. open stores the calendar and handler in static fields before showing a
 * new fragment; onCreateDialog and onDateSet read them back, so only the values from the latest
 * open are used.
 */
package gps.tracker.beacon.pro;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.DatePicker;

import java.util.Calendar;

public final class DialogDatePicker extends DialogFragment implements
		DatePickerDialog.OnDateSetListener {

	private static DialogDateTimeSetInterface set_handler = null;
	private static Calendar calendar = null;

	public final static void open(AppCompatActivity activity,Calendar p_calendar, DialogDateTimeSetInterface p_set_handler) {
		if (p_calendar == null) {
			calendar = Calendar.getInstance();
		} else {
			calendar = p_calendar;
		}
		set_handler = p_set_handler;		
		DialogFragment newFragment = new DialogDatePicker();
		newFragment.show(activity.getSupportFragmentManager(), "datePicker");
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		final int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, and onDateSet passes the
		// month on zero-based too.
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);
		return (new DatePickerDialog(getActivity(), this, year, month, day));
	}

	@Override
	public final void onDateSet(DatePicker view, int year, int month, int day) {
		// Without a handler the chosen date is dropped.
		if (set_handler!=null){
			set_handler.setDateValue(year, month, day);
		}
	}

}
