package fi.taltavel.discord.model;

import json.JsonArray;
import json.JsonObject;

import java.util.Hashtable;

/**
 * A chat message as the API sends it.
 */
public class Message {
    // Ids are snowflakes: milliseconds since this epoch, shifted left by 22 bits
    private static final long EPOCH = 1420070400000L;
    // A later message of the same author starts a new group this long after the group's first one
    private static final long GROUP_GAP = 7*60*1000L;

    public long id, channelId;
    public User author;
    public String content;
    public boolean isEdited, notEditable, groupStart;
    /** Mentioned user id (String) -> shown name */
    public Hashtable userNames = new Hashtable();
    public long timestamp;

    /** The content as MessageAdapter last rendered it, and the text it was rendered from */
    public CharSequence rendered;
    public String renderedContent;

    public Message(JsonObject data) {
        id = Long.parseLong(data.getString("id"));
        channelId = Long.parseLong(data.getString("channel_id"));
        author = new User(data.getJsonObject("author"));
        content = data.optString("content", "");
        isEdited = data.optString("edited_timestamp", null) != null;
        // Only a user's plain message (type 0) or reply (type 19) can be edited
        long type = data.optLong("type", 0);
        notEditable = type != 0 && type != 19;
        timestamp = timeOf(id);

        JsonArray mentions = data.optJsonArray("mentions", null);
        if (mentions != null) {
            for (int i = 0; i < mentions.getLength(); i++) {
                User user = new User(mentions.getJsonObject(i));
                userNames.put(Long.toString(user.id), user.name);
            }
        }
    }

    private static long timeOf(long snowflake) {
        return (snowflake >> 22) + EPOCH;
    }

    /**
     * True when this message, following previous, starts a new group: another author, or too long
     * after the group's first message (groupStartId).
     */
    public boolean shouldStartGroup(Message previous, long groupStartId) {
        return previous.author.id != author.id || timestamp - timeOf(groupStartId) > GROUP_GAP;
    }

    /**
     * Drops the cached rendering, so the next draw renders the content afresh.
     */
    public void refresh() {
        rendered = null;
        renderedContent = null;
    }
}
