/*
 * Feeds the list of stored tracks to a list view, one row per TrackElement loaded from
 * DataBaseController. refreshList reloads the list and notifies the view, and the constructor and
 * delete_handler rely on it. getView reuses row views through ViewHolder, so findViewById runs
 * only when a row is first inflated. A positive dialog answer deletes the track whose id is in
 * DELETE_TRACK_IDENT and then reloads.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.AbstractList;

public final class TrackAdapter extends BaseAdapter {
  
  private Context context;
  
  private AbstractList<TrackElement> RECORD_LIST;
  
  private LayoutInflater l_Inflater;
  
  /**
   * Track id that delete_handler passes to delTrack.
   */
  private int DELETE_TRACK_IDENT = 0;
  
  private DialogInterface.OnClickListener delete_handler = new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int id) {
      if(id == DialogInterface.BUTTON_POSITIVE) {
        DataBaseController.delTrack(context, DELETE_TRACK_IDENT);
        refreshList(context);
      }      
    }
  };
  
  
  public TrackAdapter(Context p_context) {        
    context = p_context;
    l_Inflater = LayoutInflater.from(context);
    RECORD_LIST = DataBaseController.getTracks(context);
  }
  
  
  @Override
  public final int getCount() {
    return RECORD_LIST.size();
  }

  @Override
  public final long getItemId(int position) {
    // The item id is the row position, not a track id.
    return position;
  }

  @Override
  public final Object getItem(int position) {
    return RECORD_LIST.get(position);
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;
    
    // A new row is inflated only when no recycled view is given; its holder is stored as the tag
    // for reuse.
    if(convertView == null) {      
      convertView = l_Inflater.inflate(R.layout.record_element, null);      
      holder = new ViewHolder();
      holder.track_started = (TextView)convertView.findViewById(R.id.track_started);
      holder.track_info = (TextView)convertView.findViewById(R.id.track_info);
      convertView.setTag(holder);      
    } else {
      holder = (ViewHolder)convertView.getTag();
    }
    
    TrackElement elem = (TrackElement)getItem(position);
    holder.track_started.setText(elem.getTitleStarted());
    holder.track_info.setText(elem.getTitleInfo());
    
    return convertView;
  }
  
  
  /**
   * Replaces the whole list with a fresh query rather than removing single rows.
   */
  public final void refreshList(Context p_context) {
    RECORD_LIST = DataBaseController.getTracks(p_context);
    notifyDataSetChanged();
  }
  
  
  static final class ViewHolder {
    ImageView icon;
    TextView track_started;
    TextView track_info;
  }
}
