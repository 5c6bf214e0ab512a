/*
 * Shows an alert dialog with one of four button sets, an optional message and an optional text
 * field. Every open overload, rate included, goes through the full open, which stores its
 * arguments in static fields and shows a new fragment; onCreateDialog reads those fields to build
 * the dialog. All buttons share one click handler, which tells them apart by the button argument
 * Android passes. getEditedText reads the field of the dialog built last.
 */
package gps.tracker.beacon.pro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class DialogGeneral extends DialogFragment {

    /**
     * Button set codes for open; onCreateDialog adds no buttons for any other value.
     */
    public static final int OK = 0;
    public static final int OK_CANCEL = 1;
    public static final int YES_NO = 2;
    public static final int RATE = 3;

    /**
     * These fields are static, so a second open before the first dialog is built overwrites its
     * settings.
     */
    private static DialogInterface.OnClickListener click_handler = null;
    private static AppCompatActivity activity = null;
    private static DialogFragment newFragment = null;
    private static int button_set = YES_NO;
    private static String message = null;
    private static String edittext = null;
    private static EditText et = null;

    /**
     * p_button_set picks the button set: OK, OK_CANCEL, YES_NO or RATE. A non-null p_edittext adds
     * an input field whose content getEditedText returns.
     */
    public static final void open(int p_button_set, AppCompatActivity p_activity, DialogInterface.OnClickListener p_click_handler, String p_message, String p_edittext) {
        activity = p_activity;
        button_set = p_button_set;
        click_handler = p_click_handler;
        newFragment = new DialogGeneral();
        // Reset so getEditedText returns null for dialogs built without an input field.
        et = null;
        message = p_message;
        edittext = p_edittext;
        newFragment.show(activity.getSupportFragmentManager(), "general_dialog");
    }

    public static final void rate(AppCompatActivity p_activity, DialogInterface.OnClickListener p_click_handler) {
        // Three buttons (vote, later, no) under the welcome text.
        open(RATE, p_activity, p_click_handler, p_activity.getString(R.string.rate_welcome), null);
    }

    public static final void open(AppCompatActivity p_activity, String p_message) {
        // Single OK button with no handler, so the click only dismisses.
        open(OK, p_activity, null, p_message, null);
    }

    public static final void open(AppCompatActivity p_activity, DialogInterface.OnClickListener p_click_handler, String p_message) {
        // Yes and no buttons, both reported to the handler.
        open(YES_NO, p_activity, p_click_handler, p_message, null);
    }

    public static final void open(AppCompatActivity p_activity, DialogInterface.OnClickListener p_click_handler, String p_message, String p_edit_text) {
        // OK and cancel buttons with an input field prefilled with p_edit_text.
        open(OK_CANCEL, p_activity, p_click_handler, p_message, p_edit_text);
    }

    public static final String getEditedText() {
        // The text is trimmed; null when the last dialog had no input field.
        return (et != null) ? et.getText().toString().trim() : null;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated after a rotation is built on the new activity, not the destroyed one.
        activity = (AppCompatActivity) getActivity();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);

        boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        switch (button_set) {
            case OK_CANCEL:
                builder.setPositiveButton(activity.getString(R.string.ok), click_handler)
                        .setNegativeButton(activity.getString(R.string.cancel), click_handler);
                break;
            case RATE:
                // Portrait replaces the builder with the stacked style before any buttons are
                // added, so nothing set earlier is lost.
                if (isPortrait) {
                    builder = new AlertDialog.Builder(activity, R.style.StackedAlertDialogStyle);
                }
                builder.setPositiveButton(activity.getString(R.string.rate_vote), click_handler)
                        .setNeutralButton(activity.getString(R.string.rate_later), click_handler)
                        .setNegativeButton(activity.getString(R.string.rate_no), click_handler);
                break;
            case YES_NO:
                builder.setPositiveButton(activity.getString(R.string.yes), click_handler)
                        .setNegativeButton(activity.getString(R.string.no), click_handler);
                break;
            case OK:
                // A null listener here means click_handler is never called for OK.
                builder.setPositiveButton(activity.getString(R.string.ok), null);
                break;
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (edittext != null) {
            // A new field is built each time, and et always points to the newest one.
            et = new EditText(activity);
            et.setText(edittext);
            builder.setView(et);
        }

        AlertDialog alertDialog = builder.create();

        if (button_set == RATE) {
            if (isPortrait) {
                // The dialog is shown early because getButton returns null before then; the button
                // bar is then set to vertical so the three buttons stack. If any step fails, the
                // exception is swallowed and the layout stays as the style made it.
                alertDialog.show();
                try {
                    Button button = alertDialog
                            .getButton(DialogInterface.BUTTON_POSITIVE);
                    LinearLayout parent = (LinearLayout) button.getParent();
                    parent.setOrientation(LinearLayout.VERTICAL);
                } catch (Exception e) {
                }
            }
        }
        // Create the AlertDialog object and return it
        return alertDialog;
    }
}
