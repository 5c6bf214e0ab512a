/*
 * Lets the user create, move or remove a time-limited observer share for this tracker, and send a
 * link to it. The chosen expiry lives in the static CALENDAR. refreshShare seeds it from the
 * stored observer time, and the date and time pickers adjust it through
 * DialogDateTimeSetInterface. The main button posts an XML observer request with Volley. Its
 * response updates the stored expiry and moves MODE_STATE between CREATE, REMOVE and UPDATE, and
 * setMode redraws the buttons to match. While a request is in flight, PROCESSING blocks all four
 * buttons.
 */
package gps.tracker.beacon.pro;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bratevik.vialatm_utils.DateTimeUtil;
import com.bratevik.vialatm_utils.XMLUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.w3c.dom.Node;

public final class FragmentShare extends Fragment implements DialogDateTimeSetInterface {

    /**
     * Ten minutes in milliseconds. A picked expiry must lie at least this far ahead, and a stored
     * one counts as active only when it is more than this far ahead.
     */
    private static final long  MIN_TIME_SHIFT        = 600000L;
    /**
     * Added to the unit ident to form the link number, so unit 42 becomes 170042.
     */
    private static final int   OBSERVER_IDENT_BASE   = 170000;
    /**
     * Values of MODE_STATE. Each one selects the icon and label in setMode and the action word
     * sent by the main button.
     */
    private static final int   CREATE                = 0;
    private static final int   REMOVE                = 1;
    private static final int   UPDATE                = 2;
    /**
     * Used by refreshShare to place a fresh expiry at the end of today; MAX_MINUTE also fills the
     * seconds field, giving 23:59:59.
     */
    private static final int   MAX_HOUR              = 23;
    private static final int   MAX_MINUTE            = 59;

    private static FragmentShare instance=null;
    private static RequestQueue QUEUE = null;
    /**
     * Static, so the picked expiry survives view recreation. The pickers receive this same object
     * as their starting value.
     */
    private static Calendar CALENDAR = Calendar.getInstance();

    private Button button_date=null;
    private Button button_time=null;
    private Button button_create=null;
    private Button button_send=null;
    /**
     * Set when the main button sends a request and cleared by each response path; while it is set,
     * every button ignores taps.
     */
    private boolean PROCESSING=false;
    /**
     * refreshShare sets the real state from storage before the view is returned.
     */
    private int MODE_STATE=CREATE;
    private TextView txtShareValid=null;

    /**
     * The pickers report back to the object this returns, so the date and time callbacks reach the
     * shared instance.
     */
    public static final FragmentShare getInstance() {
        if(instance == null) {
            instance = new FragmentShare();
        }

        return instance;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_share, container, false);

        txtShareValid = (TextView) rootView.findViewById(R.id.txtShareValid);

        button_create = (Button) rootView.findViewById(R.id.butShareAddDel);
        button_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!PROCESSING) {
                    PROCESSING=true;
                    // The action word follows MODE_STATE. The expiry is sent in whole seconds, so
                    // 5,400,999 ms goes out as 5400.
                    switch (MODE_STATE) {
                        case CREATE : {
                            sendRequest("create",CALENDAR.getTimeInMillis()/1000);
                            break;
                        }
                        case REMOVE : {
                            sendRequest("remove", CALENDAR.getTimeInMillis() / 1000);
                            break;
                        }
                        case UPDATE : {
                            sendRequest("update",CALENDAR.getTimeInMillis()/1000);
                            break;
                        }
                    }
                }
            }
        });

        button_send = (Button) rootView.findViewById(R.id.butSendLink);
        button_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!PROCESSING) {
                    // Only reachable in practice in REMOVE mode, since setMode hides this button
                    // otherwise. The link comes from getURL.
                    final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getURL());
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_send)));
                }
            }
        });

        button_date = (Button) rootView.findViewById(R.id.butSetDate);
        button_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!PROCESSING) {
                    // The picker opens at CALENDAR and returns its choice through setDateValue on
                    // the shared instance.
                    DialogDatePicker.open(MainActivity.getInstance(), CALENDAR, getInstance());
                }
            }
        });

        button_time = (Button) rootView.findViewById(R.id.butSetTime);
        button_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!PROCESSING) {
                    DialogTimePicker.open(MainActivity.getInstance(), CALENDAR, getInstance());
                }
            }
        });

        // Must run after all four buttons and the text view are found, because it writes their
        // text and visibility.
        refreshShare();
        setMode();

        return rootView;
    }

    // Observer
    private void refreshShare() {
        final Context context = getActivity().getApplicationContext();
        // Stored in seconds and scaled to milliseconds. A stored 0 therefore falls into the first
        // branch, the same as an expired share.
        long valid_time = Settings.getObserverDateTime(context)*1000L;
        // If the time is now 14:00 and the stored expiry is 14:05, the share is treated as ended.
        // The calendar then resets to 23:59:59 today and the button offers creation.
        if(valid_time <= (System.currentTimeMillis() + MIN_TIME_SHIFT)) {
            CALENDAR.setTimeInMillis(System.currentTimeMillis());
            CALENDAR.set(Calendar.HOUR_OF_DAY, MAX_HOUR);
            CALENDAR.set(Calendar.MINUTE, MAX_MINUTE);
            CALENDAR.set(Calendar.SECOND, MAX_MINUTE);
            valid_time=CALENDAR.getTimeInMillis();
            MODE_STATE=CREATE;
        }
        else {
            // An active share keeps its expiry in the calendar, and the button offers removal.
            CALENDAR.setTimeInMillis(valid_time);
            MODE_STATE=REMOVE;
        }
        button_date.setText(DateTimeUtil.getDateByFormat(valid_time, new SimpleDateFormat("MMM,dd yyyy", Locale.getDefault())));
        button_time.setText(DateTimeUtil.getDateByFormat(valid_time,new SimpleDateFormat("HH:mm", Locale.getDefault())));
        setMode();
    }

    private void setMode() {
        switch (MODE_STATE) {
            case CREATE : {
                button_create.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_share_add, 0, 0,0);
                button_create.setText(getString(R.string.share_create));
                button_send.setVisibility(View.GONE);
                txtShareValid.setVisibility(View.GONE);
                break;
            }
            case REMOVE : {
                button_create.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_share_del, 0, 0,0);
                button_create.setText(getString(R.string.share_remove));
                button_send.setVisibility(View.VISIBLE);
                txtShareValid.setVisibility(View.VISIBLE);
                break;
            }
            case UPDATE : {
                button_create.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_share_upd, 0, 0,0);
                button_create.setText(getString(R.string.share_update));
                button_send.setVisibility(View.GONE);
                txtShareValid.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    public final void setTimeValue(final int hour, final int minute) {
        // Tests the new time on a copy, so a rejected choice leaves CALENDAR and the button text
        // unchanged.
        final Calendar xcalendar = Calendar.getInstance();
        xcalendar.setTimeInMillis(CALENDAR.getTimeInMillis());
        xcalendar.set(Calendar.HOUR_OF_DAY, hour);
        xcalendar.set(Calendar.MINUTE, minute);
        final long ltime = xcalendar.getTimeInMillis();

        // At 14:00, choosing 14:05 is refused because it is before 14:10, while 14:10 or later is
        // accepted.
        if(ltime < (System.currentTimeMillis() + MIN_TIME_SHIFT)) {
            DialogGeneral.open(MainActivity.getInstance(), getString(R.string.share_invalid_datetime));
        }
        else {
            CALENDAR.set(Calendar.HOUR_OF_DAY, hour);
            CALENDAR.set(Calendar.MINUTE, minute);
            button_time.setText(DateTimeUtil.getDateByFormat(CALENDAR.getTimeInMillis(), new SimpleDateFormat("HH:mm", Locale.getDefault())));
            // Changing an active share's expiry turns the main button into an update. In CREATE or
            // UPDATE the mode stays as it is.
            if(MODE_STATE == REMOVE) {
                MODE_STATE = UPDATE;
                setMode();
            }
        }
    }

    @Override
    public final void setDateValue(final int year, final int month, final int day) {
        final Calendar xcalendar = Calendar.getInstance();
        // Like setTimeValue, the check runs on a copy so a refused date changes nothing.
        xcalendar.setTimeInMillis(CALENDAR.getTimeInMillis());
        xcalendar.set(Calendar.YEAR,year);
        xcalendar.set(Calendar.MONTH, month);
        xcalendar.set(Calendar.DAY_OF_MONTH,day);
        final long ltime = xcalendar.getTimeInMillis();

        if(ltime < (System.currentTimeMillis() + MIN_TIME_SHIFT)) {
            DialogGeneral.open(MainActivity.getInstance(),getString(R.string.share_invalid_datetime));
        }
        else {
            CALENDAR.set(Calendar.YEAR, year);
            CALENDAR.set(Calendar.MONTH, month);
            CALENDAR.set(Calendar.DAY_OF_MONTH, day);
            // Shown as day/month/year here, while refreshShare writes the month-name form.
            button_date.setText(DateTimeUtil.getDateByFormat(CALENDAR.getTimeInMillis(), new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())));
            if(MODE_STATE == REMOVE) {
                MODE_STATE = UPDATE;
                setMode();
            }
        }
    }

    private String getURL() {
        final Context context = getActivity().getBaseContext();
        String lang = getString(R.string.lang);
        // A language resource of "EN" adds no suffix; any other, such as "DE", adds "_de" to the
        // page name.
        if(lang.equalsIgnoreCase("EN")) {
            lang="";
        }
        else {
            lang = "_"+lang.toLowerCase();
        }
        // The l parameter is OBSERVER_IDENT_BASE plus the unit ident, and the p parameter is the
        // stored observer password.
        return "https://www.tracker-service.example/bt"+ lang +".html?l=" + (OBSERVER_IDENT_BASE + Settings.getUnitIdent(context)) + "&p=" + Settings.getObserverPassword(context);
    }

    // Observer node parsing
    public static final boolean parseObserverNode(final Context context,final Node node) {
        // Returns false for a null node or any parsing failure. Long.parseLong runs before either
        // setter, so a non-numeric VALID stores nothing.
        if(node != null) {
            try {
                // VALID is kept in seconds; a missing tag reads as 0, which refreshShare treats as
                // no active share.
                Settings.setObserverDateTime(context, Long.parseLong(XMLUtil.getNodeText(node, "VALID", "0")));
                Settings.setObserverPassword(context, XMLUtil.getNodeText(node, "PASSW", ""));
                return true;
            }
            catch (Exception ep) {
                return false;
            }
        }
        else {
            return false;
        }
    }

    // For request
    private void sendRequest(final String cmd,final long valid) {
        // Volley.newRequestQueue is given this context when the queue is first built.
        final Context context = getActivity().getBaseContext();
        // One request queue serves every call.
        if(QUEUE == null) {
            QUEUE = Volley.newRequestQueue(context);
        }
        // Appends the observer element and the closing req tag to the common request header; valid
        // is in seconds.
        final String xmltext = Settings.getRequestHeader(context) + "<observer><action>" + cmd + "</action><validto>" + valid + "</validto></observer></req>";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Settings.WEB_SERVER_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    final Node node = XMLUtil.getNodeFromString(response);
                    // parseObserverNode stores the server's expiry and password first. The switch
                    // below then overwrites the expiry with the value sent, or with 0 after a
                    // removal.
                    if(parseObserverNode(context, XMLUtil.getNode(node, "//OBSERVER"))) {
                        switch (MODE_STATE) {
                            case CREATE : {
                                Settings.setObserverDateTime(context, valid);
                                MODE_STATE = REMOVE;
                                break;
                            }
                            case REMOVE : {
                                Settings.setObserverDateTime(context, 0);
                                MODE_STATE = CREATE;
                                break;
                            }
                            case UPDATE : {
                                Settings.setObserverDateTime(context, valid);
                                MODE_STATE = REMOVE;
                                break;
                            }
                        }
                    }
                    // Also reached when the OBSERVER node is missing or unreadable. In that case
                    // the mode is unchanged and the buttons are redrawn as before.
                    PROCESSING=false;
                    setMode();
                }
                catch (Exception ep) {
                    // A response that fails to parse frees the buttons with no message and no
                    // redraw.
                    PROCESSING=false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure, after Volley's retries, the user sees a message and the
                // mode stays as it was.
                DialogGeneral.open(MainActivity.getInstance(), context.getString(R.string.internet_problem));
                PROCESSING=false;
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Encodes with Volley's params encoding, UTF-8 unless overridden; an
                    // unsupported encoding gives a null body.
                    return xmltext == null ? null : xmltext.getBytes(getParamsEncoding());
                }
                catch (UnsupportedEncodingException uee) {
                }
                return null;
            }
        };

        // Gönder...
        stringRequest.setShouldCache(false);
        // Caching is turned off so each tap reaches the server. Volley retries up to five times,
        // stretching the timeout by the default backoff multiplier each time.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(SupervisorNetwork.DEFAULT_TIMEOUT_MS, 5, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        QUEUE.add(stringRequest);
    }

}
