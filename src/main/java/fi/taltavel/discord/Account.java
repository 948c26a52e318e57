package fi.taltavel.discord;

import fi.taltavel.discord.model.Channel;
import fi.taltavel.discord.model.Guild;
import fi.taltavel.discord.model.MemberRole;
import fi.taltavel.discord.model.Message;
import fi.taltavel.discord.model.User;
import fi.taltavel.http.HttpRequest;
import fi.taltavel.http.UrlHttpRequest;
import fi.taltavel.util.HexChars;
import json.JsonArray;
import json.JsonObject;
import json.JsonUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One account profile: its connection settings and credentials, and the API calls made with them.
 */
public class Account {
    public boolean useProxy;
    public String apiUrl, gatewayUrl, cdnUrl;
    public boolean gatewayEnabled = true;
    public String email, password, token;

    /** The user's id and name, known after connect() */
    long userId;
    String userName;

    public GatewayConnection gatewayConnection;
    /** Guild ids whose typing events were subscribed to on the current gateway connection */
    public Vector subscribedGuilds = new Vector();

    public String getApiUrl() {
        return useProxy ? apiUrl : "https://discord.com/api/v9";
    }

    public String getGatewayUrl() {
        return useProxy ? gatewayUrl : "wss://gateway.discord.gg/?v=9&encoding=json";
    }

    /** The CDN URL is optional in proxy mode; without it the service's own is used */
    public String getCdnUrl() {
        return useProxy && cdnUrl != null && cdnUrl.length() != 0 ? cdnUrl : "https://cdn.discordapp.com";
    }

    public long getUserId() {
        return userId;
    }

    public String getName() throws ApiException {
        if (userName == null && email == null) fetchUser();
        return userName != null ? userName : email;
    }

    private void fetchUser() throws ApiException {
        User user = new User((JsonObject)get("/users/@me"));
        userId = user.id;
        userName = user.name;
    }

    /**
     * Checks the token and reads the user, then starts the gateway when it is enabled and not
     * connected yet. Waits until the gateway is ready or has failed; a gateway failure is not an
     * error here (the listeners hear of it), the app then works over REST alone.
     */
    public void connect() throws ApiException {
        fetchUser();

        if (gatewayEnabled && !isGatewayConnected()) {
            if (gatewayConnection != null) gatewayConnection.close();
            subscribedGuilds.removeAllElements();
            try {
                gatewayConnection = new GatewayConnection(this);
                gatewayConnection.connectAndWait();
            }
            catch (Exception e) {
                throw new ApiException(e);
            }
        }
    }

    public boolean isGatewayConnected() {
        return gatewayConnection != null && gatewayConnection.ready;
    }

    public Object get(String path) throws ApiException {
        return request("GET", path, null, null);
    }

    public Object post(String path, JsonObject body, Hashtable extraHeaders) throws ApiException {
        return request("POST", path, body, extraHeaders);
    }

    /**
     * Sends one request to the API and returns the parsed JSON answer (null for an empty one).
     * A method the HTTP layer refuses (PATCH) is sent again as POST with X-HTTP-Method-Override.
     */
    private Object request(String method, String path, JsonObject body, Hashtable extraHeaders) throws ApiException {
        int status;
        String text;
        try {
            HttpRequest request = HttpRequest.open(method, getApiUrl() + path);
            if (token != null) request.setHeader("Authorization", token);
            request.addHeaders(extraHeaders);
            if (body != null) request.setBody(HexChars.stringToBytes(body.toJson()));

            status = request.getStatusCode();
            text = request.getString();
        }
        catch (Exception e) {
            if (e == UrlHttpRequest.METHOD_ERROR && !method.equals("POST")) {
                Hashtable headers = new Hashtable();
                if (extraHeaders != null) headers.putAll(extraHeaders);
                headers.put("X-HTTP-Method-Override", method);
                return request("POST", path, body, headers);
            }
            throw new ApiException(e);
        }

        if (status >= 400) {
            String message = "HTTP error " + status;
            try {
                message = ((JsonObject)JsonUtil.parseValue(text)).getString("message");
            }
            catch (Exception e) {}
            throw new ApiException("Error", message);
        }
        try {
            return text.trim().length() == 0 ? null : JsonUtil.parseValue(text);
        }
        catch (Exception e) {
            throw new ApiException(e);
        }
    }

    public Vector getGuilds() throws ApiException {
        JsonArray array = (JsonArray)get("/users/@me/guilds");
        Vector result = new Vector();
        for (int i = 0; i < array.getLength(); i++) {
            result.addElement(new Guild(array.getJsonObject(i)));
        }
        return result;
    }

    /** Direct-message channels, each named after its other user */
    public Vector getDirectMessages() throws ApiException {
        JsonArray array = (JsonArray)get("/users/@me/channels");
        Vector result = new Vector();
        for (int i = 0; i < array.getLength(); i++) {
            JsonObject data = array.getJsonObject(i);
            Channel channel = new Channel(data);
            JsonArray recipients = data.optJsonArray("recipients", new JsonArray());

            if (channel.name == null && recipients.getLength() != 0) {
                channel.name = new User(recipients.getJsonObject(0)).name;
            }
            result.addElement(channel);
        }
        return result;
    }

    /**
     * The guild's channels grouped by category: first the channels outside any category (under a
     * null name), then one Guild per category, both in position order.
     */
    public Vector getChannels(long guildId) throws ApiException {
        JsonArray array = (JsonArray)get("/guilds/" + guildId + "/channels");
        Vector categories = new Vector();
        Vector channels = new Vector();

        for (int i = 0; i < array.getLength(); i++) {
            Channel channel = new Channel(array.getJsonObject(i));
            if (channel.type == 4) categories.addElement(channel);
            else channels.addElement(channel);
        }
        Comparator byPosition = new Comparator() {
            public int compare(Object a, Object b) {
                Channel x = (Channel)a, y = (Channel)b;
                if (x.position != y.position) return x.position < y.position ? -1 : 1;
                return x.id < y.id ? -1 : (x.id > y.id ? 1 : 0);
            }
        };
        Collections.sort(categories, byPosition);
        Collections.sort(channels, byPosition);

        Vector result = new Vector();
        Guild uncategorized = new Guild((String)null);
        result.addElement(uncategorized);

        for (int i = 0; i < categories.size(); i++) {
            Channel category = (Channel)categories.elementAt(i);
            Guild group = new Guild(category.name);
            group.id = category.id;
            result.addElement(group);
        }
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = (Channel)channels.elementAt(i);
            Guild group = uncategorized;
            for (int j = 1; j < result.size(); j++) {
                if (((Guild)result.elementAt(j)).id == channel.parentId) group = (Guild)result.elementAt(j);
            }
            group.channels.addElement(channel);
        }
        return result;
    }

    /**
     * One page of the channel's messages, oldest first. before, after and limit are left out when 0.
     */
    public Vector getMessages(long channelId, long before, long after, int limit) throws ApiException {
        String query = "";
        if (limit != 0) query += "&limit=" + limit;
        if (before != 0) query += "&before=" + before;
        if (after != 0) query += "&after=" + after;
        if (query.length() != 0) query = "?" + query.substring(1);

        // The server answers newest first
        JsonArray array = (JsonArray)get("/channels/" + channelId + "/messages" + query);
        Vector result = new Vector();
        for (int i = array.getLength() - 1; i >= 0; i--) {
            result.addElement(new Message(array.getJsonObject(i)));
        }
        return result;
    }

    /**
     * The guild's coloured roles, highest first: the first of them that a member holds gives the
     * member's colour. Roles without a colour (0) are left out, as they don't colour a name.
     */
    public Vector getRoles(long guildId) throws ApiException {
        JsonArray array = (JsonArray)get("/guilds/" + guildId + "/roles");
        Vector result = new Vector();
        for (int i = 0; i < array.getLength(); i++) {
            MemberRole role = new MemberRole(array.getJsonObject(i));
            if (role.color != 0) result.addElement(role);
        }
        Collections.sort(result, new Comparator() {
            public int compare(Object a, Object b) {
                return ((MemberRole)b).position - ((MemberRole)a).position;
            }
        });
        return result;
    }

    public Message sendMessage(long channelId, String text, Message replyTo, boolean ping) throws ApiException {
        JsonObject body = new JsonObject();
        body.put("content", text);

        if (replyTo != null) {
            JsonObject reference = new JsonObject();
            reference.put("message_id", Long.toString(replyTo.id));
            body.putObject("message_reference", reference);

            // parse keeps the mentions written in the text working; replied_user is the ping switch
            JsonArray parse = new JsonArray();
            parse.put("users");
            parse.put("roles");
            parse.put("everyone");
            JsonObject mentions = new JsonObject();
            mentions.putObject("parse", parse);
            mentions.put("replied_user", ping);
            body.putObject("allowed_mentions", mentions);
        }
        return new Message((JsonObject)post("/channels/" + channelId + "/messages", body, null));
    }

    public Message editMessage(Message message, String text) throws ApiException {
        JsonObject body = new JsonObject();
        body.put("content", text);
        return new Message((JsonObject)request("PATCH",
            "/channels/" + message.channelId + "/messages/" + message.id, body, null));
    }

    public void deleteMessage(Message message) throws ApiException {
        request("DELETE", "/channels/" + message.channelId + "/messages/" + message.id, null, null);
    }

    /** Sends the typing event on a new thread, so the caller (the UI thread) never waits; errors are ignored */
    public void sendTyping(final long channelId) {
        new Thread() {
            public void run() {
                try {
                    request("POST", "/channels/" + channelId + "/typing", null, null);
                }
                catch (Exception e) {}
            }
        }.start();
    }
}
