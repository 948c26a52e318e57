package fi.taltavel.discord.model;

import json.JsonObject;

/**
 * A user as the API sends it: the shown name is the global name, else the username.
 */
public class User {
    public long id;
    public String name;

    public User(JsonObject data) {
        id = Long.parseLong(data.getString("id"));
        // global_name is often present as Json null
        Object globalName = data.has("global_name") ? data.get("global_name") : null;
        name = globalName instanceof String ? (String)globalName : data.getString("username");
    }
}
