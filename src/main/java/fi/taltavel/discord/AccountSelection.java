package fi.taltavel.discord;

/**
 * The account being added or edited by the connection, login and MFA screens, and the MFA state
 * that LoginActivity hands on to MfaActivity.
 */
public class AccountSelection {
    public static Account current;

    public static String mfaTicket;
    public static String mfaLoginInstanceId;
    public static String mfaFingerprint;
}
