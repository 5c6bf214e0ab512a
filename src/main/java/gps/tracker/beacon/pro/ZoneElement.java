/*
 * Data holder for one zone: ident, creation time (which ZoneAdapter scales by 1000 before
 * formatting), title and a setcells string, all public mutable fields set by the constructor.
 */
package gps.tracker.beacon.pro;

public final class ZoneElement {

    public int    ident        = 0;
    public int    created_time = 0;
    public String title        = null;
    public String setcells    = null;

    public ZoneElement(int     newIdent,
                       int     newCreatedTime,
                       String  newTitle,
                       String  newSetcells) {
        ident        = newIdent;
        created_time = newCreatedTime;
        title        = newTitle;
        setcells     = newSetcells;
    }
}
