/*
 * Drives one Account through a gateway session against a local ChatServer and checks that a
 * refused identify is reported. One anonymous GatewayListener turns each callback into a short
 * string in the events Vector. setUp registers it through the static
 * GatewayConnection.addListener, and tearDown removes it so it does not outlive the test. Events
 * can arrive after the call that caused them returns, so the tests wait for each one with await
 * instead of checking at once. Vector keeps the adds and the reads synchronized.
 */
package fi.taltavel.discord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import chatserver.ChatServer;
import fi.taltavel.discord.model.Message;
import json.JsonArray;
import json.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

/** The gateway against the stand-in server, and edits through the PATCH override. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    /**
     * Channel that messages and typing go to; ChatServer answers 404 Unknown Channel for an id
     * that its seed does not hold.
     */
    static final long GENERAL = 300000000000000021L;

    private ChatServer server;
    private final Vector<String> events = new Vector<String>();

    private final GatewayListener recorder = new GatewayListener() {
        public void onGatewayReady() { events.add("READY"); }
        public void onGatewayReadyState(JsonArray guilds) { events.add("guilds " + guilds.getLength()); }
        public void onGuildCreate(JsonObject guild) { }
        public void onGuildUpdate(JsonObject guild) { }
        public void onGatewayError(String message) { events.add("error " + message); }
        public void onMessageCreate(JsonObject data) { events.add("create " + data.getString("content")); }
        public void onMessageUpdate(JsonObject data) { events.add("update " + data.getString("content")); }
        public void onMessageDelete(JsonObject data) { events.add("delete " + data.getString("id")); }
        public void onTypingStart(JsonObject data) { events.add("typing " + data.getString("user_id")); }
        public void onGuildMembersChunk(JsonObject data) { events.add("chunk " + data.getJsonArray("members").getLength()); }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 for both HTTP and gateway lets the server take free ports; account() then reads
        // the chosen ones back through apiUrl() and gatewayUrl().
        server = new ChatServer(0, 0);
        server.start();
        GatewayConnection.addListener(recorder);
    }

    @After
    public void tearDown() {
        GatewayConnection.removeListener(recorder);
        server.stop();
    }

    private Account account(String token) {
        Account account = new Account();
        account.useProxy = true;
        account.apiUrl = server.apiUrl();
        account.gatewayUrl = server.gatewayUrl();
        account.token = token;
        return account;
    }

    /**
     * Polls every 50 ms for at most 200 rounds, about 10 seconds, then fails with the whole
     * recorded list in the message.
     */
    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 200 && !events.contains(event); i++) Thread.sleep(50);
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    @Test
    public void liveEvents() throws Exception {
        Account alice = account("alice-token");
        alice.connect();
        assertTrue(alice.isGatewayConnected());
        // Compared exactly and without await, so this relies on connect() returning only after
        // READY and its guild list were delivered; guilds 1 is the one guild the seed gives this
        // token's user.
        assertEquals("[READY, guilds 1]", events.toString());

        Message sent = alice.sendMessage(GENERAL, "over the gateway", null, false);
        await("create over the gateway");

        // PATCH is refused by the HTTP layer: sent again as POST with X-HTTP-Method-Override
        Message edited = alice.editMessage(sent, "edited");
        assertEquals("edited", edited.content);
        assertTrue(edited.isEdited);
        await("update edited");

        alice.sendTyping(GENERAL);
        // The typing event comes back to the sender as well, since the server dispatches to every
        // identified connection; the id is the one the server reports as user_id for this token.
        await("typing 100000000000000001");

        JsonArray ids = new JsonArray();
        ids.put("100000000000000002");
        JsonObject d = new JsonObject();
        d.put("guild_id", "200000000000000001");
        d.putObject("user_ids", ids);
        JsonObject request = new JsonObject();
        // Op 8 asks for guild members; the server puts each known id under members and the rest
        // under not_found, so one known id gives chunk 1.
        request.put("op", 8);
        request.putObject("d", d);
        alice.gatewayConnection.send(request);
        await("chunk 1");

        alice.deleteMessage(edited);
        // Editing kept the id, so the delete event names sent.id.
        await("delete " + sent.id);
    }

    @Test
    public void refusedToken() throws Exception {
        GatewayConnection connection = new GatewayConnection(account("stolen-token"));
        connection.connectAndWait();
        await("error Authentication failed");
        // The 4004 close came instead of READY, so the connection never became ready.
        assertFalse(connection.ready);
    }
}
