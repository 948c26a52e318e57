/*
 * Keeps the app's settings and saved accounts in static fields, and moves them to and from one
 * JSON string in a private SharedPreferences entry. load fills the fields and AccountStore from
 * that string and keeps the defaults when nothing has been saved. save writes the current state
 * back, including every account's credentials and the selected index. load sets loaded first, so
 * ActivityHelper does not call it again.
 */
package fi.taltavel.discord;

import android.content.Context;

import json.JsonArray;
import json.JsonObject;
import json.JsonUtil;

/**
 * The app's settings, the accounts and the selected account, kept in the app's storage as one
 * JSON text.
 */
public class AppConfig {
    public static int messageLoadCount = 50;
    public static boolean sendTypingIndicator = true;
    public static boolean lightTheme = false;

    /** Set once load() has run in this process */
    static boolean loaded;

    /**
     * load and save must use this same file name and key.
     */
    private static final String PREFS = "config", KEY = "config";

    public static void load(Context context) {
        loaded = true;
        String text = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        // Nothing saved yet, so the field defaults stay and AccountStore is left as it is.
        if (text == null) return;

        JsonObject config = (JsonObject)JsonUtil.parseValue(text);
        messageLoadCount = (int)config.optLong("messageLoadCount", 50);
        sendTypingIndicator = config.optBoolean("sendTypingIndicator", true);
        lightTheme = config.optBoolean("lightTheme", false);

        // Cleared first, so a second load does not add the accounts twice.
        AccountStore.accounts.removeAllElements();
        JsonArray accounts = config.getJsonArray("accounts");
        for (int i = 0; i < accounts.getLength(); i++) {
            JsonObject a = accounts.getJsonObject(i);
            Account account = new Account();
            account.useProxy = a.optBoolean("useProxy", false);
            account.apiUrl = a.optString("apiUrl", null);
            account.gatewayUrl = a.optString("gatewayUrl", null);
            account.cdnUrl = a.optString("cdnUrl", null);
            account.gatewayEnabled = a.optBoolean("gatewayEnabled", true);
            account.email = a.optString("email", null);
            account.password = a.optString("password", null);
            account.token = a.optString("token", null);
            // userName is stored so that getName can answer without a request. userId is not
            // stored, so it stays 0 until connect, and MainActivity relies on that.
            account.userName = a.optString("userName", null);
            AccountStore.accounts.addElement(account);
        }
        // A saved index that is out of range makes getSelected return null.
        AccountStore.setSelected((int)config.optLong("selected", -1));
    }

    public static void save(Context context) {
        JsonArray accounts = new JsonArray();
        for (int i = 0; i < AccountStore.accounts.size(); i++) {
            Account account = AccountStore.accounts.elementAt(i);
            JsonObject a = new JsonObject();
            a.put("useProxy", account.useProxy);
            a.put("apiUrl", account.apiUrl);
            a.put("gatewayUrl", account.gatewayUrl);
            a.put("cdnUrl", account.cdnUrl);
            a.put("gatewayEnabled", account.gatewayEnabled);
            a.put("email", account.email);
            a.put("password", account.password);
            a.put("token", account.token);
            a.put("userName", account.userName);
            accounts.put(a);
        }
        JsonObject config = new JsonObject();
        config.put("messageLoadCount", messageLoadCount);
        config.put("sendTypingIndicator", sendTypingIndicator);
        config.put("lightTheme", lightTheme);
        config.put("selected", AccountStore.selectedIndex);
        config.putObject("accounts", accounts);

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, config.toJson()).commit();
    }
}
