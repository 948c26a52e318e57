package json;

import static org.junit.Assert.*;

import org.junit.Test;

public class JsonTest {
    @Test
    public void roundTripOfAServerReply() {
        String text = " [{\"id\":\"1100000000000000001\",\"type\":0,\"content\":\"hi \\\"you\\\"\\n\\u00e4\\u20ac \\\\o\\/\\t\","
                + " \"author\": {\"id\":\"7\",\"username\":\"ann\",\"global_name\":null},\"mentions\":[ ],"
                + "\"pinned\":false,\"tts\":true,\"flags\":-12,\"score\":-1.5E2,\"nested\":[[{}],{\"a\":[null]}]}]";
        JsonArray list = (JsonArray) JsonUtil.parseValue(text);
        JsonObject m = list.getJsonObject(0);
        assertEquals(1100000000000000001L, Long.parseLong(m.getString("id")));
        assertEquals(0, m.getLong("type"));
        assertEquals("hi \"you\"\n\u00e4\u20ac \\o/\t", m.getString("content"));
        assertNull(m.getJsonObject("author").optString("global_name", "x"));
        assertEquals("ann", m.getJsonObject("author").optString("username", null));
        assertEquals(0, m.getJsonArray("mentions").getLength());
        assertFalse(m.getBoolean("pinned"));
        assertTrue(m.optBoolean("tts", false));
        assertEquals(-12, m.optLong("flags", 0));
        assertEquals(-150.0, m.get("score"));
        assertNull(m.getJsonArray("nested").getJsonObject(1).getJsonArray("a").get(0));
        String written = list.toJson();
        assertTrue(written, written.contains("\"content\":\"hi \\\"you\\\"\\n\u00e4\u20ac \\\\o/\\t\""));
        assertTrue(JsonUtil.parseValue(written).equals(list));
        assertEquals(written, JsonUtil.parseValue(written).toString());
    }

    @Test
    public void buildsRequestBodies() {
        JsonObject d = new JsonObject();
        d.put("op", 37);
        d.put("typing", true);
        d.put("none", (Object) null);
        d.put("text", "a\"b\u0001");
        d.put("count", Integer.valueOf(3));
        JsonObject outer = new JsonObject();
        outer.putObject("d", d);
        outer.put("op", 1);
        outer.put("op", 2);
        assertEquals("{\"d\":{\"op\":37,\"typing\":true,\"none\":null,\"text\":\"a\\\"b\\u0001\",\"count\":3},\"op\":2}",
                outer.toJson());
        assertEquals(2, outer.size());
        assertTrue(d.has("none"));
        assertEquals(3, d.getLong("count"));
        try {
            d.getString("missing");
            fail();
        } catch (JsonException e) {
        }
        assertEquals("def", d.optString("missing", "def"));
        assertEquals(-1, d.optLong("text", -1));
        JsonArray fromEmpty = new JsonArray(new java.util.Vector());
        fromEmpty.put("x");
        fromEmpty.put("y");
        assertEquals("[\"x\",\"y\"]", fromEmpty.toJson());
    }

    @Test
    public void rawEntriesAreParsedOnFirstAccess() {
        JsonObject o = (JsonObject) JsonUtil.parseValue("{\"a\" : {\"b\":[1, 2]},\"c\":null}");
        assertTrue(o.values.get("a") instanceof String[]);
        assertEquals("{\"a\":{\"b\":[1, 2]},\"c\":null}", o.toJson());
        assertEquals(2, o.getJsonObject("a").getJsonArray("b").getLong(1));
        assertSame(o.getJsonObject("a"), o.getJsonObject("a"));

        JsonArray a = new JsonArray();
        a.add(new String[] {"{\"x\":true}"});
        a.put(5);
        a.add(new String[] {"[oops"});
        assertEquals("[{\"x\":true},5,[oops]", a.toJson());
        assertTrue(a.getJsonObject(0).getBoolean("x"));
        assertEquals(1, a.indexOf(Integer.valueOf(5)));
        try {
            a.get(2);
            fail();
        } catch (JsonException e) {
            assertEquals("No value at 2", e.getMessage());
        }
    }

    @Test
    public void badTextIsRefused() {
        for (String bad : new String[] {"", "{", "[1,]", "{\"a\"}", "{a:1}", "tru", "[1 2]", "{\"a\":[1,,2]}",
                "\"\\x\"", "\"\\u12\"", "1.", "-", "01x", "\"open"}) {
            try {
                JsonUtil.parseValue(bad);
                fail(bad);
            } catch (JsonException e) {
            }
        }
    }
}
