/*
 * Callbacks for the events that GatewayConnection dispatches, run on the connection's thread.
 * READY arrives as onGatewayReady, then as onGatewayReadyState with the guilds array. A closed
 * connection arrives as onGatewayError.
 */
package fi.taltavel.discord;

import json.JsonArray;
import json.JsonObject;

/**
 * Receives the gateway's events; called on the gateway's own thread.
 */
public interface GatewayListener {
    void onGatewayReady();
    void onGatewayReadyState(JsonArray sessionGuilds);
    void onGuildCreate(JsonObject guild);
    void onGuildUpdate(JsonObject guild);
    void onGatewayError(String message);
    void onMessageCreate(JsonObject data);
    void onMessageUpdate(JsonObject data);
    void onMessageDelete(JsonObject data);
    void onTypingStart(JsonObject data);
    void onGuildMembersChunk(JsonObject data);
}
