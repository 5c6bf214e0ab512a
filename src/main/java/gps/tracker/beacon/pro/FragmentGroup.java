/*
 * Shows and changes the device's group membership by sending small XML requests to the web server.
 * onCreateView wires three tappable rows and a share button and then sends an "info" request at
 * once. Each dialog listener takes the edited text, truncates it, escapes it, wraps it in an
 * action element and passes it to sendRequestGetInfo, which posts it through a shared Volley
 * queue. processResponse parses each reply and updates the stored values and the labels.
 * PROCESSING is set before a request is queued and cleared on reply or error; while it is set, the
 * rows open no dialogs and the share button is disabled.
 */
package gps.tracker.beacon.pro;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bratevik.vialatm_utils.XMLUtil;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Node;

public final class FragmentGroup extends Fragment {

    /**
     * Created by getInstance on first use and shared afterward.
     */
    private static FragmentGroup instance = null;
    /**
     * A single static Volley queue, created on the first request from the activity's base context
     * and reused by every later request and view.
     */
    private static RequestQueue QUEUE = null;
    public static final FragmentGroup getInstance() {
        if(instance == null) {
            instance = new FragmentGroup();
        }
        return instance;
    }

    @Override
    public final void onCreate(Bundle save) {
        super.onCreate(save);
    }

    private TextView cur_group_name = null;
    private TextView my_group_name = null;
    private TextView my_name_name = null;
    private Button button_send = null;

    /**
     * Last title received from the server; it prefills the name dialog.
     */
    private String TITLE          = "";

    /**
     * Empty when the server reports "*" for the group name, meaning no own group.
     */
    private String MY_GROUP       = "";
    private String MY_IDENT       = "";

    /**
     * Current group and its ident from the latest responses; each keeps its old value when its tag
     * is absent.
     */
    private String CUR_GROUP      = "";
    private String CUR_IDENT      = "";

    /**
     * Starts true so joining is possible before the first reply; afterwards it follows the
     * JOINABLE tag.
     */
    private boolean JOINABLE        = true;

    /**
     * True while a request is in flight; see setProcessing.
     */
    private boolean PROCESSING = false;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_group, container, false);

        my_name_name = (TextView) rootView.findViewById(R.id.my_name_name);
        final RelativeLayout my_name_block = (RelativeLayout) rootView.findViewById(R.id.my_name_block);
        my_name_block.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                // Taps are ignored while a request is pending, so a second request is never
                // started from a dialog until the first ends.
                if(PROCESSING) {
                    return;
                } else {
                    DialogGeneral.open(MainActivity.getInstance(), edit_title, getString(R.string.group_my_name), TITLE);
                }
            }
        });

        my_group_name = (TextView) rootView.findViewById(R.id.my_group_name);
        final RelativeLayout my_group_block = (RelativeLayout) rootView.findViewById(R.id.my_group_block);
        my_group_block.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                if(PROCESSING) {
                    return;
                } else {
                    DialogGeneral.open(MainActivity.getInstance(), edit_group, getString(R.string.group_name_enter_help), MY_GROUP);
                }
            }
        });

        cur_group_name = (TextView) rootView.findViewById(R.id.cur_group_name);
        final RelativeLayout cur_group_block = (RelativeLayout) rootView.findViewById(R.id.cur_group_block);
        cur_group_block.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {
                // The join dialog opens only when no request is pending and the server last
                // allowed joining.
                if(!PROCESSING & JOINABLE) {
                    DialogGeneral.open(MainActivity.getInstance(), join_group, getString(R.string.group_join) + "\n" + getString(R.string.group_join_enter_help), "");
                }
            }
        });

        button_send = (Button) rootView.findViewById(R.id.butSendLink);
        button_send.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {

                // The group line is added only when an own group exists; for example, ident "12"
                // and group "team" add a new line with the label and "12/team".
                String s = MY_GROUP.equals("") ? "" : "\n" + getString(R.string.group_name) + " " + MY_IDENT + "/" + MY_GROUP;
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.group_send_subject));
                i.putExtra(android.content.Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=gps.tracker.beacon.pro" + s);
                startActivity(Intent.createChooser(i, getString(R.string.group_send)));

            }
        });

        // An info request runs on every view creation; its reply fills the three labels.
        sendRequestGetInfo("<action>info</action>");

        return rootView;
    }

    /**
     * Handles the name dialog: null or empty text is ignored, and anything longer than 64
     * characters is cut.
     */
    private DialogInterface.OnClickListener edit_title = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            if(id == DialogInterface.BUTTON_POSITIVE) {
                String et = DialogGeneral.getEditedText();
                if(et == null) {
                    // do nothing
                } else {
                    if(et.equals("")) {
                        // do nothing
                    } else {
                        // For example, a 70-character name is sent as its first 64 characters.
                        if(et.length() > MAX_TEXT_LENGTH) {
                            et = et.substring(0,MAX_TEXT_LENGTH);
                        }
                        // The text passes through XMLUtil.entitify before it is placed between the
                        // TITLE tags.
                        sendRequestGetInfo("<action>settitle</action><TITLE>"+ XMLUtil.entitify(et) + "</TITLE>");
                    }
                }
            }
        }
    };

    /**
     * Handles the own-group dialog; unlike the name dialog it sends empty text too, and the group
     * name travels in a TITLE element under the myname action.
     */
    private DialogInterface.OnClickListener edit_group = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            if(id == DialogInterface.BUTTON_POSITIVE) {
                String et = DialogGeneral.getEditedText();
                if(et == null) {
                    // do nothing
                } else {
                    if(et.length() > MAX_TEXT_LENGTH) {
                        et = et.substring(0,MAX_TEXT_LENGTH);
                    }
                    sendRequestGetInfo("<action>myname</action><TITLE>"+ XMLUtil.entitify(et) + "</TITLE>");
                }
            }
        }
    };

    /**
     * Handles the join dialog; the entered group id is cut to 74 characters and sent under the
     * joingroup action.
     */
    private DialogInterface.OnClickListener join_group = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            if(id == DialogInterface.BUTTON_POSITIVE) {
                String et = DialogGeneral.getEditedText();
                if(et == null) {
                    // do nothing
                } else {
                    if(et.length() > MAX_GROUP_TEXT_LENGTH) {
                        et = et.substring(0,MAX_GROUP_TEXT_LENGTH);
                    }
                    sendRequestGetInfo("<action>joingroup</action><GROUPID>"+ XMLUtil.entitify(et) + "</GROUPID>");
                }
            }
        }
    };


    private static final int MAX_TEXT_LENGTH      = 64;
    private static final int MAX_GROUP_TEXT_LENGTH = 74;

    /**
     * Every tag in the reply is optional, and a missing tag leaves its stored value and label
     * unchanged. Any exception, such as an unparsable reply, is reported through
     * SupervisorNetwork.regError, and values handled before the failure stay updated.
     */
    private void processResponse(String DATA) {
        try{
            Node node = XMLUtil.getNodeFromString(DATA);

            String title = XMLUtil.getNodeText(node, "//TITLE");
            if(title != null) {
                TITLE = title;
                my_name_name.setText(title);
            }

            // "_" is the default for a missing GROUP_NAME, so the own group is touched only when
            // the tag is present; "*" then means no group and clears it.
            String mygroup = XMLUtil.getNodeText(node, "//GROUP_NAME", "_");
            // Taken only when GROUP_NAME is present, so MY_IDENT can become null when IDENT is
            // missing.
            String myident = XMLUtil.getNodeText(node, "//IDENT");
            if(!mygroup.equals("_")) {
                MY_IDENT = myident;
                if(mygroup.equals("*")) {
                    MY_GROUP = "";
                    my_group_name.setText("");
                } else {
                    MY_GROUP = mygroup;
                    my_group_name.setText(MY_IDENT + "/" + MY_GROUP);
                }
            }

            // "*" is the default, so a missing CURRENT_NAME leaves the current-group label as it
            // was.
            String curgroup = XMLUtil.getNodeText(node, "//CURRENT_NAME", "*");

            String curident = XMLUtil.getNodeText(node, "//CIDENT");
            // CUR_IDENT is replaced only with a non-null value, so it is never null in the equals
            // check below.
            if(curident != null) {
                CUR_IDENT = curident;
            }

            if(curgroup.equals("*")) {
                // empty field
            } else {
                CUR_GROUP = curgroup;
                // The label can combine a new group name with a CUR_IDENT from an earlier reply
                // when this reply has no CIDENT.
                cur_group_name.setText(CUR_IDENT + "/" + CUR_GROUP);
            }

            // Any WARN content, whatever its text, shows the group-not-found dialog.
            String w = XMLUtil.getNodeText(node, "//WARN", "*");
            if(w.equals("*")) {
                // do nothing
            } else {
                DialogGeneral.open(MainActivity.getInstance(), MainActivity.getInstance().getString(R.string.group_not_found));
            }

            // join group
            String joinable = XMLUtil.getNodeText(node, "//JOINABLE", "*");
            if(joinable.equals("*")) {
                // do nothing
            } else {
                // "Y" in any case enables joining; any other present value disables it.
                JOINABLE = joinable.equalsIgnoreCase("Y");
            }

            // When the current group's ident matches the device's own, the current-group label is
            // blanked; for example, both "12" clear it, and so do both still "".
            if(CUR_IDENT.equals(MY_IDENT)) {
                cur_group_name.setText("");
            }

        } catch(Exception e) {
            SupervisorNetwork.regError("Group_processResponse");
        }
    }

    /**
     * Needs the fragment to be attached, since the context comes from getActivity.
     */
    private void sendRequestGetInfo(String reqdata){

        final Context context = FragmentGroup.this.getActivity().getBaseContext();
        if(QUEUE == null) {
            QUEUE = Volley.newRequestQueue(context);
        }

        // For example, reqdata "<action>info</action>" gives the header followed by
        // "<group><action>info</action></group></req>".
        String xmltext = Settings.getRequestHeader(context) + "<group>" + reqdata + "</group></req>";

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                Settings.WEB_SERVER_URL,
                new Response.Listener<String>() {
                    // The reply is parsed before the flag is cleared, so taps stay blocked until
                    // the labels are updated.
                    @Override
                    public void onResponse(String response) {
                        processResponse(response);
                        setProcessing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any network error shows the internet-problem dialog and unlocks the UI.
                        DialogGeneral.open(MainActivity.getInstance(), context.getString(R.string.internet_problem));
                        setProcessing(false);
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                // The XML body is sent with a form-encoded content type and the request's params
                // encoding as charset.
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();

            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The XML is encoded with the same charset named in the header; an unsupported
                    // charset yields a null body.
                    return xmltext == null ? null : xmltext.getBytes(getParamsEncoding());
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };

        // Caching is off so every POST reaches the server and each reply is fresh.
        stringRequest.setShouldCache(false);
        // The timeout comes from SupervisorNetwork, with up to 5 retries and Volley's default
        // backoff multiplier; a retry sends the same body again, including changing actions such
        // as settitle or joingroup.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                SupervisorNetwork.DEFAULT_TIMEOUT_MS,
                5,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // The UI is locked before the request is queued, so no callback can run before the flag is
        // set.
        setProcessing(true);
        QUEUE.add(stringRequest);

    }

    /**
     * Keeps the PROCESSING flag, the share button and the activity's progress bar in step.
     */
    private void setProcessing(boolean state) {
        PROCESSING = state;
        button_send.setEnabled(!PROCESSING);
        MainActivity.setProgressBar(PROCESSING);
    }

}
