/*
 * Builds Message objects from JSON with a snowflake id of a chosen time. It checks the grouping
 * rule of shouldStartGroup and the fields read from the JSON. Every built message carries the same
 * timestamp text, so the time the tests compare comes from the id, as the check of
 * sameAuthor.timestamp shows.
 */
package fi.taltavel.discord.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import json.JsonObject;
import json.JsonUtil;
import org.junit.Test;

public class MessageTest {
    private static final long EPOCH = 1420070400000L;
    private static final long T0 = 1714554000000L; // 2024-05-01 09:00 UTC

    // Message JSON of the given author, seconds after T0, with its id as the snowflake of that time
    private static JsonObject json(String authorId, int seconds) {
        // Milliseconds since EPOCH shifted left 22 bits, low bits zero: 60 seconds gives
        // (1714554000000 + 60000 - 1420070400000) << 22, that is 294483660000 << 22.
        long id = (T0 + seconds * 1000L - EPOCH) << 22;
        return (JsonObject)JsonUtil.parseValue("{\"id\":\"" + id + "\",\"channel_id\":\"5\",\"type\":0,"
            + "\"content\":\"hi\",\"author\":{\"id\":\"" + authorId + "\",\"username\":\"u" + authorId
            + "\",\"global_name\":null},\"timestamp\":\"2024-05-01T09:00:00+00:00\",\"edited_timestamp\":null,"
            + "\"mentions\":[]}");
    }

    private static Message message(String authorId, int seconds) {
        return new Message(json(authorId, seconds));
    }

    @Test
    public void groupsByAuthorAndTimeFromTheGroupStart() {
        Message first = message("1", 0);
        Message sameAuthor = message("1", 60);
        assertEquals(T0 + 60000, sameAuthor.timestamp);
        assertFalse(sameAuthor.shouldStartGroup(first, first.id));
        assertTrue(message("2", 60).shouldStartGroup(first, first.id));
        // 3 minutes after the previous one, but 8 after the group's first message
        assertTrue(message("1", 480).shouldStartGroup(message("1", 300), first.id));
        // At 419 seconds, just under 7 minutes, the message still joins the group, so the limit
        // lies above 419 and at most 480 seconds from the group's first message.
        assertFalse(message("1", 419).shouldStartGroup(first, first.id));
    }

    @Test
    public void readsFlagsNamesAndMentions() {
        Message plain = message("1", 0);
        assertEquals("u1", plain.author.name);
        assertFalse(plain.isEdited);
        assertFalse(plain.notEditable);

        JsonObject reply = json("1", 0);
        // Type 19 with an edited_timestamp: a reply that counts as edited but stays editable,
        // unlike type 7 below.
        reply.put("type", 19);
        reply.put("edited_timestamp", "2024-05-01T09:05:00+00:00");
        reply.putObject("mentions", (json.JsonArray)JsonUtil.parseValue("[{\"id\":\"7\",\"username\":\"bob\",\"global_name\":\"Bobby\"}]"));
        Message edited = new Message(reply);
        assertTrue(edited.isEdited);
        assertFalse(edited.notEditable);
        // The mention's global_name is taken over its username.
        assertEquals("Bobby", edited.userNames.get("7"));

        // A join message (type 7) can't be edited
        JsonObject join = json("1", 0);
        join.put("type", 7);
        assertTrue(new Message(join).notEditable);
    }
}
