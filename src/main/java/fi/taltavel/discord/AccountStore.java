package fi.taltavel.discord;

import java.util.Vector;

/**
 * The saved accounts and the selected one; AppConfig stores both.
 */
public class AccountStore {
    public static Vector<Account> accounts = new Vector<Account>();

    /** Index into accounts, -1 when none is selected */
    static int selectedIndex = -1;

    public static Account getSelected() {
        if (selectedIndex < 0 || selectedIndex >= accounts.size()) return null;
        return accounts.elementAt(selectedIndex);
    }

    public static void setSelected(int index) {
        selectedIndex = index;
    }
}
