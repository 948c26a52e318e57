/*
 * Starts the launcher under Robolectric and checks the empty-state views. It then clicks the first
 * menu item twice: first with nothing listening on the port, then with a TlsTestServer running.
 * Each result shows up as an alert dialog some time after the click, so AccountsTest.waitFor polls
 * for it and message() reads its text.
 */
package fi.taltavel.discord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import fi.taltavel.crypto.TlsTestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher with no accounts, and its "Test TLS" menu item against a local TLS 1.2 server at discord.com:8443. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsNoAccountsAndTestsTls() throws Exception {
        AccountListActivity activity = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noAccountsText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.accountList).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addAccountButton).getVisibility());

        // Nothing listens yet
        shadowOf(activity).clickMenuItem(0);
        AccountsTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(message().contains("TLS FAILED: java.net.ConnectException"));
        // Clears the first dialog so the next waitFor only succeeds on the dialog of the second
        // click.
        ShadowAlertDialog.reset();

        TlsTestServer server = new TlsTestServer(8443);
        try {
            shadowOf(activity).clickMenuItem(0);
            AccountsTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertTrue(message(), message().contains("TLS OK"));
            assertTrue(server.lastRequest.startsWith("GET / HTTP/1.1\r\nHost: discord.com\r\n"));
        } finally {
            // Stopped in finally so the port is freed even when an assertion above fails.
            server.stop();
        }
    }

    private static String message() {
        // Throws NullPointerException when no dialog is shown, which is why every call follows a
        // waitFor.
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
