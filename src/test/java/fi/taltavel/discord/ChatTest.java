/*
 * Runs the main screen, the channel list and the chat screen in Robolectric against a local
 * ChatServer whose data matches the ids below. Each test starts a new server and a single selected
 * account that uses it, with the gateway enabled. Activities are kept so tearDown can close them
 * before the server stops. The server's own state is checked over plain HTTP, with Alice's token
 * through serverMessages and with Bob's through asBob, and one test also joins the gateway as Bob
 * with a WebSocket client. Most checks poll with waitFor, which runs the main looper so results
 * from background threads reach the views.
 */
package fi.taltavel.discord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import chatserver.ChatServer;
import com.android.internal.view.menu.ContextMenuBuilder;
import fi.taltavel.discord.model.Message;
import fi.taltavel.util.HexChars;
import json.JsonArray;
import json.JsonObject;
import json.JsonUtil;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Vector;
import java.util.concurrent.Callable;

/** Main screen, channel list and chat against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Ids in the server's data, as the assertions on lists, intents and pages show.
     */
    static final long GUILD = 200000000000000001L, GENERAL = 300000000000000021L, DM = 400000000000000001L;
    static final long ALICE = 100000000000000001L, BOB = 100000000000000002L;
    /**
     * Bob's message at list position 2 when the general channel's four messages are loaded;
     * replies are expected to refer to it.
     */
    static final long BOB_MESSAGE = 1235170099200000000L;

    private ChatServer server;
    private Account account;
    /**
     * Every activity a test starts, so tearDown can pause, stop and destroy each one.
     */
    private final Vector<ActivityController<?>> controllers = new Vector<>();

    @Before
    public void setUp() throws Exception {
        server = new ChatServer(0, 0);
        server.start();
        account = new Account();
        account.useProxy = true;
        account.apiUrl = server.apiUrl();
        account.gatewayUrl = server.gatewayUrl();
        account.cdnUrl = server.cdnUrl();
        account.gatewayEnabled = true;
        account.token = "alice-token";
        AccountStore.accounts.clear();
        AccountStore.accounts.add(account);
        AccountStore.setSelected(0);
        // Restored in every setUp because one test lowers the page size to 2.
        AppConfig.messageLoadCount = 50;
        AppConfig.sendTypingIndicator = true;
        // A static flag that would otherwise carry over from an earlier test.
        MemberRoles.requestPending = false;
    }

    @After
    public void tearDown() {
        // Activities are torn down first so their background work ends while the server is still
        // up.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        server.stop();
    }

    /**
     * Each round lets 10 ms of looper time pass, which runs delayed posts as well as immediate
     * ones. It gives up after 400 rounds of about 30 ms, then fails with a message.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    // The channel's messages as the server holds them, newest first
    private JsonArray serverMessages(long channelId) throws Exception {
        // A limit of 100 returns all of the few messages the tests create.
        HttpURLConnection c = (HttpURLConnection)new URL(server.apiUrl() + "/channels/" + channelId + "/messages?limit=100").openConnection();
        c.setRequestProperty("Authorization", "alice-token");
        return (JsonArray)JsonUtil.parseValue(HexChars.toText(HexChars.readAll(c.getInputStream())));
    }

    // A context menu item as chosen on the message at position
    private static RoboMenuItem menuItem(int id, final int position) {
        return new RoboMenuItem(id) {
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    @Test
    public void mainScreenListsGuildAndDirectMessage() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        ListView list = main.findViewById(R.id.mainList);
        // Two rows are expected: the one guild and the one direct message.
        waitFor(() -> list.getCount() == 2);
        assertEquals("Test Guild", list.getItemAtPosition(0));
        assertEquals("bob", list.getItemAtPosition(1));
        // The user id is known once the main screen has loaded.
        assertEquals(ALICE, account.getUserId());

        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(GUILD, intent.getLongExtra("guildId", 0));
        assertEquals("Test Guild", intent.getStringExtra("guildName"));

        shadowOf(list).performItemClick(1);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        // A direct message has no guild, so the intent carries 0.
        assertEquals(0L, intent.getLongExtra("guildId", -1));
        assertEquals(DM, intent.getLongExtra("channelId", 0));
        assertEquals("bob", intent.getStringExtra("channelName"));
    }

    @Test
    public void mainScreenShowsLoadError() throws Exception {
        account.token = "bad-token";
        // The server refuses this token, and the screen must show an error dialog.
        start(MainActivity.class, new Intent());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void channelListGroupsUnderCategoriesAndOpensTextChannels() throws Exception {
        ChannelListActivity activity = start(ChannelListActivity.class,
            new Intent().putExtra("guildId", GUILD).putExtra("guildName", "Test Guild"));
        ListView list = activity.findViewById(R.id.channelList);
        // Six rows: an uncategorised channel, then each category header followed by its channels.
        waitFor(() -> list.getCount() == 6);
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 6; i++) rows.append(((TextView)adapter.getView(i, null, list)).getText()).append('|');
        assertEquals("welcome|Info|announcements|Talk|general|Lounge|", rows.toString());
        // Position 1 is the Info header, which cannot be chosen.
        assertFalse(adapter.isEnabled(1));
        // Before the gateway is up, no guild is subscribed.
        assertTrue(account.subscribedGuilds.isEmpty());

        // With the gateway up, the typing subscription is sent once
        account.connect();
        // Opening the list a second time must leave exactly one subscription, not add the guild
        // again.
        for (int i = 0; i < 2; i++) {
            start(ChannelListActivity.class, new Intent().putExtra("guildId", GUILD));
            waitFor(() -> account.subscribedGuilds.size() == 1);
        }

        // Position 5 is Lounge, which the screen does not open.
        shadowOf(list).performItemClick(5);
        assertEquals("This channel type is not supported yet", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Position 4 is general.
        shadowOf(list).performItemClick(4);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(GUILD, intent.getLongExtra("guildId", 0));
        assertEquals(GENERAL, intent.getLongExtra("channelId", 0));
        assertEquals("general", intent.getStringExtra("channelName"));
    }

    @Test
    public void channelListRetriesAfterAFailure() throws Exception {
        // With the server down the load fails; the server is then started again before retry is
        // pressed.
        server.stop();
        ChannelListActivity activity = start(ChannelListActivity.class, new Intent().putExtra("guildId", GUILD));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        server.start();
        ((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = activity.findViewById(R.id.channelList);
        waitFor(() -> list.getCount() == 6);
    }

    private ChatActivity openGeneral(int count) throws Exception {
        // The gateway is connected first so the chat receives live events from the start; the
        // method waits for count rows.
        account.connect();
        waitFor(() -> account.isGatewayConnected());
        ChatActivity chat = start(ChatActivity.class, new Intent().putExtra("guildId", GUILD)
            .putExtra("channelId", GENERAL).putExtra("channelName", "general"));
        ListView list = chat.findViewById(R.id.messageList);
        waitFor(() -> list.getCount() == count);
        return chat;
    }

    @Test
    public void chatLoadsOlderPageGroupsAndColoursNames() throws Exception {
        // Two at a time: the newest two, then the older two once the list's top shows
        AppConfig.messageLoadCount = 2;
        ChatActivity chat = openGeneral(4);
        ListView list = chat.findViewById(R.id.messageList);
        for (int i = 1; i < 4; i++) {
            // Ids rise down the list, so the oldest message sits at the top.
            assertTrue(((Message)list.getItemAtPosition(i - 1)).id < ((Message)list.getItemAtPosition(i)).id);
        }
        // Role colours are looked up by user id plus guild id and are fetched in the background,
        // so rows are checked only after both are known.
        waitFor(() -> MemberRoles.has(ALICE + GUILD) && MemberRoles.has(BOB + GUILD));

        ListAdapter adapter = list.getAdapter();
        View first = adapter.getView(0, null, list);
        // The author name takes its colour from the member's role.
        assertEquals(0xFFE74C3C, ((TextView)first.findViewById(R.id.messageAuthor)).getCurrentTextColor());
        assertTrue(((TextView)first.findViewById(R.id.messageContent)).getText().toString().startsWith("Welcome to Test Guild, @bob!"));
        // Alice again a minute later: no header; Bob's 11:30 message after his 10:05 one: a new group
        assertEquals(View.GONE, adapter.getView(1, null, list).findViewById(R.id.messageHeader).getVisibility());
        View bob = adapter.getView(3, null, list);
        assertEquals(View.VISIBLE, bob.findViewById(R.id.messageHeader).getVisibility());
        assertEquals(0xFF3498DB, ((TextView)bob.findViewById(R.id.messageAuthor)).getCurrentTextColor());
    }

    /**
     * Sends, replies with and without ping, edits, copies and deletes one of Alice's messages,
     * checking both the list and the server after each step.
     */
    @Test
    public void chatSendsRepliesEditsCopiesAndDeletes() throws Exception {
        ChatActivity chat = openGeneral(4);
        ListView list = chat.findViewById(R.id.messageList);
        EditText composer = chat.findViewById(R.id.messageComposer);
        View send = chat.findViewById(R.id.sendButton);

        composer.setText("Hello there");
        send.performClick();
        // The composer is cleared only after the send succeeds, so both conditions are checked
        // together.
        waitFor(() -> list.getCount() == 5 && composer.length() == 0);
        Message sent = (Message)list.getItemAtPosition(4);
        // The server lists newest first, so index 0 is the message just sent.
        assertEquals("Hello there", serverMessages(GENERAL).getJsonObject(0).getString("content"));

        // Replies to Bob, with the ping on (the default), then off
        for (boolean ping : new boolean[] {true, false}) {
            // Position 2 is Bob's message; the ping toggle is set after the reply is chosen.
            chat.onContextItemSelected(menuItem(R.id.messageReply, 2));
            ((ToggleButton)chat.findViewById(R.id.ping_toggle)).setChecked(ping);
            composer.setText("Reply " + ping);
            send.performClick();
            int count = ping ? 6 : 7;
            waitFor(() -> list.getCount() == count && composer.length() == 0);
            JsonObject reply = serverMessages(GENERAL).getJsonObject(0);
            // The server stores the message as a reply, which this type value identifies.
            assertEquals(19, reply.getLong("type"));
            assertEquals(Long.toString(BOB_MESSAGE), reply.getJsonObject("referenced_message").getString("id"));
            // Bob's id appears among the mentions only when the ping is on.
            assertEquals(ping, reply.getJsonArray("mentions").toJson().contains(Long.toString(BOB)));
        }

        // Edit puts the message's text in the composer, and the next send edits it instead of
        // adding a message, so the count stays at 7.
        chat.onContextItemSelected(menuItem(R.id.messageEdit, 4));
        assertEquals("Hello there", composer.getText().toString());
        composer.setText("Hello again");
        send.performClick();
        waitFor(() -> composer.length() == 0 && ((Message)list.getItemAtPosition(4)).content.equals("Hello again"));
        assertTrue(((Message)list.getItemAtPosition(4)).isEdited);
        View edited = list.getAdapter().getView(4, null, list);
        assertEquals(View.VISIBLE, edited.findViewById(R.id.messageEdited).getVisibility());
        assertEquals("Hello again", ((TextView)edited.findViewById(R.id.messageContent)).getText().toString());
        // Two newer replies now sit ahead of the edited message in the server's newest-first
        // order.
        assertEquals("Hello again", serverMessages(GENERAL).getJsonObject(2).getString("content"));

        chat.onContextItemSelected(menuItem(R.id.messageCopy, 4));
        ClipboardManager clipboard = (ClipboardManager)chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello again", clipboard.getText().toString());

        // Delete asks first
        chat.onContextItemSelected(menuItem(R.id.messageDelete, 4));
        // Nothing is deleted until the dialog is confirmed.
        assertEquals(7, serverMessages(GENERAL).getLength());
        ((AlertDialog)ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 6);
        // The deleted message's id no longer appears anywhere in the channel.
        assertFalse(serverMessages(GENERAL).toJson().contains(Long.toString(sent.id)));
    }

    // A request of Bob's to the server's API, as curl would send it
    private JsonObject asBob(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection)new URL(server.apiUrl() + path).openConnection();
        // HttpURLConnection refuses PATCH, so it goes as POST naming the method
        c.setRequestMethod(method.equals("PATCH") ? "POST" : method);
        c.setRequestProperty("X-HTTP-Method-Override", method);
        c.setRequestProperty("Authorization", "bob-token");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(HexChars.stringToBytes(body));
        }
        String text = HexChars.toText(HexChars.readAll(c.getInputStream())).trim();
        // Returns null for an empty body, as the typing and delete requests give.
        return text.length() == 0 ? null : (JsonObject)JsonUtil.parseValue(text);
    }

    @Test
    public void chatShowsOthersMessagesEditsDeletesAndTypingLive() throws Exception {
        ChatActivity chat = openGeneral(4);
        ListView list = chat.findViewById(R.id.messageList);
        TextView typing = chat.findViewById(R.id.typingIndicator);

        asBob("POST", "/channels/" + GENERAL + "/typing", null);
        // Bob's typing reaches Alice's chat as a live event over the gateway.
        waitFor(() -> typing.getVisibility() == View.VISIBLE);
        assertEquals("bob is typing…", typing.getText().toString());

        JsonObject created = asBob("POST", "/channels/" + GENERAL + "/messages", "{\"content\":\"Live **news**\"}");
        waitFor(() -> list.getCount() == 5);
        // Bob's message arriving hides the typing line.
        assertEquals(View.GONE, typing.getVisibility());
        View row = list.getAdapter().getView(4, null, list);
        // The bold markers are rendered as formatting, so the plain text loses them.
        assertEquals("Live news", ((TextView)row.findViewById(R.id.messageContent)).getText().toString());

        String path = "/channels/" + GENERAL + "/messages/" + created.getString("id");
        asBob("PATCH", path, "{\"content\":\"Live edit\"}");
        waitFor(() -> ((Message)list.getItemAtPosition(4)).content.equals("Live edit"));
        row = list.getAdapter().getView(4, null, list);
        assertEquals("Live edit", ((TextView)row.findViewById(R.id.messageContent)).getText().toString());

        // A delete by Bob removes the row without a reload.
        asBob("DELETE", path, null);
        waitFor(() -> list.getCount() == 4);
    }

    @Test
    public void chatMenuEmptyComposerAndTyping() throws Exception {
        final Vector<String> bobSees = new Vector<>();
        // Joins the gateway as Bob by sending his token on open, and records every frame Bob
        // receives.
        WebSocketClient bob = new WebSocketClient(new URI(server.gatewayUrl())) {
            public void onOpen(ServerHandshake handshake) {
                send("{\"op\":2,\"d\":{\"token\":\"bob-token\",\"properties\":{}}}");
            }
            public void onMessage(String message) { bobSees.add(message); }
            public void onClose(int code, String reason, boolean remote) { }
            public void onError(Exception e) { }
        };
        bob.connectBlocking();
        ChatActivity chat = openGeneral(4);
        ListView list = chat.findViewById(R.id.messageList);

        // Edit and Delete only on the user's own messages
        ContextMenuBuilder menu = new ContextMenuBuilder(chat);
        // Position 2 is Bob's message, so Edit and Delete are hidden; position 0 is Alice's own
        // message.
        chat.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 2, 0));
        assertFalse(menu.findItem(R.id.messageEdit).isVisible());
        assertFalse(menu.findItem(R.id.messageDelete).isVisible());
        menu = new ContextMenuBuilder(chat);
        chat.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertTrue(menu.findItem(R.id.messageEdit).isVisible());
        assertTrue(menu.findItem(R.id.messageDelete).isVisible());

        // Blank text sends nothing, but typing is sent while writing
        EditText composer = chat.findViewById(R.id.messageComposer);
        // Whitespace alone is not sent, but typing in the composer still sends a typing event that
        // Bob sees with Alice's id.
        composer.setText("   ");
        chat.findViewById(R.id.sendButton).performClick();
        waitFor(() -> bobSees.toString().contains("TYPING_START"));
        for (String frame : bobSees) {
            if (frame.contains("TYPING_START")) assertTrue(frame.contains(Long.toString(ALICE)));
        }
        // The server and the list still hold the four original messages.
        assertEquals(4, serverMessages(GENERAL).getLength());
        assertEquals(4, list.getCount());
        bob.closeBlocking();
    }
}
