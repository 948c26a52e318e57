package fi.taltavel.discord.model;

import json.JsonObject;

/**
 * A guild role; color is the API's 0xRRGGBB value, 0 for none.
 */
public class MemberRole {
    public long id;
    public int color;
    public int position;
    public String name;

    public MemberRole(JsonObject data) {
        id = Long.parseLong(data.getString("id"));
        color = (int)data.optLong("color", 0);
        position = (int)data.optLong("position", 0);
        name = data.optString("name", null);
    }
}
