/*
 * Callback receiving the values chosen in the date and time picker dialogs.
 */
package gps.tracker.beacon.pro;

public interface DialogDateTimeSetInterface {	
	public void setTimeValue(int hour,int minute);
	public void setDateValue(int year,int month,int day);	
}
