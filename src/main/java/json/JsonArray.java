/*
 * Stores a growable list of Json values whose slots may hold parsed objects, a NULL marker, or
 * one-element String arrays of unparsed source text. Readers go through get, which checks the
 * index against length, parses a raw slot on first access and writes the result back, so later
 * reads and findIndex see the parsed value. Typed getters convert what get returns and throw
 * JsonException on a mismatch; each opt variant catches any exception and returns its default.
 * Writers append through add, which grows the capacity as needed, and toJson prints raw slots
 * verbatim without parsing them.
 */
package json;

import java.util.Vector;

/**
 * An array of Json values.
 * 
 */
public class JsonArray extends JsonValue {
	/**
	 * Only indexes 0 to length-1 hold elements; slots beyond length are unused capacity.
	 */
	protected Object[] values;
	protected int length;
	
	public JsonArray() {
		this.values = new Object[10];
	}

	
	/**
	Construct a Json array holding a copy of the elements of a vector.
	 */
	public JsonArray(Vector values) {
		// Capacity equals the vector's size, so the first add grows the array; for an empty
		// vector, grow goes from 0 to 10 slots.
		this.values = new Object[this.length = values.size()];
		values.copyInto(this.values);
	}
	
	

	public int getLength() {
		return length;
	}
	
	

	public int indexOf(Object value) {
		// Returns the first matching index, or -1, comparing with equals against the stored
		// entries and parsing raw ones along the way.
		return findIndex(JsonUtil.normalize(value), 0);
	}

	
	

	public long getLong(int index) {
		return JsonUtil.toLong(get(index));
	}
	
	public long optLong(int index, long defaultValue) {
		try {return getLong(index);} catch (Exception e) {return defaultValue;}
	}
	
	

	public Object get(int index) {
		if (index < 0 || index >= length) 
			throw new JsonException("Index out of bounds: " + index);
		try {
			Object value = values[index];
			if (value instanceof String[]) {
				// The parsed value replaces the raw slot so the text is parsed only once; a parse
				// failure is reported as "No value at" that index.
				values[index] = value = JsonUtil.parseValue(((String[]) value)[0]);
			}
			// The stored NULL marker reads back as Java null.
			return value == JsonUtil.NULL ? null : value;
		} catch (Exception e) {
			throw new JsonException("No value at " + index);
		}
	}

	

	public String getString(int index) {
		Object value = get(index);
		// A null element stays null rather than becoming the text "null".
		return value == null || value instanceof String ? (String) value : String.valueOf(value);
	}

	
	public String optString(int index, String defaultValue) {
		try {
			Object obj = get(index);
			return obj == null || obj instanceof String ? (String) obj : String.valueOf(obj);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	

	public boolean getBoolean(int index) {
		Object value = get(index);
		if (value == JsonUtil.TRUE) return true;
		else if (value == JsonUtil.FALSE) return false;
		else if (value instanceof Boolean) return ((Boolean) value).booleanValue();
		else if (value instanceof String) {
			// Strings match case-insensitively, so "TRUE" and "False" are accepted; any other text
			// falls through to the exception.
			String s = ((String) value).toLowerCase();
			if (s.equals("true")) return true;
			else if (s.equals("false")) return false;
		}
		throw new JsonException("Not boolean: " + value + " (" + index + ")");
	}
	
	public boolean optBoolean(int index, boolean defaultValue) {
		try {return getBoolean(index);} catch (Exception e) {return defaultValue;}
	}
	
	

	public JsonArray getJsonArray(int index) {
		try {
			// A null element casts without error, so this returns null rather than throwing.
			return (JsonArray) get(index);
		} catch (ClassCastException e) {
			throw new JsonException("Not array at " + index);
		}
	}

	
	public JsonArray optJsonArray(int index, JsonArray defaultArray) {
		try {
			return getJsonArray(index);
		} catch (Exception e) {
			return defaultArray;
		}
	}
	
	

	public JsonObject getJsonObject(int index) {
		try {
			return (JsonObject) get(index);
		} catch (ClassCastException e) {
			throw new JsonException("Not object at " + index);
		}
	}
	
	
	
	//.	C H A N G E S  to  A R R A Y
	public void put(boolean value) {add(new Boolean(value));}
	public void put(long value) {add(new Long(value));}
	public void put(String s) {add(s);}
	public void put(JsonValue value) {
		// Only direct self-insertion is caught; without this check, toJson and similar would
		// recurse forever on this array.
		if (value == this) throw new JsonException();  // would be infinite recursion
		add(value);
	}
	
	void add(Object value) {
		if (length == values.length) grow();
		values[length++] = value;
	}

	

	@Override
	public String toJson() {
		int n = length;
		if (n == 0)
			return "[]";
		StringBuffer s = new StringBuffer("[");
		for (int i = 0; i < n; i++) {
			Object value = values[i];
			if (value instanceof JsonValue) s.append(((JsonValue) value).toJson());
			else if (value instanceof String) s.append("\"").append(JsonUtil.escape((String) value)).append("\"");
			else if (value instanceof String[]) s.append(((String[]) value)[0]);   // raw, not yet parsed source text
			else if (value == JsonUtil.NULL) s.append("null");
			else s.append(String.valueOf(value));
			if (i+1 < n) s.append(",");
		}
		return s.append("]").toString();
	}

	
	/**
	Two arrays are (similar) if they contain (similar)'ly equivalent objects
	at the same positions.
	 */
	@Override
	public boolean similar(Object other) {
		if (! (other instanceof JsonArray))
			return false;
		int n = length;
		if (n != ((JsonArray) other).length)
			return false;
		for (int i = 0; i < n; i++) {
			// get parses raw slots in both arrays, so a comparison can rewrite their stored form;
			// equal references, including two nulls, count as a match.
			Object o1 = get(i);
			Object o2 = ((JsonArray) other).get(i);
			if (o1 == o2)
				continue;
			if (o1 == null)
				return false;
			if (o1 instanceof JsonValue) {
				if (! ((JsonValue) o1).similar(o2)) return false;
			} else if (! o1.equals(o2))
				return false;
		}
		return true;
	}

	
	@Override
	public boolean equals(Object other) {
		// JsonValue does not override equals, so super.equals is an identity test; comparison by
		// content comes from similar.
		return this == other || super.equals(other) || this.similar(other);
	}

	
	@Override
	public String toString() {
		return this.toJson();
	}
	
	//. I N T E R N A L
	
	private void grow() {
		// Doubles the capacity, for example from 10 to 20, with a floor of 10 for a zero-length
		// array; only the first length slots are copied.
		Object[] newValues = new Object[Math.max(10, values.length * 2)];
		System.arraycopy(values, 0, newValues, 0, length);
		values = newValues;
	}
	
	private int findIndex(Object value, int i) {
		for (int n = length; i < n; i++) {
			// raw entries are replaced by their parsed value so they are
			// converted only once
			if (values[i] instanceof String[]) values[i] = JsonUtil.parseValue(((String[]) values[i])[0]);
			if (value.equals(values[i])) return i;
		}			
		return -1;
	}
}
