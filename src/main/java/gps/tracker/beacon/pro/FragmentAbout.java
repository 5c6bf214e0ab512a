/*
 * Builds the about screen: it shows the app version, the current time zone and the device's web
 * login and password, and wires buttons that open the store page, compose a support email with the
 * log file attached, open the service web pages, copy the password and open the web client, and
 * show or hide two collapsible blocks. getInstance hands out one lazily created fragment that
 * callers share. onCreateView looks up every view and stores it in a field that the click
 * listeners read later, so the listeners rely on onCreateView having run first. Both toggle flags
 * are reset to false there, matching the blocks it hides.
 */
package gps.tracker.beacon.pro;

import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bratevik.vialatm_utils.DateTimeUtil;
import com.bratevik.vialatm_utils.FileUtil;
import com.bratevik.vialatm_utils.LoggerUtil;

import java.io.File;

public final class FragmentAbout extends Fragment {

    /**
     * Created on the first call to getInstance and then reused, so every caller gets the same
     * fragment object.
     */
    private static FragmentAbout  instance            = null;

    /**
     * Returns the shared fragment, creating it on first use.
     */
    public static final FragmentAbout getInstance() {
        if(instance == null) {
            instance = new FragmentAbout();
        }
        return instance;
    }

    @Override
    public final void onCreate(Bundle save) {
        super.onCreate(save);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        final View rootView = inflater.inflate(R.layout.fragment_about, container, false);

        SCRL_ABOUT_VIEW = (ScrollView) rootView.findViewById(R.id.scrlAboutView);

        // The flag is reset together with hiding the block because the shared instance may keep a
        // true flag from an earlier view, and the first click must then show the block.
        ACCOUNT_INFO_STATE = false;
        ACCOUNT_INFO_BLOCK = (LinearLayout) rootView.findViewById(R.id.butAboutAccountInfoDisplay);
        ACCOUNT_INFO_BLOCK.setVisibility( View.GONE );

        SHARE_INFO_STATE = false;
        SHARE_INFO_BLOCK = (LinearLayout) rootView.findViewById(R.id.butAboutShareChannel);
        SHARE_INFO_BLOCK.setVisibility( View.GONE );

        // Both fields sit in one try, so if the login lookup throws, the password is not set
        // either and both keep their layout text.
        try {
            BROWSER_LOGIN = (TextView) rootView.findViewById(R.id.BROWSER_LOGIN);
            BROWSER_LOGIN.setText(Settings.getDeviceIMEI(getActivity().getBaseContext()));

            BROWSER_PASSW = (TextView) rootView.findViewById(R.id.BROWSER_PASSW);
            String real_passw = Settings.getDevicePassword(getActivity().getBaseContext());
            BROWSER_PASSW.setText(real_passw);
        } catch (Exception e) {
        }

        txtAboutVersion = (TextView) rootView.findViewById(R.id.txtAboutVersion);
        // "?" stays when the package lookup fails; a SecurityException is dropped silently, while
        // any other exception is logged.
        String app_version = "?";
        try {
            // Concatenating with "" turns a null versionName into the text "null" rather than
            // throwing.
            app_version = "" + getActivity().getBaseContext().getPackageManager().getPackageInfo(getActivity().getBaseContext().getPackageName(),0).versionName;
        } catch (SecurityException er) {
        } catch (Exception ler) {
            LoggerUtil.log(ler);
        }
        // For example, an app name of "Tracker" and version 2.1 gives "Tracker (2.1)".
        txtAboutVersion.setText(getString(R.string.app_name) + " ("+app_version+")");

        txtAboutGMT = (TextView) rootView.findViewById(R.id.txtAboutGMT);
        // Shown as "?" if formatting the current time's zone throws.
        String app_gmt = "?";
        try {
            app_gmt = DateTimeUtil.getFormatedDateTimeZone(System.currentTimeMillis());
        } catch (Exception e) {
        }
        txtAboutGMT.setText(app_gmt);


        butAboutRate = (Button) rootView.findViewById(R.id.butAboutRate);
        butAboutRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FragmentAbout.this.getActivity().getBaseContext());
                    // The flag is cleared with a synchronous commit before the store is opened, so
                    // it is stored as false even when the store launch below throws.
                    prefs.edit().putBoolean("PRM_VoteAvailable", false).commit();
                    // If no app handles the market scheme, startActivity throws and the catch
                    // swallows it, so the tap does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=gps.tracker.beacon.pro")));
                } catch(Exception e) {
                }
            }
        });

        butAboutTechSupport = (Button) rootView.findViewById(R.id.butAboutTechSupport);
        butAboutTechSupport.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The email carries a subject, a fixed recipient, and a body made of the problem
                // text followed by the device's tech info.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.techsupport) + " "+getString(R.string.app_name));
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@tracker-service.example"});
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.techsupport_problem) + " "+MainUtil.getTechInfo(FragmentAbout.this.getActivity().getBaseContext()));

                try {
                    // The log file is attached only when FileUtil returns a file; any error is
                    // ignored and the email is sent without an attachment.
                    final File att_file = FileUtil.getExternalFile(LoggerUtil.MAIN_DIRECTORY, LoggerUtil.MAIN_LOG_FILE,false);
                    if(att_file != null) {
                        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(att_file));
                    }
                } catch(Exception e) {
                }

                // The message/rfc822 type asks the chooser for apps that handle email messages.
                i.setType("message/rfc822");
                startActivity(Intent.createChooser(i, getString(R.string.send_email)));
            }
        });

        butAboutWebSite = (Button) rootView.findViewById(R.id.butAboutWebSite);
        butAboutWebSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens the service home page in a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tracker-service.example")));
            }
        });

        butAboutWebClient = (Button) rootView.findViewById(R.id.butAboutWebClient);
        butAboutWebClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Context context = FragmentAbout.this.getActivity().getBaseContext();
                try {
                    // The device password is copied to the clipboard first so it can be pasted
                    // into the web client; a clipboard failure is ignored and the browser still
                    // opens.
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", Settings.getDevicePassword(context));
                    clipboard.setPrimaryClip(clip);
                } catch (Exception e) {
                }
                try {
                    // An "EN" lang resource maps to no page suffix, any other code to "_" plus
                    // lower case; for example "DE" gives the page bt_de.html.
                    String lang = FragmentAbout.this.getString(R.string.lang);
                    if(lang.equalsIgnoreCase("EN")) {
                        lang = "";
                    } else {
                        lang = "_"+lang.toLowerCase();
                    }
                    // The token is a fixed prefix followed by the device IMEI.
                    String wcurl = "https://www.tracker-service.example/bt" + lang + ".html?token=" + "YOUR_TOKEN_PREFIX" + Settings.getDeviceIMEI(context);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(wcurl));
                    startActivity(browserIntent);
                } catch (Exception e) {
                }

            }
        });

        butAboutAccountInfo = (Button) rootView.findViewById(R.id.butAboutAccountInfo);
        butAboutAccountInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag and the block's visibility are flipped together, so each tap alternates
                // show and hide.
                ACCOUNT_INFO_STATE = !ACCOUNT_INFO_STATE;
                if(ACCOUNT_INFO_STATE) {
                    ACCOUNT_INFO_BLOCK.setVisibility( View.VISIBLE );
                    // post delays the scroll until after the next layout pass, when the newly
                    // visible block has its size; scrolling at once would use the old content
                    // height.
                    SCRL_ABOUT_VIEW.post(new Runnable() {
                        @Override
                        public void run() {
                            // ScrollView clamps the target, so a y as large as getBottom lands at
                            // the end of the content and brings the block into view.
                            SCRL_ABOUT_VIEW.scrollTo(0, SCRL_ABOUT_VIEW.getBottom());
                        }
                    });

                } else {
                    ACCOUNT_INFO_BLOCK.setVisibility( View.GONE );
                }
            }
        });

        butAboutShareBlock = (Button) rootView.findViewById(R.id.butAboutShareApp);
        butAboutShareBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Same toggle as the account block, but without scrolling.
                SHARE_INFO_STATE = !SHARE_INFO_STATE;
                if(SHARE_INFO_STATE) {
                    SHARE_INFO_BLOCK.setVisibility( View.VISIBLE );
                } else {
                    SHARE_INFO_BLOCK.setVisibility( View.GONE );
                }
            }
        });

        butAboutShareEmail = (Button) rootView.findViewById(R.id.butAboutShareEmail);
        butAboutShareEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Intent j = new Intent(Intent.ACTION_SEND);
                j.setType("text/plain");
                j.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text_title));
                // The #APP# and #WEB# placeholders in the body text are replaced with the store
                // URL and the service URL.
                j.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text_body).replace("#APP#",URL_APP).replace("#WEB#",URL_SERVICE));
                startActivity(Intent.createChooser(j, getString(R.string.send_message)));
            }
        });

        butAboutShareTwitter = (Button) rootView.findViewById(R.id.butAboutShareTwitter);
        butAboutShareTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // Opens a tweet page with prefilled text; failures such as no browser are
                    // swallowed.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TWITTER)));
                } catch(Exception e) {
                }
            }
        });

        butAboutShareGooglePlus = (Button) rootView.findViewById(R.id.butAboutShareGooglePlus);
        butAboutShareGooglePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_GOOGLEPLUS)));
                } catch(Exception e) {
                }
            }
        });

        return rootView;
    }

    /** controls */
    private TextView txtAboutVersion              = null;
    private TextView txtAboutGMT                  = null;
    private Button butAboutTechSupport            = null;
    private Button butAboutWebSite                = null;
    private Button butAboutRate                   = null;
    private Button butAboutWebClient              = null;
    private Button butAboutAccountInfo            = null;
    private Button butAboutShareBlock             = null;

    private Button butAboutShareEmail            = null;
    private Button butAboutShareTwitter          = null;
    private Button butAboutShareGooglePlus       = null;

    /**
     * True while the account block is visible; changed only by onCreateView and its button.
     */
    private boolean ACCOUNT_INFO_STATE            = false;
    private LinearLayout ACCOUNT_INFO_BLOCK       = null;

    /**
     * True while the share block is visible.
     */
    private boolean SHARE_INFO_STATE             = false;
    private LinearLayout SHARE_INFO_BLOCK         = null;
    private ScrollView SCRL_ABOUT_VIEW            = null;

    private TextView BROWSER_LOGIN            = null;
    private TextView BROWSER_PASSW            = null;

    /**
     * The store and service URLs are filled into the share email text.
     */
    private static final String URL_APP          = "https://play.google.com/store/apps/details?id=gps.tracker.beacon.pro";
    private static final String URL_SERVICE      = "http://www.tracker-service.example/";

    /**
     * URL constants opened by the Twitter and Google+ share buttons.
     */
    private static final String URL_TWITTER      = "https://twitter.com/intent/tweet?text=I+have+discovered+free+android+app+MY+LOCATION+COMPANION+and+free+service+VIALATM.+It+might+be+useful+for+you,+your+family+and+friends.";
    private static final String URL_GOOGLEPLUS   = "https://plus.google.com/share?url=http%3A%2F%2Fwww.tracker-service.example";

}
