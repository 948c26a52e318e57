package fi.taltavel.discord.model;

import json.JsonObject;

/**
 * A guild or direct-message channel.
 */
public class Channel {
    public long id;
    public String name;
    public int type;
    public int position;
    public long parentId;

    public Channel(JsonObject data) {
        id = Long.parseLong(data.getString("id"));
        type = (int)data.optLong("type", 0);
        position = (int)data.optLong("position", 0);
        Object value = data.has("name") ? data.get("name") : null;
        name = value instanceof String ? (String)value : null;
        value = data.has("parent_id") ? data.get("parent_id") : null;
        parentId = value != null ? Long.parseLong(value.toString()) : 0;
    }

    /**
     * Text channels: guild text (0), direct message (1), group (3), announcement (5) and threads (10-12).
     */
    public boolean isSupported() {
        return type == 0 || type == 1 || type == 3 || type == 5 || (type >= 10 && type <= 12);
    }
}
