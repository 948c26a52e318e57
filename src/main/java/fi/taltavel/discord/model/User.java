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
        String globalName = data.optString("global_name", null);
        name = globalName != null ? globalName : data.getString("username");
    }
}
