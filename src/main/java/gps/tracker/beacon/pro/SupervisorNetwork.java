/*
 * Sends stored tracking data to the web server as a single POST and applies the XML reply to local
 * settings and the event database. sendPacket takes a packet from DataBaseController, appends the
 * collected error texts and the event stamp, deflates the text when it is long, and queues a
 * Volley request. REQUEST_PENDING holds the time the last request was queued, so further calls
 * within DEFAULT_TIMEOUT_MS send nothing until a listener clears it. All state is static, and both
 * listeners use REQUEST_CONTEXT, the context from the most recent sendPacket call.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bratevik.vialatm_utils.BadgeUtil;
import com.bratevik.vialatm_utils.NetworkUtil;
import com.bratevik.vialatm_utils.SoundUtil;
import com.bratevik.vialatm_utils.XMLUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.Deflater;

import org.w3c.dom.Node;

public final class SupervisorNetwork {
  
  /**
   * Error texts held by regError until the next packet; being a set, a text registered twice is
   * sent once.
   */
  private static final Set<String> ERRORS = new HashSet<String>();
  
  
  public static final int DEFAULT_TIMEOUT_MS = 20000;
  
  /**
   * ISO-8859-1 maps every byte value 0-255 to one char, so deflated bytes keep their values when
   * placed into the request string.
   */
  private static final String COMPRESSION_ENCODING = "ISO-8859-1"; 
  
  private static final String REQUEST_TEMPLATE_FOOTER = "</req>";
  
  /**
   * Payloads shorter than this many chars are sent uncompressed.
   */
  private static final int MIN_SIZE = 128;
  
  
  private static final int DEFAULT_ATTEMPTS = 5;
  
  
  /**
   * Milliseconds when the last request was queued; zero means none is outstanding, so the next
   * sendPacket goes out.
   */
  private static long REQUEST_PENDING = 0;
  
  private static Context REQUEST_CONTEXT = null;
  
  private static RequestQueue QUEUE = null;
  
  
  /**
   * Parses the server reply, and each part is handled only if its element is present; a malformed
   * reply is dropped by the outer catch after the progress bar and pending marker are already
   * cleared.
   */
  private static Response.Listener LISTENER_OK = new Response.Listener<String>() {
    
    @Override
    public void onResponse(String response) {
      MainActivity.setProgressBar(false);
      REQUEST_PENDING = 0;
      try {
        Node node = XMLUtil.getNodeFromString(response);
        
        /* Processing FROMTO element */
        String proc_id = XMLUtil.getNodeText(node, "//fromto");
        // fromto holds two ints, "a,b"; e.g. "12,40" passes 12 and 40 to processSentPoint, and
        // xpos > 0 needs at least one char before the comma.
        if(proc_id != null) {
          int xpos = proc_id.indexOf(',');
          if(xpos > 0)
            DataBaseController.processSentPoint(REQUEST_CONTEXT, Integer.parseInt(proc_id.substring(0, xpos)), Integer.parseInt(proc_id.substring(xpos + 1)));
        }
        
        /* Processing personal unit identifer */
        String uid = XMLUtil.getNodeText(node, "//UID");
        if(uid != null) {
          try {
            Settings.setUnitIdent(REQUEST_CONTEXT, Long.parseLong(uid));
          } catch (Exception e) {          
          }
        }
        
        /* Processing SysInfo (time and new version) */
        String sysinfo = XMLUtil.getNodeText(node, "//SYSINFO");
        if(sysinfo != null) {
          try {
            String[] attrs = sysinfo.split(",");
            
            // Version
            int server_version = Integer.parseInt(attrs[1]);
            int app_version_code = Settings.getNewVersionInfo(REQUEST_CONTEXT);
            // The stored version is kept negated once a newer one is seen, so abs compares either
            // sign; e.g. stored -57 and server 58 stores -58, while server 57 changes nothing.
            if(Math.abs(app_version_code) < server_version) {
              Settings.setNewVersionInfo(REQUEST_CONTEXT, -server_version);
            }//New Version
            
            // Time
            long server_time = Integer.parseInt(attrs[0]);
            long app_time = System.currentTimeMillis() / 1000;
            // 86400 s is one day; a larger gap between server and device clocks sets the flag,
            // otherwise it is cleared.
            if(Math.abs(app_time - server_time) > 86400) {// > 1day
              Settings.setTimeIncorrectFlag(REQUEST_CONTEXT, true);
            } else {
              Settings.setTimeIncorrectFlag(REQUEST_CONTEXT, false);
            }
          } catch(Exception e) {            
          }    
        }//SysInfo
        
        /* Processing Messages */
        Node LEVE = XMLUtil.getNode(node, "//LEV/E");
        int need_sound = 0;
        if(LEVE != null) {
          int luid = (int)Settings.getUnitIdent(REQUEST_CONTEXT);
          boolean accept_mie = FragmentSettingsFilter.isFilterMyEvent(REQUEST_CONTEXT);
          boolean accept_info = FragmentSettingsFilter.isFilterInfoMsg(REQUEST_CONTEXT);

          /* Previous stored event, used to skip duplicates */
          int o_time = -1;
          int o_unit_id = 0;
          String o_event = "";


          int time = -1;                    
          // Walks the first E node and every following sibling; a sibling that fails to parse is
          // skipped by the inner catch.
          for(;LEVE != null; LEVE = LEVE.getNextSibling()) {
          
            try {  
              time = Integer.parseInt(XMLUtil.getNodeText(LEVE, "@t"));
              int unit_id = Integer.parseInt(XMLUtil.getNodeText(LEVE, "@u"));
              int level = Integer.parseInt(XMLUtil.getNodeText(LEVE, "@l"));  
              String latlon = XMLUtil.getNodeText(LEVE, "@ll", "");
              if(! latlon.equals(""))
                latlon = 'P' + latlon;             

              String title = XMLUtil.getNodeText(LEVE, "TIT");
              String event = XMLUtil.getNodeText(LEVE, "EVT");
            
              /* Filtering section */  
              boolean skip = false;
              // Events from this unit are dropped unless accept_mie is set, and level 0 events are
              // dropped unless accept_info is set; an "I: " prefix overrides both filters and is
              // stripped from the text.
              if(luid == unit_id && ! accept_mie)
                skip = true;
              skip |= (level == 0 && ! accept_info);
              if(event.startsWith("I: ")) {
                event = event.substring(3);
                skip = false;
              }
              
              /* Skip filtered events and duplicates of the previous one */
              if(skip || (o_time == time && o_unit_id == unit_id && o_event.equals(event))) 
                continue;
              else
                need_sound++;
              
              DataBaseController.insertEvent(REQUEST_CONTEXT, time, level, title, event, 0, latlon, 0);
              
              o_time = time;
              o_unit_id = unit_id;
              o_event = event;
              
            } catch(Exception e) {
            }
          }
          
          // time comes from the last E whose @t parsed, even if that event was filtered out.
          if(time > 0)
            Settings.setEventStamp(REQUEST_CONTEXT, time);
        }//LevE
        
        /* Processing Something else */        
        Settings.setLastConnectionTime(REQUEST_CONTEXT);
        
        String command = XMLUtil.getNodeText(node, "//COMMAND");
        if(command != null) {
          boolean tracking_mode = Settings.isTrackMode(REQUEST_CONTEXT);
          // START only acts when not already tracking; with no location provider a "GPS OFF" event
          // is created and sent at once, which is why the pending marker is cleared before
          // sendPacket.
          if(command.equalsIgnoreCase("START") && ! tracking_mode) {
            if(SupervisorGPS.getInstance(REQUEST_CONTEXT).isAnyAvailableProvider(REQUEST_CONTEXT))
              SupervisorGPS.getInstance(REQUEST_CONTEXT).setTrackingState(true);
            else {
              SupervisorGPS.getInstance(REQUEST_CONTEXT).createEventWithLocation(REQUEST_CONTEXT, "GPS OFF", false);
              //Send notification about location provider failure 
              REQUEST_PENDING = 0;
              sendPacket(REQUEST_CONTEXT);
            }
          } else if(command.equalsIgnoreCase("STOP") && tracking_mode)
            SupervisorGPS.getInstance(REQUEST_CONTEXT).setTrackingState(false);
          else if(command.toUpperCase().startsWith("MSG ")) {
            DataBaseController.insertEvent(REQUEST_CONTEXT, (int)(System.currentTimeMillis() / 1000), 1, "ViaLatM", command.substring(3).trim(), 0, "", 0);
            need_sound++;
          
          } else if (command.startsWith("MSG#P#")) {
            String[] amsg = command.split("#P#");
            if(! amsg[1].toUpperCase().startsWith("H"))
              amsg[1] = "P" + amsg[1];
            DataBaseController.insertEvent(REQUEST_CONTEXT, (int)(System.currentTimeMillis() / 1000), 1, "ViaLatM", amsg[2], 0, amsg[1], 0);
            need_sound++;
          }
          
        }//Processing Something else
        
        /* Processing Tracking Observer */
        FragmentShare.parseObserverNode(REQUEST_CONTEXT, XMLUtil.getNode(node, "//OBSERVER"));
        
        /* Sound/Vibration/Notification */
        if(need_sound > 0) {
          if(FragmentSettingsBasic.isEventSound(REQUEST_CONTEXT))
            SoundUtil.playSoundAndVibration(REQUEST_CONTEXT);
          BadgeUtil.setBadgeCounter(REQUEST_CONTEXT, need_sound);
        }
        
        REQUEST_CONTEXT.sendBroadcast(new Intent(MainUtil.ACTION_TRACK_GPS_STATE));
        
      } catch(Exception e) {
        // processing of wrong response format
      }
    }//onResponse
  };
  
  
  
  /**
   * A failed request only hides the progress bar and clears the pending marker, so the next
   * sendPacket is sent at once.
   */
  private static Response.ErrorListener LISTENER_ERR= new Response.ErrorListener() {

    @Override
    public void onErrorResponse(VolleyError error) {
      MainActivity.setProgressBar(false);
      REQUEST_PENDING = 0;
    }
  };
  
  
  
  /**
   * Synchronized on the class like sendPacket, which drains the set through assembleErrorTag.
   */
  public static final synchronized void regError(String errtext) {
    ERRORS.add(errtext);
  }
  
  
  
  /**
   * Joins the errors as "<err>a;b;</err>" and empties the set; returns an empty string when there
   * are none.
   */
  private static final String assembleErrorTag() {
    String s = "";
    try {
      if(ERRORS.size() == 0)
        s = "";
      else {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iter = ERRORS.iterator();
        while (iter.hasNext()) {
          sb.append(iter.next() + ';');
        }
        ERRORS.clear();
        s = "<err>" + sb.toString() + "</err>";
      } 
    } catch (Exception e) {
    }
    return s;
  }
  
  
  
  /**
   * Wraps data in header and footer; data of at least MIN_SIZE chars is deflated at best
   * compression into a buffer the size of its UTF-8 bytes, and pack="false" in the header is
   * switched to pack="true".
   */
  private static final String compressIfNeed(String header, String data) {
    String s = null;
    try {
      if(data == null || data.length() < MIN_SIZE) 
        s = header + data + REQUEST_TEMPLATE_FOOTER;
      else {
        byte[] b = data.getBytes("UTF-8"); 
        Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
        compresser.setInput(b, 0, b.length);
        compresser.finish();
        byte[] b2 = new byte[b.length];
        int ll = compresser.deflate(b2);
        compresser.end();
        s = (header.replace(" pack=\"false\"", " pack=\"true\"") + new String(b2, 0, ll, COMPRESSION_ENCODING) + REQUEST_TEMPLATE_FOOTER);
      }
      
    } catch (Exception e) {
      // On any exception the uncompressed form is used.
      s = header + data + REQUEST_TEMPLATE_FOOTER;
    }
    return s;
  }
  
  

  /**
   * Returns false when the send is skipped for travel mode or a still-pending request, and true
   * once a request is queued.
   */
  public static final synchronized boolean sendPacket(Context p_context) {
    boolean rv = false;
    
    // In travel mode data is sent only over WiFi.
    if(FragmentSettingsBasic.isTravelMode(p_context) && NetworkUtil.getStatus(p_context) != NetworkUtil.STATUS_WIFI)
      return rv;
    
    REQUEST_CONTEXT = p_context;
    
    // The queue is created once, from the context of the first call that gets past the travel mode
    // check.
    if(QUEUE == null) { 
      QUEUE = Volley.newRequestQueue(REQUEST_CONTEXT);
      REQUEST_PENDING = 0;
    }
    
    // A zero marker always passes; with a request queued at t, a call at t+15000 is skipped and
    // one at t+20001 sends.
    if(System.currentTimeMillis() - REQUEST_PENDING > DEFAULT_TIMEOUT_MS) {
      
      PacketToSend packet = DataBaseController.getPacketToSend(p_context);
      final String xmltext = compressIfNeed(Settings.getRequestHeader(p_context), packet.getPacket() + assembleErrorTag() + Settings.getStrEventStamp(p_context));
      
      StringRequest stringRequest = new StringRequest(Request.Method.POST, Settings.WEB_SERVER_URL, LISTENER_OK, LISTENER_ERR) { 
        @Override public String getBodyContentType() { return "application/x-www-form-urlencoded; charset=" + getParamsEncoding(); }
        // The body is the whole XML text encoded in the params encoding rather than built from
        // form fields.
        @Override public byte[] getBody() throws AuthFailureError {
          byte[] bs = null;
          if(xmltext != null) {
            try {
              bs = xmltext.getBytes(getParamsEncoding());
            } catch (UnsupportedEncodingException e) {
            }
          }
          return bs;
        }
      };

      // Caching is off; each attempt times out after 20 s, with up to 5 retries.
      stringRequest.setShouldCache(false);
      stringRequest.setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DEFAULT_ATTEMPTS, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
      MainActivity.setProgressBar(true);
      QUEUE.add(stringRequest);
      
      REQUEST_PENDING = System.currentTimeMillis();
      rv = true;
    }
    
    return rv;
  }
  
}
