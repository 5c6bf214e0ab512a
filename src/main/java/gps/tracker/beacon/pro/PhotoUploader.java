/*
 * Sends one event's photo to the server as a multipart request through a Volley queue and shows
 * the main progress bar while it waits. upload() builds the request and queues it. Either listener
 * then hides the progress bar, shows a success or error toast and broadcasts the GPS state action
 * so listeners can refresh.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

public final class PhotoUploader {

    private Context context = null;
    private EventElement event = null;
    private PhotoMultipartRequest PR = null;
    /**
     * Static, so every uploader shares one queue; the first upload() creates it from that
     * uploader's context.
     */
    private static RequestQueue QUEUE = null;

    public PhotoUploader(Context context, EventElement event) throws Exception {
        this.context=context;
        this.event=event;
    }

    private Response.Listener LISTENER_OK = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            MainActivity.setProgressBar(false);
            context.sendBroadcast(new Intent(MainUtil.ACTION_TRACK_GPS_STATE));
            try {
                // The status comes from the request made by the latest upload(), so a delivered
                // response can still end in the error toast.
                if (PR.getResultStatus()) Toast.makeText(context, context.getString(R.string.upload_success), Toast.LENGTH_SHORT).show();
                else  Toast.makeText(context, context.getString(R.string.upload_error), Toast.LENGTH_SHORT).show();
            }
            catch(Exception e) { };
        }
    };

    private Response.ErrorListener LISTENER_ERR = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            MainActivity.setProgressBar(false);
            Toast.makeText(context, context.getString(R.string.upload_error), Toast.LENGTH_SHORT).show();
            context.sendBroadcast(new Intent(MainUtil.ACTION_TRACK_GPS_STATE));
        }
    };

    public void upload() throws Exception {
        if (QUEUE == null) QUEUE = Volley.newRequestQueue(this.context);
        this.PR = new PhotoMultipartRequest(this.context, LISTENER_ERR, LISTENER_OK, this.event);
        QUEUE.add(PR);
        MainActivity.setProgressBar(true);
    }
}
