/*
 * Drives the account screens in Robolectric against a local ChatServer, and calls Account's REST
 * methods directly. Each test starts a new server and clears the static account and config state
 * with restart, so screens behave as in a new process. Screens are followed by taking the intent
 * each one starts and building the target activity from it. Background work reaches the UI only
 * when the main looper runs, which waitFor does while polling. Accounts are saved to storage, so
 * restart is also how a test checks that changes persisted.
 */
package fi.taltavel.discord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import chatserver.ChatServer;
import fi.taltavel.discord.model.Guild;
import fi.taltavel.discord.model.MemberRole;
import fi.taltavel.discord.model.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/** The account list, connection settings and sign-in from the launcher, in proxy mode against the stand-in server; and Account's REST calls. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * A new server for each test, started in setUp and stopped in tearDown.
     */
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        // Started before restart so the first screen of the test finds it already listening.
        server = new ChatServer(0, 0);
        server.start();
        restart();
    }

    @After
    public void tearDown() {
        server.stop();
        restart();
    }

    /** What a new process starts with (also left behind for the next test) */
    private static void restart() {
        // These statics outlive a test in the same JVM; clearing them makes the next launcher read
        // the saved accounts back, as signInAndManageAccounts checks after its restart calls.
        AccountStore.accounts.clear();
        AccountStore.setSelected(-1);
        AccountSelection.current = null;
        AppConfig.loaded = false;
    }

    /**
     * Runs the main looper between checks so results posted from background threads reach the
     * views. It gives up after 200 rounds of 50 ms, about ten seconds, and then fails the
     * assertion.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so each started screen can be
     * taken only once; the target class is checked before the activity is built from that intent.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText)activity.findViewById(field)).setText(text);
    }

    /**
     * Null when the field shows no error, which openLogin uses to check whether the gateway field
     * was flagged.
     */
    private static CharSequence error(Activity activity, int field) {
        return ((EditText)activity.findViewById(field)).getError();
    }

    /** Latest dialog that is not a progress dialog, its message */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null
            : shadowOf(dialog).getMessage().toString();
    }

    /**
     * An empty result when the list is hidden, as it is when no account exists.
     */
    private static Vector<String> listed(AccountListActivity launcher) {
        Vector<String> names = new Vector<String>();
        ListView list = (ListView)launcher.findViewById(R.id.accountList);
        if (list.getVisibility() == ListView.VISIBLE) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String)list.getAdapter().getItem(i));
        }
        return names;
    }

    /** Launcher, Add account, proxy settings (gateway on or off), the login screen */
    private LoginActivity openLogin(boolean gateway) {
        AccountListActivity launcher = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        launcher.findViewById(R.id.addAccountButton).performClick();
        ConnectionModeActivity connection = next(launcher, ConnectionModeActivity.class);

        connection.findViewById(R.id.proxyOption).performClick();
        ((CheckBox)connection.findViewById(R.id.gatewayCheckBox)).setChecked(gateway);
        connection.findViewById(R.id.continueButton).performClick();
        assertEquals("API URL is required", error(connection, R.id.apiUrlField).toString());
        assertEquals(gateway, error(connection, R.id.gatewayUrlField) != null);
        assertNull(shadowOf(connection).getNextStartedActivity());

        type(connection, R.id.apiUrlField, server.apiUrl());
        type(connection, R.id.gatewayUrlField, gateway ? server.gatewayUrl() : "");
        type(connection, R.id.cdnUrlField, server.cdnUrl());
        connection.findViewById(R.id.continueButton).performClick();
        return next(connection, LoginActivity.class);
    }

    /** Waits until the screen starts the next one, then opens that as the app would */
    private static <T extends Activity> T awaitNext(final Activity from, Class<T> type) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    @Test
    public void signInWithATokenFilePicked() throws Exception {
        // Two files are picked in turn: an empty one, which must be refused with a toast, and one
        // holding a token, which must sign in.
        File folder = new File(Environment.getExternalStorageDirectory(), "tokens");
        folder.mkdirs();
        new FileOutputStream(new File(folder, "empty.txt")).close();
        FileOutputStream out = new FileOutputStream(new File(folder, "token.txt"));
        out.write("alice-token\n".getBytes());
        out.close();

        LoginActivity login = openLogin(false);
        for (String file : new String[] {"empty.txt", "token.txt"}) {
            login.findViewById(R.id.tokenFileImportButton).performClick();
            // The file picker is started for a result; the same request intent is used later to
            // deliver the picker's answer.
            Intent request = shadowOf(login).getNextStartedActivity();
            FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, request).setup().get();
            ListView files = (ListView)picker.findViewById(R.id.filePicker);
            // Opens the tokens folder; its listing then begins with the parent entry.
            shadowOf(files).performItemClick(indexOf(files, "tokens/"));
            assertEquals("../", files.getAdapter().getItem(0));
            shadowOf(files).performItemClick(indexOf(files, file));
            // Choosing a file finishes the picker, and its result is fed back to the login screen
            // as the system would do.
            assertTrue(picker.isFinishing());
            shadowOf(login).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        }
        // Only the latest toast can be read; the valid file produced none after the empty file's
        // toast.
        assertEquals("Token file is empty", ShadowToast.getTextOfLatestToast());
        AccountListActivity launcher = awaitNext(login, AccountListActivity.class);
        assertEquals("[Alice]", listed(launcher).toString());
    }

    /**
     * Returns -1 when no row has that text.
     */
    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (name.equals(list.getAdapter().getItem(i))) return i;
        return -1;
    }

    /**
     * Adds three accounts through password, password with MFA, and token sign-in, then checks that
     * they persist and can be edited and deleted.
     */
    @Test
    public void signInAndManageAccounts() throws Exception {
        // Password, with field errors first
        LoginActivity login = openLogin(true);
        // With both fields empty each field gets its own error; the email format is checked next,
        // before anything is sent.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Email address is required", error(login, R.id.emailField).toString());
        assertEquals("Password is required", error(login, R.id.passwordField).toString());
        type(login, R.id.emailField, "alice");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Invalid email address", error(login, R.id.emailField).toString());

        type(login, R.id.emailField, "alice@example.com");
        type(login, R.id.passwordField, "wrong");
        login.findViewById(R.id.loginButton).performClick();
        // This error comes from the server, so it arrives as a dialog rather than a field error.
        waitFor(() -> "Login or password is invalid.".equals(dialogMessage()));

        type(login, R.id.passwordField, "alice-password");
        login.findViewById(R.id.loginButton).performClick();
        awaitNext(login, AccountListActivity.class);
        Account alice = AccountStore.accounts.elementAt(0);
        // The first account was added with the gateway option on.
        assertTrue(alice.isGatewayConnected());

        // Password with MFA, gateway off
        login = openLogin(false);
        type(login, R.id.emailField, "bob@example.com");
        type(login, R.id.passwordField, "bob-password");
        login.findViewById(R.id.loginButton).performClick();
        MfaActivity mfa = awaitNext(login, MfaActivity.class);
        mfa.findViewById(R.id.mfaVerifyButton).performClick();
        assertEquals("Code is required", error(mfa, R.id.mfaCodeField).toString());
        // A wrong code is rejected by the server and leaves the user on the MFA screen.
        type(mfa, R.id.mfaCodeField, "000000");
        mfa.findViewById(R.id.mfaVerifyButton).performClick();
        waitFor(() -> "Invalid two-factor code".equals(dialogMessage()));
        type(mfa, R.id.mfaCodeField, "123456");
        mfa.findViewById(R.id.mfaVerifyButton).performClick();
        awaitNext(mfa, AccountListActivity.class);
        // The second account was added through openLogin(false), so its gateway stays down.
        assertFalse(AccountStore.accounts.elementAt(1).isGatewayConnected());

        // Token: empty, refused, then good
        login = openLogin(true);
        login.findViewById(R.id.tokenLoginButton).performClick();
        assertEquals("Token is required", error(login, R.id.tokenField).toString());
        type(login, R.id.tokenField, "not-a-token");
        login.findViewById(R.id.tokenLoginButton).performClick();
        waitFor(() -> "401: Unauthorized".equals(dialogMessage()));
        // A refused token must not add an account.
        assertEquals(2, AccountStore.accounts.size());
        type(login, R.id.tokenField, "bob-token");
        login.findViewById(R.id.tokenLoginButton).performClick();
        AccountListActivity launcher = awaitNext(login, AccountListActivity.class);
        // The same user signed in twice gives two separate entries; duplicates are not merged.
        assertEquals("[Alice, bob, bob]", listed(launcher).toString());

        // Started again: listed from storage, with every setting kept
        restart();
        launcher = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        assertEquals("[Alice, bob, bob]", listed(launcher).toString());
        // Index 1 is the account added by password and MFA; the token it saved is the one the
        // server issued for that login.
        assertEquals("bob-token", AccountStore.accounts.elementAt(1).token);

        // Edit opens the connection screen with the account's settings
        launcher.onContextItemSelected(contextItem(R.id.accountEdit, 0));
        ConnectionModeActivity edit = next(launcher, ConnectionModeActivity.class);
        assertEquals(R.id.proxyOption, ((android.widget.RadioGroup)edit.findViewById(R.id.modeSelection)).getCheckedRadioButtonId());
        assertEquals(server.apiUrl(), ((TextView)edit.findViewById(R.id.apiUrlField)).getText().toString());
        assertTrue(((CheckBox)edit.findViewById(R.id.gatewayCheckBox)).isChecked());

        // Delete asks first, then removes and saves
        launcher.onContextItemSelected(contextItem(R.id.accountDelete, 2));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the account bob?", shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The removal is posted to the main looper, so the list is refreshed only after idling it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Alice, bob]", listed(launcher).toString());
        // Restarting and listing again shows that the deletion was saved.
        restart();
        launcher = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        assertEquals("[Alice, bob]", listed(launcher).toString());
    }

    /**
     * A plain RoboMenuItem carries no menu info, so this one reports the chosen list position as
     * both position and id.
     */
    private static RoboMenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /**
     * Calls Account directly without screens; with the gateway off, connect only signs in over
     * REST.
     */
    @Test
    public void restCalls() throws Exception {
        Account account = new Account();
        account.useProxy = true;
        account.apiUrl = server.apiUrl();
        account.gatewayEnabled = false;
        account.token = "alice-token";
        account.connect();
        // The user's id and name are known once connect returns.
        assertEquals(100000000000000001L, account.getUserId());
        assertEquals("Alice", account.getName());

        // Uncategorised channels first, then categories, each in position order
        StringBuilder groups = new StringBuilder();
        Vector channels = account.getChannels(200000000000000001L);
        for (int i = 0; i < channels.size(); i++) {
            Guild group = (Guild)channels.elementAt(i);
            groups.append(group.name).append(':');
            for (int j = 0; j < group.channels.size(); j++) {
                groups.append(((fi.taltavel.discord.model.Channel)group.channels.elementAt(j)).name).append(',');
            }
            groups.append(' ');
        }
        // The uncategorised group has a null name and comes first; channels inside each category
        // keep the server's position order.
        assertEquals("null:welcome, Info:announcements, Talk:general,Lounge, ", groups.toString());

        // Coloured roles, highest first; @everyone has no colour
        Vector roles = account.getRoles(200000000000000001L);
        // Only coloured roles are returned, which leaves two.
        assertEquals(2, roles.size());
        assertEquals("Admin", ((MemberRole)roles.elementAt(0)).name);

        // Pages oldest first, before/limit honoured
        Vector page = account.getMessages(300000000000000021L, 1235191490150400000L, 0, 2);
        assertEquals(1235169092567040000L, ((Message)page.elementAt(0)).id);
        assertEquals(1235170099200000000L, ((Message)page.elementAt(1)).id);

        // Errors carry the server's message
        try {
            account.getChannels(999);
            // Reached only if no exception was thrown, and it fails the test.
            assertTrue(false);
        } catch (ApiException e) {
            assertEquals("Unknown Guild", e.message);
        }

        // The direct message is named after the other user
        assertEquals("bob", ((fi.taltavel.discord.model.Channel)account.getDirectMessages().elementAt(0)).name);
    }
}
