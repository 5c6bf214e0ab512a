/*
 * Holds one track summary as public ints and formats it for a list row as a start date and an info
 * line.
 */
package gps.tracker.beacon.pro;

import com.bratevik.vialatm_utils.DateTimeUtil;
import com.bratevik.vialatm_utils.NumberUtil;

public final class TrackElement {
  
  public int time = 0;
  public int duration = 0;
  public int mileage = 0; 
  public int counts = 0;
  
  
  public TrackElement(int p_started, int p_duration, int p_mileage, int p_counts) {
    time = p_started;
    duration = p_duration;
    mileage = p_mileage;
    counts = p_counts;
  }

  
  public String getTitleStarted() {
    // time is in seconds; multiplying by 1000L gives milliseconds in a long, avoiding int overflow
    // for values such as 1,700,000,000.
    return DateTimeUtil.getFormatedDateTime(time * 1000L);
  }
  
  
  public String getTitleInfo() {
    // Joins duration, distance and the count in parentheses.
    return (DateTimeUtil.getFormatedDuration(duration) + ' ' + NumberUtil.formatDistance(mileage) + " (" + counts + ')');    
  }
  
  
}
