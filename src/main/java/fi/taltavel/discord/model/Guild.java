package fi.taltavel.discord.model;

import json.JsonObject;

import java.util.Vector;

/**
 * A guild, or (built from a name alone) a category group of a guild's channel list.
 */
public class Guild {
    public long id;
    public String name;
    public Vector channels = new Vector();

    public Guild(JsonObject data) {
        id = Long.parseLong(data.getString("id"));
        name = data.getString("name");
    }

    public Guild(String name) {
        this.name = name;
    }
}
