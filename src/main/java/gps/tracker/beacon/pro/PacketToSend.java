/*
 * Collects message text into one block and remembers the first and last idents appended;
 * getPacket() puts a <fromto> tag with those two idents in front of the block, or returns an empty
 * string if nothing was appended.
 */
package gps.tracker.beacon.pro;

public final class PacketToSend {
    private long FIRST_IDENT = Long.MIN_VALUE;
    private long LAST_IDENT = Long.MIN_VALUE;
    private StringBuilder BLOCK = null;

    public PacketToSend() {
        BLOCK = new StringBuilder();
    }

    public final void append(long ident, String msg) { //Append message
        if (FIRST_IDENT == Long.MIN_VALUE) FIRST_IDENT = ident;
        LAST_IDENT = ident;
        BLOCK.append(msg);
    }

    private final boolean isEmpty() { //True if nothing was appended yet
        return (FIRST_IDENT==Long.MIN_VALUE);
    }

    public final String getPacket() { //Get packet
        // Appending ident 7 then ident 9 gives "<fromto>7,9</fromto>" followed by both messages in
        // the order they were appended.
        return (isEmpty()? "" : "<fromto>" + FIRST_IDENT + "," + LAST_IDENT + "</fromto>" + BLOCK.toString());
    }
}
