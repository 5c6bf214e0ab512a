/*
 * Keeps a local SQLite store of GPS track points, track summaries, events and zones behind static
 * methods that share one lazily opened connection. Each method other than close opens the database
 * on first use; open also builds or upgrades the schema through the nested helper and compiles
 * reusable statements into static fields, and close releases them all so the next call reopens.
 * Points go in through insertPoint, are read in batches of unsent rows by getPacketToSend, and are
 * then handled by processSentPoint using an inclusive IDENT range. Tracks are keyed by their start
 * time, which links TRACK_LIST.DATETIME to TRACK_POINTS.TRACK_DATETIME. The point and event tables
 * are capped by trimming the oldest rows once they grow 20% past their limit.
 */
package gps.tracker.beacon.pro;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.bratevik.vialatm_utils.FileUtil;

import java.util.AbstractList;
import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public final class DataBaseController {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new
	 * version needs a matching branch there.
	 */
	private static final int DB_VERSION = 3;
	private static final String DB_NAME = "GPS_TRACKER_PRO.db";
	
	/**
	 * TRACK_POINTS rows belong to a TRACK_LIST row when their TRACK_DATETIME equals its DATETIME.
	 */
	private static final String TABLE_POINTS = "TRACK_POINTS"; //points
	private static final String TABLE_TRACK = "TRACK_LIST"; //track list
	private static final String TABLE_EVENTS = "TRACK_EVENTS"; //events
	private static final String TABLE_ZONES = "TRACK_ZONES"; //zones
	
	/**
	 * Values follow the column order IDENT, TRACK_DATETIME, SENT, LATLON, MESSAGE; the null IDENT
	 * is filled by AUTOINCREMENT, and SENT starts at 0 (unsent).
	 */
	private static final String INSERT_POINT = "INSERT INTO "+TABLE_POINTS+" VALUES(null,?,0,?,?)";
	/**
	 * Removes the N rows with the lowest IDENT, which are the earliest inserted.
	 */
	private static final String DELETE_POINT = "DELETE FROM "+TABLE_POINTS+" WHERE IDENT IN (SELECT IDENT FROM "+TABLE_POINTS+" ORDER BY IDENT LIMIT ?)";
	/**
	 * Rows that belong to a track are only flagged as sent, so they stay available for path and
	 * KML export.
	 */
	private static final String MARK_SENT = "UPDATE "+TABLE_POINTS+" SET SENT=1 WHERE TRACK_DATETIME!=0 AND IDENT>=? AND IDENT<=?";
	/**
	 * Rows with TRACK_DATETIME 0 in the range are deleted instead of flagged; this touches the
	 * rows MARK_SENT skips, so the two statements never act on the same row.
	 */
	private static final String DELETE_SENT = "DELETE FROM "+TABLE_POINTS+" WHERE TRACK_DATETIME=0 AND IDENT>=? AND IDENT<=?";
	
	/**
	 * A new track starts with DURATION and MILEAGE at 0 until updateTrack fills them in.
	 */
	private static final String CREATE_TRACK = "INSERT INTO "+TABLE_TRACK+" VALUES(?,0,0)";
	private static final String UPDATE_TRACK = "UPDATE "+TABLE_TRACK+" SET DURATION=?,MILEAGE=? WHERE DATETIME=?"; 
	
	/**
	 * Values follow EVENT_IDENT (autoincrement), EVENT_TIME, EVENT_STATUS, EVENT_UNIT, EVENT_TEXT,
	 * EVENT_TYPE, EVENT_PARAM, EVENT_READED.
	 */
	private static final String INSERT_EVENT = "INSERT INTO "+TABLE_EVENTS+" VALUES(null,?,?,?,?,?,?,?)";
	/**
	 * Matches on EVENT_TIME rather than the key, so every row that shares a time with one of the N
	 * oldest is removed, and the count can exceed N when times repeat.
	 */
	private static final String DELETE_EVENT = "DELETE FROM "+TABLE_EVENTS+" WHERE EVENT_TIME IN (SELECT EVENT_TIME FROM "+TABLE_EVENTS+" ORDER BY EVENT_TIME LIMIT ?)";
	private static final String MARK_EVENT = "UPDATE "+TABLE_EVENTS+" SET EVENT_READED=1 WHERE EVENT_IDENT=?";
	/**
	 * Reuses EVENT_TYPE as a flag: getMarkPhoto reads back 1 for events marked here.
	 */
	private static final String MARK_PHOTO = "UPDATE "+TABLE_EVENTS+" SET EVENT_TYPE=1 WHERE EVENT_IDENT=?";
	/**
	 * Trimming starts at 60 rows (50 + 50/5), which gives the table room to grow between trims.
	 */
	private static final int MAX_KEEPED_EVENTS = 50;
	/**
	 * The four demo events use this value plus 0 to 3, so their times sort in a fixed order.
	 */
	private static final int DEMO_EVENT_TIMESTAMP = 1355303532;
	private static final String INSERT_ZONE = "INSERT INTO "+TABLE_ZONES+" VALUES(null,?,?,?)";
	private static final String DELETE_ZONE = "DELETE FROM "+TABLE_ZONES+" WHERE ZONE_IDENT=?";
	
	/**
	 * Null means not open. The compiled statements below belong to this connection and can only be
	 * used while it is open.
	 */
	private static SQLiteDatabase db = null;
	
	private static SQLiteStatement insert_point = null;
	private static SQLiteStatement delete_point = null;
	private static SQLiteStatement mark_sent_records = null;
	private static SQLiteStatement delete_sent_records = null;
	
	private static SQLiteStatement create_track = null;
	private static SQLiteStatement update_track = null;
	
	private static SQLiteStatement insert_event = null;
	private static SQLiteStatement delete_event = null;
	private static SQLiteStatement mark_event = null;
	private static SQLiteStatement mark_photo = null;
	
	private static SQLiteStatement insert_zone = null;
	private static SQLiteStatement delete_zone = null;
	
	/**
	 * Returns the new ZONE_IDENT from executeInsert, which is -1 if the insert fails; Android's
	 * bindString rejects a null title or cell value.
	 */
	public static final long insertZone(Context ctx, int created_time, String zone_title, String zone_set_cell)
	{   
		if(db==null)open(ctx);
		insert_zone.bindLong(1, created_time);
		insert_zone.bindString(2, zone_title);
		insert_zone.bindString(3, zone_set_cell);
		return insert_zone.executeInsert();
	}
	
	/**
	 * Returns how many rows were removed, which is 0 when no zone has that ident.
	 */
	public static final long deleteZone(Context ctx, int zone_ident)
	{  
		if(db==null)open(ctx);
		delete_zone.bindLong(1, zone_ident);
		return delete_zone.executeUpdateDelete();
	}
	
	public static final AbstractList<ZoneElement> getAllZones(Context ctx)
	{
		AbstractList<ZoneElement> ret = new ArrayList<ZoneElement>();
		
		if(db==null) open(ctx);
	    
	    // Descending ident lists the most recently added zones first.
	    String selector = "SELECT ZONE_IDENT,ZONE_CREATED_TIME,ZONE_TITLE,ZONE_SET_CELL FROM "+TABLE_ZONES+" ORDER BY ZONE_IDENT DESC";
	    Cursor cursor = db.rawQuery(selector, null);
	    if (cursor.moveToFirst())
	    {
	    	do
	    	{
	    		ZoneElement tmp = new ZoneElement(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3)); 
			    ret.add(tmp);
	    	}
	    	while (cursor.moveToNext());
	    }
	    
	    // The cursor has already been used above, so this check only guards the close.
	    if(cursor!=null && !cursor.isClosed())
	    	cursor.close();
	    
	    return ret;
	}
	
	
	/**
	 * Trims old events before it inserts. Example: with 60 rows, 60 >= 50 + 10, so the 60 - 50 + 1
	 * = 11 oldest are removed, leaving 49; the insert brings the table back to 50. Returns the new
	 * EVENT_IDENT.
	 */
	public static final long insertEvent(Context ctx, int event_time, int event_status, String event_unit, String event_text, int event_type, String event_param, int event_readed)
	{
		if(db==null) open(ctx);
		
		long limit = MAX_KEEPED_EVENTS;
		long count = DatabaseUtils.queryNumEntries(db, TABLE_EVENTS);
 		if(count>=limit+limit/5)
		{
 			// Selects photo events (status 4) among the rows about to be trimmed, so their files
 			// in MAIN_DIR_PHOTO can be deleted while EVENT_PARAM is still readable; the row count
 			// is inlined into the SQL.
 			String selector = "SELECT EVENT_PARAM FROM "+TABLE_EVENTS+" WHERE EVENT_STATUS=4 AND EVENT_TIME IN (SELECT EVENT_TIME FROM "+TABLE_EVENTS+" ORDER BY EVENT_TIME LIMIT "+(count-limit+1)+")";
		    Cursor cursor = db.rawQuery(selector, null);
		    if (cursor.moveToFirst())
		    {
		    	do  
		    	{
		    		FileUtil.deleteFile(FragmentSendMessage.MAIN_DIR_PHOTO,cursor.getString(0));
		    	}
		    	while (cursor.moveToNext());
		    }
		    if(cursor!=null && !cursor.isClosed())
		    	cursor.close();
		    // The rows go only after their files, because deleting them first would lose the file
		    // names.
		    delete_event.bindLong(1, (count-limit+1));
		    delete_event.executeUpdateDelete();
		}
 		insert_event.bindLong(1, event_time);
 		insert_event.bindLong(2, event_status);
 		insert_event.bindString(3, event_unit);
 		insert_event.bindString(4, event_text);
 		insert_event.bindLong(5, event_type);
 		insert_event.bindString(6, event_param);
 		insert_event.bindLong(7, event_readed);
		return insert_event.executeInsert();
	}
	
	/**
	 * Sets EVENT_READED to 1 and returns the number of rows changed.
	 */
	public static final long markEvent(Context ctx , int event_ident)
	{
		if(db==null) open(ctx);
		mark_event.bindLong(1, event_ident);
		return mark_event.executeUpdateDelete();
	}
	
	public static final long markPhoto(Context ctx , int event_ident)
	{
		if(db==null) open(ctx);
		mark_photo.bindLong(1, event_ident);
		return mark_photo.executeUpdateDelete();
	}
	
	/**
	 * Returns the EVENT_TYPE flag set by markPhoto, or 0 when no event has this ident.
	 */
	public static int getMarkPhoto(Context ctx , int ident)
	{
		if(db==null) open(ctx);
		int ret = 0;
		String selector = "SELECT EVENT_TYPE from "+TABLE_EVENTS+" WHERE EVENT_IDENT="+ident;
	    Cursor cursor = db.rawQuery(selector, null);
	    if (cursor.moveToFirst()) ret = cursor.getInt(0);
	    if(cursor!=null && !cursor.isClosed()) cursor.close();
		return ret;
	}
	
	/**
	 * Finds a photo event (status 4) with exactly this EVENT_TIME and returns its ident, or 0 if
	 * there is none; without ORDER BY, which row is picked is not fixed when several share the
	 * time.
	 */
	public static int getPhotoIdent(Context ctx , int time)
	{
		if(db==null) open(ctx);
		int ret = 0;
		String selector = "SELECT EVENT_IDENT from "+TABLE_EVENTS+" WHERE EVENT_STATUS=4 AND EVENT_TIME="+time;
	    Cursor cursor = db.rawQuery(selector, null);
	    if (cursor.moveToFirst()) ret = cursor.getInt(0);
	    if(cursor!=null && !cursor.isClosed()) cursor.close();
		return ret;	
	}
	
	/**
	 * Deletes the row by ident, and for photo events (status 4) also deletes the file named in
	 * msg.param.
	 */
	public static final void delMessage(Context ctx, EventElement msg)
	{
		if(db==null) open(ctx);
		db.delete(TABLE_EVENTS, "EVENT_IDENT="+msg.ident, null);
		if(msg.status == 4) FileUtil.deleteFile(FragmentSendMessage.MAIN_DIR_PHOTO,msg.param);
		MainUtil.log(ctx,"DB:: Event Deleted:"+msg.ident);
	}
	
	public static final AbstractList<EventElement> getAllEvents(Context ctx)
	{
		AbstractList<EventElement> ret = new ArrayList<EventElement>();
		
		if(db==null) open(ctx);
	    
	    // Newest events come first, so the demo rows sink below newer entries.
	    String selector = "SELECT EVENT_IDENT,EVENT_TIME,EVENT_STATUS,EVENT_UNIT,EVENT_TEXT,EVENT_TYPE,EVENT_PARAM,EVENT_READED FROM "+TABLE_EVENTS+" ORDER BY EVENT_TIME DESC";
	    Cursor cursor = db.rawQuery(selector, null);
	    if (cursor.moveToFirst())
	    {
	    	do  
	    	{
	    		EventElement msg_data = new EventElement(cursor.getInt(0),cursor.getInt(1),cursor.getInt(2),cursor.getString(3),cursor.getString(4),cursor.getInt(5),cursor.getString(6),cursor.getInt(7)); 
			    ret.add(msg_data);
	    	}
	    	while (cursor.moveToNext());
	    }
	    
	    if(cursor!=null && !cursor.isClosed())
	    	cursor.close();
	    
	    return ret;
	}
	
	/**
	 * Returns null when no row has this ident.
	 */
	public static final EventElement getEvent(Context ctx, int msg_ident)
	{
		EventElement ret = null;
		
		if(db==null) open(ctx);
	    
	    String selector = "SELECT EVENT_IDENT,EVENT_TIME,EVENT_STATUS,EVENT_UNIT,EVENT_TEXT,EVENT_TYPE,EVENT_PARAM,EVENT_READED FROM "+TABLE_EVENTS+" WHERE EVENT_IDENT="+msg_ident;
	    Cursor cursor = db.rawQuery(selector, null);
	    if (cursor.moveToFirst())
	    {
	    	ret = new EventElement(cursor.getInt(0),cursor.getInt(1),cursor.getInt(2),cursor.getString(3),cursor.getString(4),cursor.getInt(5),cursor.getString(6),cursor.getInt(7)); 
	    }
	    
	    if(cursor!=null && !cursor.isClosed())
	    	cursor.close();
	    
	    return ret;
	}
	
	
	/**
	 * TRACK_LIST has no unique key, so this lookup is what keeps one row per start time; a
	 * repeated call for the same time returns without inserting.
	 */
	public static final void insertTrack(Context ctx, int track_time)
	{
		if(db==null) open(ctx);
		
	    int ret = 0;
	    String countQuery = "SELECT DATETIME FROM "+TABLE_TRACK + " where DATETIME = "+track_time;
	    Cursor cursor = db.rawQuery(countQuery, null);
	    ret = cursor.getCount();
	    
	    if(cursor!=null && !cursor.isClosed())
	    	cursor.close();
	    
	    if (ret > 0 ) return;
	   
	    create_track.bindLong(1, track_time);
	    create_track.executeInsert();
	    
	    MainUtil.log(ctx,"DB:: Track Created:"+track_time);
	}
	
	/**
	 * Updates only the row whose DATETIME matches, so nothing changes when insertTrack was not
	 * called for this time.
	 */
	public static final void updateTrack(Context ctx, int track_time, int duration, int mileage)
	{
		if(db==null) open(ctx);
		update_track.bindLong(1,duration);
 		update_track.bindLong(2,mileage);
 		update_track.bindLong(3,track_time);
 		update_track.executeUpdateDelete();
	}
	
	/**
	 * Removes the track's points as well as its summary row, using the same start time in both
	 * deletes.
	 */
	public static final void delTrack(Context ctx, int track_time)
	{
		if(db==null) open(ctx);
		
		db.delete(TABLE_POINTS, "TRACK_DATETIME="+track_time, null);
		db.delete(TABLE_TRACK, "DATETIME="+track_time, null);

		MainUtil.log(ctx,"DB:: Track Deleted:"+track_time);
	}
	
	public static final int countPointsInTrack(Context ctx, int track_time)
	{
		if(db==null) open(ctx);
		
	    int ret = 0;
	    // Counts the rows by walking the cursor's result with getCount instead of using SQL COUNT.
	    String countQuery = "SELECT  IDENT FROM "+TABLE_POINTS + " where TRACK_DATETIME="+track_time;
	    Cursor cursor = db.rawQuery(countQuery, null);
	    ret = cursor.getCount();
	    
	    if(cursor!=null && !cursor.isClosed())
	    	cursor.close();
	    
	    return ret;
	}
	
	/**
	 * Runs one point count per track while the outer cursor is still open, and lists only tracks
	 * with at least two points; the others stay stored but are hidden.
	 */
	public static final AbstractList<TrackElement> getTracks(Context ctx)
	{
		AbstractList<TrackElement> ret = new ArrayList<TrackElement>();
		if(db==null) open(ctx);
	    String selector = "SELECT DATETIME,DURATION,MILEAGE FROM "+TABLE_TRACK+" ORDER BY DATETIME DESC";
	    Cursor cursor = db.rawQuery(selector, null);
	    if (cursor.moveToFirst())
	    {
	    	do  
	    	{
	    		int track_time = cursor.getInt(0);
	    		int counts = countPointsInTrack(ctx,track_time);
	    		if (counts>=2)
	    		{
		    		TrackElement track = new TrackElement(track_time,cursor.getInt(1),cursor.getInt(2),counts); 
				    ret.add(track);
	    		}
	    	}
	    	while (cursor.moveToNext());
	    }
	    
	    if(cursor!=null && !cursor.isClosed())
	    	cursor.close();
	    
	    return ret;
	}
	
	/**
	 * The cap comes from the advanced settings. Example: with a limit of 1000, trimming starts at
	 * 1200 rows and removes 1200 - 1000 + 1 = 201 of the oldest, unsent or not, leaving 999 before
	 * this insert. Returns the new IDENT.
	 */
	public static final long insertPoint(Context ctx, int track_time, String latlon, String message)
	{ 
		if(db==null) open(ctx);
		
		long limit = FragmentSettingsAdvanced.getLimitRecords(ctx);
		long count = DatabaseUtils.queryNumEntries(db, TABLE_POINTS);
		if(count>=limit+limit/5)
		{
			delete_point.bindLong(1, (count-limit+1));
			delete_point.executeUpdateDelete();
		}
		insert_point.bindLong(1, track_time);
		insert_point.bindString(2, latlon);
		insert_point.bindString(3, message);
		return insert_point.executeInsert();
	}
	
	/**
	 * Both bounds are inclusive. Track points in the range get SENT=1 and stay stored, while
	 * points with TRACK_DATETIME 0 in the range are deleted.
	 */
	public static final void processSentPoint(Context ctx, int from_ident, int to_ident)
	{
		if(db==null) open(ctx);
	    
		mark_sent_records.bindLong(1, from_ident);
		mark_sent_records.bindLong(2, to_ident);
		mark_sent_records.executeUpdateDelete();
		delete_sent_records.bindLong(1, from_ident);
		delete_sent_records.bindLong(2, to_ident);
		delete_sent_records.executeUpdateDelete();
	}
	
	public static final ArrayList<GeoPoint> getTrackPath(Context ctx, int track_time)
	{
		ArrayList<GeoPoint> ret = new ArrayList<GeoPoint>();
		
		if(db==null) open(ctx);
	    
	    // Ordering by IDENT keeps the points in insertion order, so the path follows the route.
	    String selector = "SELECT LATLON FROM "+TABLE_POINTS+" WHERE TRACK_DATETIME="+track_time+" ORDER BY IDENT";
	    Cursor cursor = db.rawQuery(selector, null);
	    if (cursor.moveToFirst())
	    {
		    do  
		    {
		    	String temp = cursor.getString(0);
		    	// LATLON is expected as "lat,lon"; a missing comma (-1) or a leading comma (0)
		    	// skips the row, and a bad number makes parseFloat throw.
		    	int pos = temp.indexOf(',');
		    	if(pos>0)
		    	{
	        		ret.add(new GeoPoint(Float.parseFloat(temp.substring(0, pos)),Float.parseFloat(temp.substring(pos+1))));
		    	}
		    } while (cursor.moveToNext());
	    }
	    if(cursor!=null && !cursor.isClosed())
	    	cursor.close();
	    return ret;
	}
	
	
	public static final String getTrackKML(Context ctx, int track_time)
	{
		StringBuilder buf = new StringBuilder();
		
		if(db==null) open(ctx);
	    
	    // Uses the same query and row order as getTrackPath.
	    String selector = "SELECT LATLON FROM "+TABLE_POINTS+" WHERE TRACK_DATETIME="+track_time+" ORDER BY IDENT";
	    Cursor cursor = db.rawQuery(selector, null);
	    if (cursor.moveToFirst())
	    {
	    	do
		    {
		    	String temp = cursor.getString(0);
		    	int pos = temp.indexOf(',');
		    	if(pos>0)
		    	{
		    		// Swaps the order into "lon,lat", one pair per line, to match KML coordinate
		    		// order. For example "10.5,20.25" becomes "20.25,10.5\n".
		    		buf.append(temp.substring(pos+1)+","+temp.substring(0, pos)+"\n");
		    	}
		    }
		    while (cursor.moveToNext());
	    }
	    
	    if(cursor!=null && !cursor.isClosed())
	    	cursor.close();

	    return buf.toString();
	}
	
	/**
	 * Collects up to 1000 of the oldest unsent points as IDENT and MESSAGE pairs; those idents
	 * give the range that processSentPoint takes.
	 */
	public static final PacketToSend getPacketToSend(Context ctx)
	{
		PacketToSend ret = new PacketToSend();
		if(db==null) open(ctx);
	    String selector = "SELECT IDENT,MESSAGE FROM "+TABLE_POINTS+" WHERE SENT=0 ORDER BY IDENT LIMIT 1000";
	    Cursor cursor = db.rawQuery(selector, null);
	    
	    if (cursor.moveToFirst())
	    {
	    	do  
	    	{
	    		ret.append(cursor.getLong(0),cursor.getString(1));
	    	}
	    	while (cursor.moveToNext());
	    }
	    
	    if(cursor!=null && !cursor.isClosed())
	    	cursor.close();
	    return ret;
	}
	
	/**
	 * Returns the count as text and keeps "0" if the query yields no row.
	 */
	public static final String getWaitingForUpload(Context ctx)
	{
		if(db==null) open(ctx);
		String wc = "0";
	    String selector = "SELECT COUNT(*) FROM "+TABLE_POINTS+" WHERE SENT=0";
	    Cursor cursor = db.rawQuery(selector, null);
	    if (cursor.moveToFirst()) wc = cursor.getString(0); 
	    if(cursor!=null && !cursor.isClosed()) cursor.close();
	    return wc;
	}
	
	/**
	 * getWritableDatabase runs onCreate or onUpgrade when needed, so the statements can only be
	 * compiled after it returns. They are rebound and reused on every later call.
	 */
	private static void open(Context ctx)
	{
		InitDatabaseHelper hlp = new InitDatabaseHelper(ctx);
		db = hlp.getWritableDatabase();
		
		insert_point = db.compileStatement(INSERT_POINT);
		delete_point = db.compileStatement(DELETE_POINT);
		mark_sent_records = db.compileStatement(MARK_SENT);
		delete_sent_records = db.compileStatement(DELETE_SENT);
		
		create_track = db.compileStatement(CREATE_TRACK);
		update_track = db.compileStatement(UPDATE_TRACK);
		
		insert_event =  db.compileStatement(INSERT_EVENT);
		delete_event =  db.compileStatement(DELETE_EVENT);
		mark_event =  db.compileStatement(MARK_EVENT);
		mark_photo = db.compileStatement(MARK_PHOTO);
		
		insert_zone =  db.compileStatement(INSERT_ZONE);
		delete_zone =  db.compileStatement(DELETE_ZONE);
	}
	
	/**
	 * Produces text such as "POINTS: 120(waiting:15);TRACKS: 3;EVENTS: 50".
	 */
	public static final String getTableCounters(Context ctx)
	{
		if(db==null) open(ctx);
		return "POINTS: "+DatabaseUtils.queryNumEntries(db, TABLE_POINTS)+"(waiting:"+DataBaseController.getWaitingForUpload(ctx)+");TRACKS: "+DatabaseUtils.queryNumEntries(db, TABLE_TRACK)+";EVENTS: "+DatabaseUtils.queryNumEntries(db, TABLE_EVENTS);
	}
	
	/**
	 * Closes the statements before the database and sets each field to null, so the next method
	 * call goes through open again.
	 */
	public static final void close()
	{
	
		if(insert_point!=null)insert_point.close();
		insert_point = null;
		if(delete_point!=null)delete_point.close();
		delete_point = null;
		if(mark_sent_records!=null)mark_sent_records.close();
		mark_sent_records = null;
		if(delete_sent_records!=null)delete_sent_records.close();
		delete_sent_records = null;
		
		if(create_track!=null)create_track.close();
		create_track = null;
		if(update_track!=null)update_track.close();
		update_track = null;
		
		if(insert_event!=null)insert_event.close();
		insert_event = null;
		if(delete_event!=null)delete_event.close();
		delete_event = null;
		if(mark_event!=null)mark_event.close();
		mark_event = null;
		if(mark_photo!=null)mark_photo.close();
		mark_photo = null;
		
		if(insert_zone!=null)insert_zone.close();
		insert_zone = null;
		if(delete_zone!=null)delete_zone.close();
		delete_zone = null;
		
		if(db!=null && db.isOpen())db.close();
		db = null;
	}
	
	/**
	 * Creates the schema on first use and migrates older versions; it keeps the context so the
	 * demo event texts can be loaded from string resources.
	 */
	private static class InitDatabaseHelper extends SQLiteOpenHelper
	{
		private Context context = null; 
		public InitDatabaseHelper(Context ctx)
		{
			super(ctx, DB_NAME, null, DB_VERSION);
			context = ctx;
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// TRACK_LIST has no primary key; uniqueness of DATETIME depends on insertTrack
			// checking first.
			db.execSQL("CREATE TABLE "+TABLE_TRACK+" (DATETIME INTEGER,DURATION INTEGER,MILEAGE INTEGER);");
			db.execSQL("CREATE TABLE "+TABLE_POINTS+" (IDENT INTEGER PRIMARY KEY AUTOINCREMENT,TRACK_DATETIME INTEGER,SENT INTEGER,LATLON TEXT,MESSAGE TEXT);");
			db.execSQL("CREATE TABLE "+TABLE_EVENTS+" (EVENT_IDENT INTEGER PRIMARY KEY AUTOINCREMENT,EVENT_TIME INTEGER,EVENT_STATUS INTEGER,EVENT_UNIT TEXT,EVENT_TEXT TEXT,EVENT_TYPE INTEGER,EVENT_PARAM TEXT,EVENT_READED INTEGER);");
			// Seeds four demo events with statuses 3, 2, 1 and 0 and differing EVENT_PARAM values;
			// the localized texts are inlined into the SQL.
			db.execSQL("INSERT INTO "+TABLE_EVENTS+" VALUES(null,"+DEMO_EVENT_TIMESTAMP+",3,'Demo Object','"+context.getString(R.string.demo_event_alarm)+" "+context.getString(R.string.demo_event_info_long)+"',0,'',0)");
			db.execSQL("INSERT INTO "+TABLE_EVENTS+" VALUES(null,"+(DEMO_EVENT_TIMESTAMP+1)+",2,'Demo Object','"+context.getString(R.string.demo_event_warning)+" "+context.getString(R.string.demo_event_warning_map)+"',0,'P47.560245,7.582586',0)");
			db.execSQL("INSERT INTO "+TABLE_EVENTS+" VALUES(null,"+(DEMO_EVENT_TIMESTAMP+2)+",1,'Demo Object','"+context.getString(R.string.demo_event_text)+" "+context.getString(R.string.demo_event_text_image)+"',0,'*',0)");
			db.execSQL("INSERT INTO "+TABLE_EVENTS+" VALUES(null,"+(DEMO_EVENT_TIMESTAMP+3)+",0,'Demo Object','"+context.getString(R.string.demo_event_info)+" "+context.getString(R.string.demo_event_info_short)+"',0,'',0)");
			db.execSQL("CREATE TABLE "+TABLE_ZONES+" (ZONE_IDENT INTEGER PRIMARY KEY AUTOINCREMENT,ZONE_CREATED_TIME INTEGER,ZONE_TITLE TEXT,ZONE_SET_CELL TEXT);");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			
			// A version 1 database loses its stored events here: the table is dropped and rebuilt
			// with the demo rows, and the check below then adds the zones table as well.
			if (oldVersion < 2) {
				//recreate the events table with the demo events
				db.execSQL("DROP TABLE "+TABLE_EVENTS);
				db.execSQL("CREATE TABLE "+TABLE_EVENTS+" (EVENT_IDENT INTEGER PRIMARY KEY AUTOINCREMENT,EVENT_TIME INTEGER,EVENT_STATUS INTEGER,EVENT_UNIT TEXT,EVENT_TEXT TEXT,EVENT_TYPE INTEGER,EVENT_PARAM TEXT,EVENT_READED INTEGER);");
				db.execSQL("INSERT INTO "+TABLE_EVENTS+" VALUES(null,"+DEMO_EVENT_TIMESTAMP+",3,'Demo Object','"+context.getString(R.string.demo_event_alarm)+" "+context.getString(R.string.demo_event_info_long)+"',0,'',0)");
				db.execSQL("INSERT INTO "+TABLE_EVENTS+" VALUES(null,"+(DEMO_EVENT_TIMESTAMP+1)+",2,'Demo Object','"+context.getString(R.string.demo_event_warning)+" "+context.getString(R.string.demo_event_warning_map)+"',0,'P47.560245,7.582586',0)");
				db.execSQL("INSERT INTO "+TABLE_EVENTS+" VALUES(null,"+(DEMO_EVENT_TIMESTAMP+2)+",1,'Demo Object','"+context.getString(R.string.demo_event_text)+" "+context.getString(R.string.demo_event_text_image)+"',0,'*',0)");
				db.execSQL("INSERT INTO "+TABLE_EVENTS+" VALUES(null,"+(DEMO_EVENT_TIMESTAMP+3)+",0,'Demo Object','"+context.getString(R.string.demo_event_info)+" "+context.getString(R.string.demo_event_info_short)+"',0,'',0)");

			   }
			// Going from version 2 to 3 only adds the zones table; the other tables are kept as
			// they are.
			if (oldVersion < 3) {
				db.execSQL("CREATE TABLE "+TABLE_ZONES+" (ZONE_IDENT INTEGER PRIMARY KEY AUTOINCREMENT,ZONE_CREATED_TIME INTEGER,ZONE_TITLE TEXT,ZONE_SET_CELL TEXT);");
			}
		}
	}
	
	
}
