/*
 * Backs a list view of zones read from DataBaseController.getAllZones. Each row shows the zone's
 * formatted creation time, its title and a delete icon. Tapping the icon records the zone's ident
 * and opens a confirmation dialog. On the positive button the zone is deleted and the whole list
 * is reloaded from the database.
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

import com.bratevik.vialatm_utils.DateTimeUtil;

import java.util.AbstractList;

public final class ZoneAdapter extends BaseAdapter {

    private Context context;

    private AbstractList<ZoneElement> ZONE_LIST;
    private LayoutInflater l_Inflater;
    /**
     * Holds the ident of the zone picked for deletion between the icon tap and the dialog answer.
     * It is shared by all rows, so only the most recent tap counts.
     */
    private int DELETE_ZONE_IDENT = 0;

    public ZoneAdapter(Context appContext) {

        context = appContext;
        l_Inflater = LayoutInflater.from(context);
        ZONE_LIST  = DataBaseController.getAllZones(context);
    }

    public final int getCount() {

        return ZONE_LIST.size();
    }

    /**
     * The row id is the list position, not the zone's ident.
     */
    public final long getItemId(int position) {

        return position;
    }

    public final Object getItem(int position) {

        return ZONE_LIST.get(position);
    }

    static final class ViewHolder {

        ImageView icon         = null;
        TextView  zone_created = null;
        TextView  zone_title   = null;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Recycled rows reuse their cached holder. The click listener below is reattached on every
        // bind, so a reused row always deletes the zone it currently shows.
        if (convertView == null) {

            convertView          = l_Inflater.inflate(R.layout.zone_element, null);
            holder               = new ViewHolder();
            holder.icon          = (ImageView)convertView.findViewById(R.id.del_zone);
            holder.zone_created  = (TextView)convertView.findViewById(R.id.zone_created);
            holder.zone_title    = (TextView)convertView.findViewById(R.id.zone_title);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder)convertView.getTag();
        }

        final ZoneElement elem = (ZoneElement)getItem(position);

        // created_time is scaled by 1000 as a long; the 1000L keeps the product from overflowing
        // int for values above about 2,147,483.
        String zone_created = DateTimeUtil.getFormatedDateTime(elem.created_time * 1000L);
        final String zone_title   = elem.title;

        holder.zone_created.setText( zone_created );
        holder.zone_title.setText( zone_title );

        holder.icon.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                DELETE_ZONE_IDENT = elem.ident;

                // The dialog is opened on MainActivity's instance rather than on this adapter's
                // context.
                DialogGeneral.open( MainActivity.getInstance(), delete_zone_handler, context.getString(R.string.delete) + "\n" + zone_title + " ?");
            }
        });

        return convertView;
    }

    public final void refreshList( Context appContext ) {

        ZONE_LIST  = DataBaseController.getAllZones( appContext );
        notifyDataSetChanged();
    }

    private final  DialogInterface.OnClickListener delete_zone_handler = new DialogInterface.OnClickListener() {

        public final void onClick(DialogInterface dialog, int id) {

            // Any button other than the positive one leaves both the database and the list
            // unchanged.
            if(id==DialogInterface.BUTTON_POSITIVE) {

                DataBaseController.deleteZone(context, DELETE_ZONE_IDENT);
                refreshList(context);
            }
        }
    };
}
