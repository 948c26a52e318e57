/*
 * Builds a channel from API JSON, parsing the id and parent id from decimal strings, and says
 * which channel types can be shown.
 */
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
        name = data.optString("name", null);
        // A parent_id that is missing or Json null gives null here, so parentId becomes 0.
        String parent = data.optString("parent_id", null);
        parentId = parent != null ? Long.parseLong(parent) : 0;
    }

    /**
     * Text channels: guild text (0), direct message (1), group (3), announcement (5) and threads (10-12).
     */
    public boolean isSupported() {
        return type == 0 || type == 1 || type == 3 || type == 5 || (type >= 10 && type <= 12);
    }
}
