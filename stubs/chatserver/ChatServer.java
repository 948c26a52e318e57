/*
 * Stand-in of the chat service's REST API, gateway and CDN for runs and tests, written from the app's own calls.
 * On 127.0.0.1 only; state in memory, seeded from stubs/chatserver/seed.json (read from the project folder).
 * Run: java chatserver.ChatServer [httpPort [gatewayPort]]; it prints the URLs for the app's proxy settings.
 */
package chatserver;

import java.io.*;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import json.JsonArray;
import json.JsonObject;
import json.JsonUtil;

public class ChatServer {
    static final long EPOCH = 1420070400000L; // snowflake ids: milliseconds since this, shifted left by 22
    static final String API = "/api/v9";
    // Routes that need a token; other paths (but the fingerprint and the two sign-in calls) are 404
    static final String ROUTES = "|GET /users/@me|GET /users/@me/guilds|GET /users/@me/channels|GET /guilds/#/channels"
        + "|GET /guilds/#/roles|GET /channels/#/messages|POST /channels/#/messages|PATCH /channels/#/messages/#"
        + "|DELETE /channels/#/messages/#|POST /channels/#/typing|";
    static final Pattern MENTION = Pattern.compile("<@!?(\\d+)>");

    private int httpPort, wsPort;
    private HttpServer http;
    private ExecutorService pool;
    private Gateway gateway;

    private final Vector users = new Vector();          // seed users (with email, password, token, mfa_code)
    private final Hashtable guilds = new Hashtable();   // id -> seed guild (roles, members, channels, emojis)
    private final Hashtable channels = new Hashtable(); // id -> guild channel (with guild_id) or DM (recipients = ids)
    private final Hashtable messages = new Hashtable(); // channel id -> Vector of message JSON, oldest first
    private final Hashtable emojis = new Hashtable();   // emoji id -> name
    private final Hashtable tickets = new Hashtable();  // MFA ticket -> {user, login_instance_id}
    private long lastId;

    public ChatServer(int httpPort, int wsPort) {
        this.httpPort = httpPort;
        this.wsPort = wsPort;
        try {
            load();
        }
        catch (IOException e) {
            throw new IllegalStateException("Cannot read the seed: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                                           args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        server.start();
        System.out.println("Stand-in chat server running. Enter in the app's proxy settings:");
        System.out.println("  API:     " + server.apiUrl());
        System.out.println("  Gateway: " + server.gatewayUrl());
        System.out.println("  CDN:     " + server.cdnUrl());
    }

    // Ports given as 0 are picked free on the first start and kept, so a start after stop() comes back on them
    public synchronized void start() throws IOException {
        pool = Executors.newCachedThreadPool();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
        http.setExecutor(pool);
        http.start();
        httpPort = http.getAddress().getPort();
        gateway = new Gateway(wsPort);
        gateway.start();
        try { gateway.started.await(); } catch (InterruptedException e) { }
        Exception failure = gateway.failure;
        if (failure != null) {
            stop();
            throw new IOException("Gateway: " + failure);
        }
        wsPort = gateway.getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
        if (gateway != null) {
            try { gateway.stop(1000); } catch (InterruptedException e) { }
            gateway = null;
        }
    }

    public String apiUrl() { return cdnUrl() + API; }
    public String cdnUrl() { return "http://127.0.0.1:" + httpPort; }
    public String gatewayUrl() { return "ws://127.0.0.1:" + wsPort + "/"; }

    private void load() throws IOException {
        InputStream in = ChatServer.class.getResourceAsStream("seed.json");
        if (in == null) in = new FileInputStream("stubs/chatserver/seed.json");
        JsonObject seed = (JsonObject)JsonUtil.parseValue(text(in));
        JsonArray a = seed.getJsonArray("users");
        for (int i = 0; i < a.getLength(); i++) users.addElement(a.getJsonObject(i));
        a = seed.getJsonArray("guilds");
        for (int i = 0; i < a.getLength(); i++) {
            JsonObject g = a.getJsonObject(i);
            guilds.put(g.getString("id"), g);
            JsonArray c = g.getJsonArray("channels"), e = g.getJsonArray("emojis");
            for (int j = 0; j < c.getLength(); j++) {
                c.getJsonObject(j).put("guild_id", g.getString("id"));
                addChannel(c.getJsonObject(j));
            }
            for (int j = 0; j < e.getLength(); j++) emojis.put(e.getJsonObject(j).getString("id"), e.getJsonObject(j).getString("name"));
        }
        a = seed.getJsonArray("dms");
        for (int i = 0; i < a.getLength(); i++) {
            a.getJsonObject(i).put("type", 1);
            addChannel(a.getJsonObject(i));
        }
        a = seed.getJsonArray("messages");
        for (int i = 0; i < a.getLength(); i++) {
            JsonObject m = a.getJsonObject(i);
            JsonObject channel = (JsonObject)channels.get(m.getString("channel_id"));
            JsonObject ref = m.has("reply_to") ? find(channel, m.getString("reply_to")) : null;
            lastId = Long.parseLong(m.getString("id"));
            list(channel).addElement(message(channel, user("id", m.getString("author_id")), m.getString("content"), lastId, ref, true));
        }
    }

    private void addChannel(JsonObject c) {
        channels.put(c.getString("id"), c);
        messages.put(c.getString("id"), new Vector());
    }

    // ---- HTTP: REST API and CDN ----

    static class Reply extends RuntimeException { // an error answer
        final int status, code;
        Reply(int status, String message, int code) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] bytes;
        String type = "application/json";
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null && method.equals("POST")) method = override.toUpperCase();
            String body = text(ex.getRequestBody());
            // Any known emoji id, with or without .png or .gif, gets the same generated
            // single-colour 32 by 32 PNG, while the real CDN serves each emoji's own image.
            if (path.startsWith("/emojis/") && emojis.get(path.substring(8).replaceAll("\\.(png|gif)$", "")) != null) {
                bytes = png(32, 0xF1C40F);
                type = "image/png";
            }
            else if (path.startsWith(API + "/")) {
                Object out;
                synchronized (this) {
                    out = api(method, path.substring(API.length()), ex.getRequestURI().getRawQuery(),
                        body.trim().length() == 0 ? new JsonObject() : (JsonObject)JsonUtil.parseValue(body),
                        ex.getRequestHeaders().getFirst("Authorization"));
                }
                if (out == null) status = 204;
                bytes = out == null ? new byte[0] : out.toString().getBytes("UTF-8");
            }
            else throw new Reply(404, "404: Not Found", 0);
        }
        catch (RuntimeException e) {
            Reply r = e instanceof Reply ? (Reply)e : new Reply(400, "400: Bad Request (" + e + ")", 0);
            status = r.status;
            bytes = obj("message", r.getMessage(), "code", r.code).toJson().getBytes("UTF-8");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    // Answers one API call with a JsonObject or JsonArray, or null for 204 No Content
    private Object api(String method, String path, String query, JsonObject in, String token) {
        String route = method + " ";
        Vector ids = new Vector();
        String[] parts = path.split("/");
        for (int i = 1; i < parts.length; i++) {
            boolean id = parts[i].matches("\\d+");
            route += "/" + (id ? "#" : parts[i]);
            if (id) ids.addElement(parts[i]);
        }
        if (route.equals("GET /experiments")) return obj("fingerprint", nextId() + ".stand-in");
        if (route.equals("POST /auth/login")) return login(in);
        if (route.equals("POST /auth/mfa/totp")) return totp(in);
        // No rate limiting is applied on any route, while the real API may answer 429 Too Many
        // Requests.
        if (ROUTES.indexOf("|" + route + "|") == -1) throw new Reply(404, "404: Not Found", 0);

        JsonObject me = token == null ? null : user("token", token);
        if (me == null) throw new Reply(401, "401: Unauthorized", 0);
        String myId = me.getString("id");

        if (route.equals("GET /users/@me")) return userJson(me);
        if (route.equals("GET /users/@me/guilds")) return guildList(myId);
        if (route.equals("GET /users/@me/channels")) {
            JsonArray out = new JsonArray();
            for (Enumeration e = channels.elements(); e.hasMoreElements(); ) {
                JsonObject c = (JsonObject)e.nextElement();
                JsonArray recipients = new JsonArray(), r = c.optJsonArray("recipients", null);
                if (r == null || r.indexOf(myId) == -1) continue;
                for (int i = 0; i < r.getLength(); i++) {
                    if (!r.getString(i).equals(myId)) recipients.put(userJson(user("id", r.getString(i))));
                }
                out.put(obj("id", c.getString("id"), "type", 1, "recipients", recipients));
            }
            return out;
        }
        if (route.startsWith("GET /guilds/")) {
            JsonObject g = (JsonObject)guilds.get(ids.elementAt(0));
            if (g == null) throw new Reply(404, "Unknown Guild", 10004);
            return g.getJsonArray(route.endsWith("roles") ? "roles" : "channels");
        }

        // The rest act on a channel
        JsonObject channel = (JsonObject)channels.get(ids.elementAt(0));
        if (channel == null) throw new Reply(404, "Unknown Channel", 10003);
        Vector list = list(channel);

        if (route.equals("GET /channels/#/messages")) {
            long limit = Math.max(1, Math.min(100, get(query, "limit", 50))), before = get(query, "before", 0), after = get(query, "after", 0);
            Vector page = new Vector();
            // With after: the oldest ones after it; else the newest ones (before the given id); newest first
            for (int i = 0; i < list.size() && page.size() < limit; i++) {
                JsonObject m = (JsonObject)list.elementAt(after != 0 ? i : list.size() - 1 - i);
                long id = Long.parseLong(m.getString("id"));
                if (id > after && (before == 0 || id < before)) page.insertElementAt(m, after != 0 ? 0 : page.size());
            }
            return new JsonArray(page);
        }
        if (route.equals("POST /channels/#/messages")) {
            // Only content, message_reference and allowed_mentions are read from the body;
            // attachments, embeds and the rest are ignored, and a blank content is refused even
            // where the real API would accept a message with attachments.
            String content = in.optString("content", "");
            if (content.trim().length() == 0) throw new Reply(400, "Cannot send an empty message", 50006);
            JsonObject reference = in.optJsonObject("message_reference", null), ref = null;
            if (reference != null && (ref = find(channel, reference.getString("message_id"))) == null) {
                throw new Reply(400, "Unknown Message", 10008);
            }
            JsonObject allowed = in.optJsonObject("allowed_mentions", null);
            JsonObject m = message(channel, me, content, nextId(), ref, allowed == null || allowed.optBoolean("replied_user", true));
            list.addElement(m);
            dispatch("MESSAGE_CREATE", withGuild(m, channel, me));
            return m;
        }
        if (route.equals("POST /channels/#/typing")) {
            JsonObject d = withGuild(null, channel, me);
            d.put("channel_id", channel.getString("id"));
            d.put("user_id", myId);
            d.put("timestamp", System.currentTimeMillis() / 1000);
            if (!d.has("member")) d.putObject("member", obj("user", userJson(me)));
            dispatch("TYPING_START", d);
            return null;
        }

        // Edit or delete one of the user's own messages
        JsonObject m = find(channel, (String)ids.elementAt(1));
        if (m == null) throw new Reply(404, "Unknown Message", 10008);
        boolean own = m.getJsonObject("author").getString("id").equals(myId);
        if (method.equals("DELETE")) {
            // Only the author may delete here; the real API also lets members with the Manage
            // Messages permission delete others' messages.
            if (!own) throw new Reply(403, "Missing Permissions", 50013);
            list.removeElement(m);
            JsonObject d = withGuild(null, channel, null);
            d.put("id", m.getString("id"));
            d.put("channel_id", channel.getString("id"));
            dispatch("MESSAGE_DELETE", d);
            return null;
        }
        if (!own) throw new Reply(403, "Cannot edit a message authored by another user", 50005);
        if (in.has("content")) {
            // Mentions follow the new text; a reply's ping stays
            JsonObject ref = m.optJsonObject("referenced_message", null);
            boolean pinged = ref != null && m.getJsonArray("mentions").indexOf(ref.getJsonObject("author")) != -1;
            m.put("content", in.getString("content"));
            m.putObject("mentions", mentions(in.getString("content"), pinged ? ref.getJsonObject("author") : null));
        }
        m.put("edited_timestamp", iso(System.currentTimeMillis()));
        dispatch("MESSAGE_UPDATE", withGuild(m, channel, null));
        return m;
    }

    private JsonObject login(JsonObject in) {
        JsonObject user = user("email", in.optString("login", ""));
        if (user == null || !user.getString("password").equals(in.optString("password", ""))) {
            throw new Reply(400, "Login or password is invalid.", 50035);
        }
        if (!user.has("mfa_code")) return obj("token", user.getString("token"));
        String ticket = "ticket." + nextId(), instance = "instance." + nextId();
        tickets.put(ticket, new Object[] { user, instance });
        return obj("mfa", Boolean.TRUE, "ticket", ticket, "login_instance_id", instance);
    }

    private JsonObject totp(JsonObject in) {
        Object[] ticket = (Object[])tickets.get(in.optString("ticket", ""));
        if (ticket == null || !ticket[1].equals(in.optString("login_instance_id", ""))) {
            throw new Reply(400, "Invalid two-factor auth ticket", 60006);
        }
        JsonObject user = (JsonObject)ticket[0];
        if (!user.getString("mfa_code").equals(in.optString("code", ""))) throw new Reply(400, "Invalid two-factor code", 60008);
        tickets.remove(in.getString("ticket"));
        return obj("token", user.getString("token"));
    }

    // ---- state helpers ----

    // A JSON object from key, value pairs (null as Json null)
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.put((String)pairs[i], pairs[i + 1]);
        return o;
    }

    private JsonObject user(String key, String value) {
        for (int i = 0; i < users.size(); i++) {
            JsonObject u = (JsonObject)users.elementAt(i);
            if (value.equals(u.optString(key, null))) return u;
        }
        return null;
    }

    private static JsonObject userJson(JsonObject user) {
        return obj("id", user.getString("id"), "username", user.getString("username"), "global_name", user.get("global_name"));
    }

    private synchronized JsonArray guildList(String userId) {
        JsonArray out = new JsonArray();
        for (Enumeration e = guilds.elements(); e.hasMoreElements(); ) {
            JsonObject g = (JsonObject)e.nextElement();
            if (member(g, userId) != null) out.put(obj("id", g.getString("id"), "name", g.getString("name")));
        }
        return out;
    }

    private static JsonObject member(JsonObject guild, String userId) {
        JsonArray members = guild.getJsonArray("members");
        for (int i = 0; i < members.getLength(); i++) {
            if (members.getJsonObject(i).getString("user_id").equals(userId)) return members.getJsonObject(i);
        }
        return null;
    }

    private JsonObject memberJson(JsonObject guild, String userId) {
        return obj("user", userJson(user("id", userId)), "roles", member(guild, userId).getJsonArray("roles"));
    }

    private Vector list(JsonObject channel) {
        return (Vector)messages.get(channel.getString("id"));
    }

    private JsonObject find(JsonObject channel, String id) {
        Vector list = list(channel);
        for (int i = 0; i < list.size(); i++) {
            if (((JsonObject)list.elementAt(i)).getString("id").equals(id)) return (JsonObject)list.elementAt(i);
        }
        return null;
    }

    private synchronized long nextId() {
        return lastId = Math.max(lastId + 1, (System.currentTimeMillis() - EPOCH) << 22);
    }

    private JsonObject message(JsonObject channel, JsonObject author, String content, long id, JsonObject ref, boolean ping) {
        JsonObject m = obj("id", Long.toString(id), "channel_id", channel.getString("id"), "type", ref == null ? 0 : 19,
            "content", content, "author", userJson(author), "timestamp", iso((id >> 22) + EPOCH), "edited_timestamp", null);
        JsonObject pinged = null;
        if (ref != null) {
            JsonObject reference = obj("message_id", ref.getString("id"), "channel_id", channel.getString("id"));
            if (channel.has("guild_id")) reference.put("guild_id", channel.getString("guild_id"));
            m.putObject("message_reference", reference);
            m.putObject("referenced_message", ref);
            if (ping && !ref.getJsonObject("author").getString("id").equals(author.getString("id"))) pinged = ref.getJsonObject("author");
        }
        m.putObject("mentions", mentions(content, pinged));
        return m;
    }

    // The known users named by <@id> in the text, after the pinged reply author if any
    private JsonArray mentions(String content, JsonObject pinged) {
        JsonArray out = new JsonArray();
        if (pinged != null) out.put(pinged);
        for (Matcher m = MENTION.matcher(content); m.find(); ) {
            JsonObject u = user("id", m.group(1));
            if (u != null && out.indexOf(userJson(u)) == -1) out.put(userJson(u));
        }
        return out;
    }

    // A copy of the message (or a new object) with the channel's guild_id and, given an author, its member
    private JsonObject withGuild(JsonObject message, JsonObject channel, JsonObject author) {
        JsonObject d = message == null ? new JsonObject() : (JsonObject)JsonUtil.parseValue(message.toJson());
        if (channel.has("guild_id")) {
            JsonObject guild = (JsonObject)guilds.get(channel.getString("guild_id"));
            d.put("guild_id", guild.getString("id"));
            if (author != null) d.putObject("member", memberJson(guild, author.getString("id")));
        }
        return d;
    }

    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000+00:00'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // A number from the query string
    private static long get(String query, String key, long def) {
        Matcher m = Pattern.compile("(^|&)" + key + "=(\\d+)").matcher(query == null ? "" : query);
        return m.find() ? Long.parseLong(m.group(2)) : def;
    }

    private static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    // A size x size PNG of one colour: signature, IHDR, IDAT (rows of a 0 filter byte, then R, G, B each pixel), IEND
    static byte[] png(int size, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(pixels);
        for (int i = 0; i < size * (1 + 3 * size); i++) {
            int x = i % (1 + 3 * size);
            deflate.write(x == 0 ? 0 : rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        deflate.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write(new byte[] { (byte)137, 'P', 'N', 'G', 13, 10, 26, 10 });
        chunk(d, "IHDR", new byte[] { 0, 0, 0, (byte)size, 0, 0, 0, (byte)size, 8, 2, 0, 0, 0 }); // 8-bit RGB
        chunk(d, "IDAT", pixels.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int)crc.getValue());
    }

    // ---- gateway ----

    static class Session { // an identified connection
        final JsonObject user;
        int seq;
        Session(JsonObject user) { this.user = user; }
    }

    private class Gateway extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        Exception failure;

        Gateway(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
        }

        public void onStart() { started.countDown(); }

        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
        }

        public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

        public void onError(WebSocket conn, Exception e) {
            if (conn == null) { // the server itself failed, as on a port in use
                failure = e;
                started.countDown();
            }
        }

        public void onMessage(WebSocket conn, String text) {
            try {
                JsonObject payload = (JsonObject)JsonUtil.parseValue(text);
                receive(conn, (int)payload.optLong("op", -1), payload.optJsonObject("d", null));
            }
            catch (RuntimeException e) {
                conn.close(4002, "Decode error");
            }
        }
    }

    /**
     * Op 6 (resume) gets no answer here, unlike the real gateway, which replays missed events and
     * sends RESUMED or an op 9 invalid session.
     */
    private void receive(WebSocket conn, int op, JsonObject d) {
        Session session = (Session)conn.getAttachment();
        // Heartbeats are acknowledged but never required; the real gateway closes a connection
        // that stops sending them.
        if (op == 1) conn.send("{\"op\":11}");
        else if (op == 2) {
            JsonObject me = user("token", d.optString("token", ""));
            if (me == null) {
                conn.close(4004, "Authentication failed");
                return;
            }
            conn.setAttachment(session = new Session(me));
            // READY holds only user and guilds, whereas the real one also carries session_id,
            // resume_gateway_url and more.
            send(conn, session, "READY", obj("user", userJson(me), "guilds", guildList(me.getString("id"))));
        }
        else if (op == 8 && session != null) {
            // The guild's members by id, with their role ids; the others under not_found
            JsonArray members = new JsonArray(), notFound = new JsonArray();
            Object requested = d.get("user_ids");
            JsonArray ids = requested instanceof JsonArray ? (JsonArray)requested : new JsonArray();
            if (requested instanceof String) ids.put((String)requested);
            synchronized (this) {
                JsonObject guild = (JsonObject)guilds.get(d.getString("guild_id"));
                for (int i = 0; i < ids.getLength(); i++) {
                    String id = String.valueOf(ids.get(i));
                    if (guild != null && member(guild, id) != null) members.put(memberJson(guild, id));
                    else notFound.put(id);
                }
            }
            send(conn, session, "GUILD_MEMBERS_CHUNK", obj("guild_id", d.getString("guild_id"), "members", members, "not_found", notFound));
        }
        // op 37 (typing subscriptions) and others: accepted silently
    }

    private static void send(WebSocket conn, Session session, String type, JsonObject d) {
        synchronized (session) {
            try {
                conn.send(obj("op", 0, "t", type, "s", ++session.seq, "d", d).toJson());
            }
            catch (RuntimeException e) { } // closed meanwhile
        }
    }

    // To every identified connection
    private void dispatch(String type, JsonObject d) {
        if (gateway == null) return;
        // Events go to every identified connection whatever its guilds or DMs, while the real
        // gateway sends them only to users who can see the channel.
        for (WebSocket conn : gateway.getConnections()) {
            if (conn.getAttachment() != null) send(conn, (Session)conn.getAttachment(), type, d);
        }
    }
}
