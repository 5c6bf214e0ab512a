/*
 * Holds one event record as public fields, with getTitle building a two-line summary of title and
 * text.
 */
package gps.tracker.beacon.pro;

public final class EventElement {

    public int ident = 0;
	public int status = 0;
	public String title = null;
	public int time = 0;
	public String event = null;
	public int type = 0;
	public String param = null;
	public int readed = 0;

	public EventElement(int p_ident, int p_time, int p_status, String p_title,
			String p_event, int p_type, String p_param, int p_readed) {
        ident = p_ident;
		status = p_status;
		title = p_title;
		time = p_time;
		event = p_event;
		type = p_type;
		param = p_param;
		readed = p_readed;
	}
	
	public String getTitle(){
		// Returns the title, a newline and the event text, or for photo events the part after
		// "###" (empty when there is none), cut to 64 characters plus "...".
		String msg = "";
		
		// status 4 is a photo event; its text is the part after "###"
		if (status!=4){
			msg = event;
		} else {
			String[] parts = event.split("###");
			if (parts.length>1){
				msg = parts[1];
			}
		}
		// A 100 character text becomes its first 64 characters followed by "...", 67 in all.
		if (msg.length()>64){
			msg = msg.substring(0,64)+"...";
		}
		
		return(title+"\n"+msg);
	}

}
