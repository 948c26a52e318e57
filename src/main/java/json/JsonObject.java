/*
 * Keeps a Json object as a Hashtable of values plus a Vector of keys in first-put order. Nested
 * objects and arrays from JsonUtil.parseValue arrive as raw source text; get parses that text on
 * first read and stores the result back in place. The get methods throw JsonException on a missing
 * or mistyped value, while the opt methods catch any exception and return the default. toJson
 * writes entries in key order, and equals compares key sets and values through similar.
 */
package json;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A Json object: names mapped to values, written in the order they were first put.
 */
public class JsonObject extends JsonValue {
	/**
	 * Values may be a one-element String[] holding unparsed source text, which get replaces with
	 * the parsed value on first access. Json null is stored as JsonUtil.NULL.
	 */
	protected Hashtable values = new Hashtable();
	/**
	 * Each key appears once, added only the first time it is put; size() counts these.
	 */
	protected Vector keys = new Vector();

	public JsonObject() {
	}

	public int size() {
		return keys.size();
	}

	public boolean has(String key) {
		return values.containsKey(key);
	}

	/**
	 * Because put stores Java null as JsonUtil.NULL, a null from the table can only mean a missing
	 * key.
	 */
	public Object get(String key) {
		Object value = values.get(key);
		if (value == null)
			throw new JsonException("No value for " + key);
		if (value instanceof String[]) {
			try {
				// The parsed value replaces the String[], so later reads skip parsing.
				values.put(key, value = JsonUtil.parseValue(((String[]) value)[0]));
			} catch (Exception e) {
				throw new JsonException("No value for " + key);
			}
		}
		// Json null comes out as Java null, not as an exception.
		return value == JsonUtil.NULL ? null : value;
	}

	public String getString(String key) {
		Object value = get(key);
		// Non-string scalars are turned into text; for example a stored Long 42 gives "42".
		return value == null || value instanceof String ? (String) value : String.valueOf(value);
	}

	public String optString(String key, String defaultValue) {
		// Json null gives null here, not defaultValue, because getString returns null without
		// throwing.
		try {return getString(key);} catch (Exception e) {return defaultValue;}
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		if (value instanceof Boolean) return ((Boolean) value).booleanValue();
		// Also accepts the strings "true" and "false" in any case; for example "TRUE" gives true.
		if (value instanceof String) {
			String s = ((String) value).toLowerCase();
			if (s.equals("true")) return true;
			else if (s.equals("false")) return false;
		}
		throw new JsonException("Not boolean: " + value + " (" + key + ")");
	}

	public boolean optBoolean(String key, boolean defaultValue) {
		try {return getBoolean(key);} catch (Exception e) {return defaultValue;}
	}

	public long getLong(String key) {
		// Numbers convert through longValue, so a Double 2.9 gives 2; decimal strings such as "17"
		// are parsed.
		return JsonUtil.toLong(get(key));
	}

	public long optLong(String key, long defaultValue) {
		try {return getLong(key);} catch (Exception e) {return defaultValue;}
	}

	public JsonObject getJsonObject(String key) {
		try {
			// A Json null value returns null, because casting null never throws.
			return (JsonObject) get(key);
		} catch (ClassCastException e) {
			throw new JsonException("Not object at " + key);
		}
	}

	public JsonObject optJsonObject(String key, JsonObject defaultObject) {
		try {return getJsonObject(key);} catch (Exception e) {return defaultObject;}
	}

	public JsonArray getJsonArray(String key) {
		try {
			return (JsonArray) get(key);
		} catch (ClassCastException e) {
			throw new JsonException("Not array at " + key);
		}
	}

	public JsonArray optJsonArray(String key, JsonArray defaultArray) {
		try {return getJsonArray(key);} catch (Exception e) {return defaultArray;}
	}

	//.	C H A N G E S
	public void put(String key, boolean value) {put(key, (Object) (value ? JsonUtil.TRUE : JsonUtil.FALSE));}
	/**
	 * Whole numbers are stored as Long, the same form the parser and normalize produce.
	 */
	public void put(String key, long value) {put(key, (Object) new Long(value));}
	public void put(String key, String value) {put(key, (Object) value);}
	public void putObject(String key, JsonValue value) {
		if (value == this) throw new JsonException();  // would be infinite recursion
		put(key, (Object) value);
	}

	/**
	 * A null value is stored as Json null.
	 */
	public void put(String key, Object value) {
		// Putting an existing key again replaces the value but keeps the key's original position
		// in the output.
		if (!values.containsKey(key)) keys.addElement(key);
		// Java null becomes JsonUtil.NULL, and Integer, Short and Byte become Long, so stored
		// values have one form each.
		values.put(key, JsonUtil.normalize(value));
	}

	@Override
	public String toJson() {
		StringBuffer s = new StringBuffer("{");
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			Object value = values.get(key);
			if (i > 0) s.append(",");
			s.append("\"").append(JsonUtil.escape(key)).append("\":");
			// Nested values write themselves recursively; String[] entries are written verbatim,
			// which avoids parsing them.
			if (value instanceof JsonValue) s.append(((JsonValue) value).toJson());
			else if (value instanceof String) s.append("\"").append(JsonUtil.escape((String) value)).append("\"");
			else if (value instanceof String[]) s.append(((String[]) value)[0]);   // raw, not yet parsed source text
			else s.append(String.valueOf(value));
		}
		return s.append("}").toString();
	}

	/**
	 * Two objects are similar if they have the same keys with similar values.
	 */
	@Override
	public boolean similar(Object other) {
		// Comparing sizes first means the loop only needs to check that each of this object's keys
		// is present in the other.
		if (!(other instanceof JsonObject) || ((JsonObject) other).size() != size())
			return false;
		for (int i = 0; i < keys.size(); i++) {
			String key = (String) keys.elementAt(i);
			if (!((JsonObject) other).has(key))
				return false;
			// get parses lazy entries on both sides and maps Json null to null, so two nulls match
			// through ==.
			Object o1 = get(key);
			Object o2 = ((JsonObject) other).get(key);
			if (o1 == o2)
				continue;
			if (o1 == null)
				return false;
			// Nested values compare recursively; other values use equals, so Long 1 and Double 1.0
			// differ.
			if (o1 instanceof JsonValue) {
				if (!((JsonValue) o1).similar(o2)) return false;
			} else if (!o1.equals(o2))
				return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object other) {
		return this == other || this.similar(other);
	}

	@Override
	public String toString() {
		return this.toJson();
	}
}
