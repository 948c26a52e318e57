package fi.taltavel.discord;

import json.JsonArray;
import json.JsonObject;
import json.JsonUtil;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.Vector;

/**
 * The account's real-time gateway: a WebSocket that identifies with the token, heartbeats, and
 * hands each event to every registered GatewayListener (on this connection's thread).
 */
public class GatewayConnection extends WebSocketClient {
    private static final Vector listeners = new Vector();

    private final Account account;
    private final Object readyLock = new Object();
    private Thread heartbeat;
    /** Sequence number of the last dispatch, null before the first one */
    private Long lastSequence;

    /** True from READY until the connection closes */
    volatile boolean ready;

    public GatewayConnection(Account account) throws Exception {
        super(new URI(account.getGatewayUrl()));
        this.account = account;
    }

    public static void addListener(GatewayListener listener) {
        if (!listeners.contains(listener)) listeners.addElement(listener);
    }

    public static void removeListener(GatewayListener listener) {
        listeners.removeElement(listener);
    }

    /** Opens the connection and waits until READY arrives or the connection fails (at most 10 s more) */
    void connectAndWait() throws InterruptedException {
        connectBlocking();
        synchronized (readyLock) {
            if (isOpen() && !ready) readyLock.wait(10000);
        }
    }

    public void send(JsonObject payload) {
        send(payload.toJson());
    }

    public void onOpen(ServerHandshake handshake) {
    }

    public void onMessage(String text) {
        JsonObject payload = (JsonObject)JsonUtil.parseValue(text);
        long op = payload.getLong("op");

        if (op == 10) {
            // HELLO: identify, then heartbeat at the interval the server gives
            startHeartbeat(payload.getJsonObject("d").getLong("heartbeat_interval"));

            JsonObject properties = new JsonObject();
            properties.put("os", "Android");
            properties.put("browser", "Discord Android");
            properties.put("device", "Android");

            JsonObject d = new JsonObject();
            d.put("token", account.token);
            d.putObject("properties", properties);

            JsonObject identify = new JsonObject();
            identify.put("op", 2);
            identify.putObject("d", d);
            send(identify);
        }
        else if (op == 0) {
            Object sequence = payload.has("s") ? payload.get("s") : null;
            if (sequence != null) lastSequence = Long.valueOf(JsonUtil.toLong(sequence));

            // Events whose data is not an object are none of the listeners'
            Object data = payload.get("d");
            if (data instanceof JsonObject) dispatch(payload.getString("t"), (JsonObject)data);
        }
    }

    private void dispatch(String type, JsonObject data) {
        Object[] targets = listeners.toArray();

        for (int i = 0; i < targets.length; i++) {
            GatewayListener listener = (GatewayListener)targets[i];

            if (type.equals("READY")) {
                listener.onGatewayReady();
                listener.onGatewayReadyState(data.optJsonArray("guilds", new JsonArray()));
            }
            else if (type.equals("GUILD_CREATE")) listener.onGuildCreate(data);
            else if (type.equals("GUILD_UPDATE")) listener.onGuildUpdate(data);
            else if (type.equals("MESSAGE_CREATE")) listener.onMessageCreate(data);
            else if (type.equals("MESSAGE_UPDATE")) listener.onMessageUpdate(data);
            else if (type.equals("MESSAGE_DELETE")) listener.onMessageDelete(data);
            else if (type.equals("TYPING_START")) listener.onTypingStart(data);
            else if (type.equals("GUILD_MEMBERS_CHUNK")) listener.onGuildMembersChunk(data);
        }

        // connectAndWait returns once the listeners have had READY
        if (type.equals("READY")) {
            ready = true;
            synchronized (readyLock) {
                readyLock.notifyAll();
            }
        }
    }

    private void startHeartbeat(final long interval) {
        heartbeat = new Thread() {
            public void run() {
                try {
                    while (isOpen()) {
                        Thread.sleep(interval);

                        JsonObject beat = new JsonObject();
                        beat.put("op", 1);
                        beat.put("d", lastSequence);
                        send(beat);
                    }
                }
                catch (Exception e) {}
            }
        };
        heartbeat.start();
    }

    /** Both a refused token and a lost connection end here; every listener hears of it */
    public void onClose(int code, String reason, boolean remote) {
        ready = false;
        if (heartbeat != null) heartbeat.interrupt();
        synchronized (readyLock) {
            readyLock.notifyAll();
        }

        String message = (reason != null && reason.length() != 0) ? reason : "Gateway connection closed (" + code + ")";
        Object[] targets = listeners.toArray();
        for (int i = 0; i < targets.length; i++) {
            ((GatewayListener)targets[i]).onGatewayError(message);
        }
    }

    /** Errors that end the connection are followed by onClose */
    public void onError(Exception e) {
        e.printStackTrace();
    }
}
