package gps.tracker.beacon.pro;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

/**
 * Reads the serving cell of the phone as "mcc,mnc,lac,cid"; the text is empty when the cell is
 * unknown.
 */
public final class SupervisorCellid {

    private static SupervisorCellid instance = null;
    private Context context = null;

    private SupervisorCellid(Context context) {
        this.context = context.getApplicationContext();
    }

    public static final SupervisorCellid getInstance(Context context) {
        // The first caller's application context is kept for the life of the process.
        if (instance == null) instance = new SupervisorCellid(context);
        return instance;
    }

    public final String printActiveCellLocation() {
        String ret = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The operator is the mcc (3 digits) followed by the mnc (2 or 3 digits).
            String operator = tm.getNetworkOperator();
            CellLocation location = tm.getCellLocation();
            // More than 3 characters leaves a nonempty mnc: "310260" becomes "310" and "260". A
            // CDMA or absent cell fails the instanceof check.
            if (operator != null && operator.length() > 3 && location instanceof GsmCellLocation) {
                GsmCellLocation gsm = (GsmCellLocation) location;
                // -1 stands for an unknown lac or cid.
                if (gsm.getCid() != -1 && gsm.getLac() != -1) {
                    ret = operator.substring(0, 3) + "," + operator.substring(3) + "," + gsm.getLac() + "," + gsm.getCid();
                }
            }
        } catch (Exception e) {
        }
        return ret;
    }
}
