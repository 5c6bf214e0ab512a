package gps.tracker.beacon.pro;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bratevik.vialatm_utils.FileUtil;
import com.bratevik.vialatm_utils.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Node;

/**
 * Uploads one photo event as multipart/form-data to Settings.WEB_SERVER_PHOTO: the fields imei,
 * passw, time and text, and the file FragmentSendMessage.MAIN_DIR_PHOTO/event.param. An answer
 * whose RESULT is "OK" marks the event as sent.
 */
public final class PhotoMultipartRequest extends Request<String> {

    private static final String CHARSET = "UTF-8";
    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";

    private final Context context;
    private final Response.Listener<String> listener;
    private final EventElement event;
    /**
     * Fixed per request, so getBodyContentType and getBody use the same boundary.
     */
    private final String boundary = "----PhotoBoundary" + System.currentTimeMillis();
    private boolean result_status = false;

    public PhotoMultipartRequest(Context context, Response.ErrorListener errorListener, Response.Listener<String> listener, EventElement event) {
        super(Request.Method.POST, Settings.WEB_SERVER_PHOTO, errorListener);
        this.context = context;
        this.listener = listener;
        this.event = event;
        setShouldCache(false);
        // One attempt only: a retried upload would reach the server twice.
        setRetryPolicy(new DefaultRetryPolicy(SupervisorNetwork.DEFAULT_TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public final boolean getResultStatus() {
        return result_status;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            writeField(bos, "imei", Settings.getDeviceIMEI(context));
            writeField(bos, "passw", Settings.getDevicePassword(context));
            writeField(bos, "time", String.valueOf(event.time));
            writeField(bos, "text", event.event);
            byte[] photo = readPhoto();
            // A photo that cannot be read is left out, and the server answers with an error.
            if (photo != null) {
                // The file part is the boundary, the headers, a blank line, the JPEG bytes, then a
                // line end before the next boundary.
                bos.write((TWO_HYPHENS + boundary + LINE_END).getBytes(CHARSET));
                bos.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + event.param + "\"" + LINE_END).getBytes(CHARSET));
                bos.write(("Content-Type: image/jpeg" + LINE_END + LINE_END).getBytes(CHARSET));
                bos.write(photo);
                bos.write(LINE_END.getBytes(CHARSET));
            }
            // The closing boundary ends the body and is written even without the photo part.
            bos.write((TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END).getBytes(CHARSET));
        } catch (Exception e) {
        }
        return bos.toByteArray();
    }

    private void writeField(ByteArrayOutputStream bos, String name, String value) throws Exception {
        bos.write((TWO_HYPHENS + boundary + LINE_END).getBytes(CHARSET));
        bos.write(("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END).getBytes(CHARSET));
        bos.write(("Content-Type: text/plain; charset=" + CHARSET + LINE_END + LINE_END).getBytes(CHARSET));
        // A null value is sent as an empty field.
        bos.write((value == null ? "" : value).getBytes(CHARSET));
        bos.write(LINE_END.getBytes(CHARSET));
    }

    private byte[] readPhoto() {
        try {
            // With false the directory is not created, and a missing one gives null.
            File file = FileUtil.getExternalFile(FragmentSendMessage.MAIN_DIR_PHOTO, event.param, false);
            if (file == null || !file.exists()) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) bos.write(buffer, 0, len);
            } finally {
                in.close();
            }
            return bos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the Content-Type header; an unsupported one falls back to the
            // platform default.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        // Runs on the main thread, before the listener, so the listener's broadcast finds the
        // event already marked.
        result_status = false;
        try {
            Node node = XMLUtil.getNodeFromString(response);
            // //RESULT matches a RESULT element at any depth; only the exact text OK counts.
            if ("OK".equals(XMLUtil.getNodeText(node, "//RESULT"))) {
                DataBaseController.markPhoto(context, event.ident);
                result_status = true;
            }
        } catch (Exception e) {
        }
        // The listener runs for every reply; getResultStatus tells whether it succeeded.
        listener.onResponse(response);
    }
}
