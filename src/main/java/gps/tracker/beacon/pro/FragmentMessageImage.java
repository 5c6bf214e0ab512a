/*
 * Shows one event taken from FragmentHome's adapter as a title, a formatted time, text and an
 * image. onCreateView captures the event and fills the texts; onResume loads the image, using a
 * bundled drawable when the parameter starts with '*' and otherwise treating it as a URL fetched
 * through Volley's ImageLoader with an LRU bitmap cache. The toolbar menu icon is hidden while
 * this is shown and restored on pause. Errors in either step are swallowed, leaving the view
 * partly filled.
 */
package gps.tracker.beacon.pro;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.bratevik.vialatm_utils.DateTimeUtil;

public final class FragmentMessageImage extends Fragment {

    private static FragmentMessageImage instance = null;
    private NetworkImageView IMAGE = null;
    private EventElement event = null;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    public static final FragmentMessageImage getInstance() {
        if (instance == null)
            instance = new FragmentMessageImage();
        return instance;
    }


    @Override
    public final void onCreate(final Bundle save) {
        super.onCreate(save);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message_image, container, false);

        IMAGE = (NetworkImageView) v.findViewById(R.id.event_image);
        TextView event_date = (TextView) v.findViewById(R.id.event_time);
        TextView event_text = (TextView) v.findViewById(R.id.event_text);

        try {
            event = FragmentHome.getInstance().getEventAdapterItem();
            if (event!=null) {
                MainActivity.getInstance().setTitle(event.title);
                // event.time is in seconds; multiplying by the long 1000L gives milliseconds
                // without int overflow, e.g. 1500 becomes 1500000.
                event_date.setText(DateTimeUtil.getFormatedDateTime(1000L * event.time));
                event_text.setText(event.event);
            }
        }
        catch (Exception e) { }

        return v;
    }


    @Override
    public final void onResume() {
        super.onResume();
        try {
            if (event!=null) {
                // An empty param makes charAt throw, and the catch below leaves the image unset.
                if (event.param.charAt(0) == '*')
                    IMAGE.setDefaultImageResId(R.drawable.project);
                else {
                    // The request queue and cache are built on the first resume and kept for
                    // later ones.
                    if (requestQueue == null) {
                        requestQueue = Volley.newRequestQueue(getActivity().getBaseContext());
                        imageLoader = new ImageLoader(requestQueue, new LruBitmapCache());
                    }
                    IMAGE.setImageUrl(event.param, imageLoader);
                }
            }
        } catch (Exception e) {
        }
        // Outside the try, so it runs even when loading the image failed.
        MainActivity.getInstance().toolbarMenuIconVisible(false);
    }

    @Override
    public final void onPause() {
        MainActivity.getInstance().toolbarMenuIconVisible(true);
        super.onPause();
    }
}
