/*
 * Feeds the event list view from the events that DataBaseController returns, loaded on
 * construction and again by refreshList. getView reuses row views through a ViewHolder kept in
 * each row's tag, sets an icon from the status code, formats the stored time and colours the date
 * to show whether the event was read.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratevik.vialatm_utils.DateTimeUtil;

import java.util.AbstractList;

public final class EventAdapter extends BaseAdapter{

	/**
	 * Snapshot of the events; the list stays unchanged until refreshList reloads it.
	 */
	private AbstractList<EventElement> RECORD_LIST;
	private LayoutInflater l_Inflater;	
	private Context context;

	public EventAdapter(Context p_context){		
		context = p_context;
		l_Inflater = LayoutInflater.from(context);
		RECORD_LIST = DataBaseController.getAllEvents(context);
	}


	@Override
	public final int getCount() {
		return (RECORD_LIST.size());
	}

	@Override
	public final long getItemId(int position) {
		// The id is the row position, not the event's ident.
		return (position);
	}

	@Override
	public final Object getItem(int position) {
		return (RECORD_LIST.get(position));
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.event_element, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.event_title=(TextView)convertView.findViewById(R.id.event_title);			
			holder.event_date=(TextView)convertView.findViewById(R.id.event_date);
			holder.event_info = (TextView) convertView
					.findViewById(R.id.event_info);

			// Keeping the holder in the tag spares findViewById lookups when a row is reused.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		EventElement elem = (EventElement) getItem(position);

		// Times are stored in seconds; casting to long before multiplying keeps, say, 1 700 000
		// 000 s from overflowing int when turned into 1 700 000 000 000 ms.
		final String event_time = DateTimeUtil.getPackedFormatedDateTime(((long)elem.time)*1000l);

		// A status outside 0 to 4 sets no icon, so a reused row keeps the icon it showed before.
		switch(elem.status){
			case 0:
				holder.icon.setImageResource(R.mipmap.ic_info);
				break;
			case 1:
				holder.icon.setImageResource(R.mipmap.ic_msg);
				break;
			case 2:
				holder.icon.setImageResource(R.mipmap.ic_warn);
				break;
			case 3:
				holder.icon.setImageResource(R.mipmap.ic_alarm);
				break;
			case 4:
				holder.icon.setImageResource(R.mipmap.ic_photo);
				break;
		}


		holder.event_date.setText(event_time);
		holder.event_title.setText(elem.title);
		// status 4 is a photo event; its text is the part after "###"
		if (elem.status!=4){
			holder.event_info.setText(elem.event);
			// readed 0 gets the normal text colour, any other value the hint colour.
			if (elem.readed==0){
				holder.event_date.setTextColor(context.getResources().getColor(R.color.vialatmText));
			} else {
				holder.event_date.setTextColor(context.getResources().getColor(R.color.vialatmHint));
			}
		} else {
			String[] parts = elem.event.split("###");
			// Without a "###" separator the info line is left empty.
			if (parts.length>1){
				holder.event_info.setText(parts[1]);
			} else {
				holder.event_info.setText("");
			}
			// For photo events the type field, not readed, picks the date colour.
			if (elem.type==0){
				holder.event_date.setTextColor(context.getResources().getColor(R.color.vialatmText));
			} else {
				holder.event_date.setTextColor(context.getResources().getColor(R.color.vialatmHint));
			}
		}



		return (convertView);
	}

	static final class ViewHolder {
		TextView event_date;
		TextView event_info;
		TextView event_title;
		ImageView icon;
	}

	public final void refreshList(Context p_context){
		// Reloads from the database and tells the list view to redraw.
		RECORD_LIST = DataBaseController.getAllEvents(p_context);
		notifyDataSetChanged();
	}
}
