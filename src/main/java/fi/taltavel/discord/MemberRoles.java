package fi.taltavel.discord;

import java.util.Hashtable;

/**
 * Name colours of guild members, keyed by user id + guild id; 0 means no colour.
 */
public class MemberRoles {
    private static final Hashtable colors = new Hashtable();

    /** True while a member request (gateway op 8) waits for its chunk */
    public static boolean requestPending;

    public static void setColor(long key, int color) {
        colors.put(new Long(key), new Integer(color));
    }

    public static boolean has(long key) {
        return colors.containsKey(new Long(key));
    }

    public static int getColor(long key) {
        Integer color = (Integer)colors.get(new Long(key));
        return color != null ? color.intValue() : 0;
    }
}
