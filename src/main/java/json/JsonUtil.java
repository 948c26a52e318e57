package json;

/**
 * Json constants, value conversions and the parser.
 */
public class JsonUtil {
	/**
	 * Json null as stored in objects and arrays; get hands it out as Java null.
	 */
	public static final Object NULL = new Object() {
		public String toString() {return "null";}
	};
	public static final Object TRUE = Boolean.TRUE;
	public static final Object FALSE = Boolean.FALSE;

	/**
	 * Brings a Java value to its stored form: null to NULL, whole numbers to Long, Float to Double.
	 */
	public static Object normalize(Object value) {
		if (value == null) return NULL;
		if (value instanceof Integer || value instanceof Short || value instanceof Byte)
			return new Long(((Number) value).longValue());
		if (value instanceof Float) return new Double(((Float) value).doubleValue());
		return value;
	}

	public static long toLong(Object value) {
		if (value instanceof Number) return ((Number) value).longValue();
		if (value instanceof String) {
			try {return Long.parseLong((String) value);} catch (NumberFormatException e) {}
		}
		throw new JsonException("Not a number: " + value);
	}

	/**
	 * Escapes a string for use between Json quotes.
	 */
	public static String escape(String s) {
		StringBuffer b = new StringBuffer(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': b.append("\\\""); break;
			case '\\': b.append("\\\\"); break;
			case '\n': b.append("\\n"); break;
			case '\r': b.append("\\r"); break;
			case '\t': b.append("\\t"); break;
			case '\b': b.append("\\b"); break;
			case '\f': b.append("\\f"); break;
			default:
				if (c < 0x20) {
					b.append("\\u00").append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
				} else b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Parses a Json text: JsonObject, JsonArray, String, Long, Double, Boolean or NULL. The whole
	 * text is checked, but values nested in the result are kept as raw String[] source entries
	 * until they are first read.
	 */
	public static Object parseValue(String text) {
		int[] at = {0};
		Object value = parse(text, at, true);
		if (skip(text, at[0]) < text.length())
			throw new JsonException("Unexpected text at " + at[0]);
		return value;
	}

	private static int skip(String s, int i) {
		while (i < s.length() && s.charAt(i) <= ' ') i++;
		return i;
	}

	private static int digits(String s, int i) {
		while (i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
		return i;
	}

	private static JsonException bad(String s, int i) {
		return new JsonException(i < s.length() ? "Unexpected '" + s.charAt(i) + "' at " + i : "Unexpected end");
	}

	/**
	 * Parses the value at at[0] and moves at[0] past it; without build it only checks the text.
	 */
	private static Object parse(String s, int[] at, boolean build) {
		int i = skip(s, at[0]);
		if (i >= s.length()) throw bad(s, i);
		char c = s.charAt(i);
		if (c == '{' || c == '[') {
			char close = c == '{' ? '}' : ']';
			JsonObject object = build && c == '{' ? new JsonObject() : null;
			JsonArray array = build && c == '[' ? new JsonArray() : null;
			Object result = object != null ? (Object) object : array;
			i = skip(s, i + 1);
			if (i < s.length() && s.charAt(i) == close) {
				at[0] = i + 1;
				return result;
			}
			while (true) {
				at[0] = i;
				String key = null;
				if (c == '{') {
					if (i >= s.length() || s.charAt(i) != '"') throw bad(s, i);
					key = (String) parse(s, at, true);
					i = skip(s, at[0]);
					if (i >= s.length() || s.charAt(i) != ':') throw bad(s, i);
					at[0] = i + 1;
				}
				int start = skip(s, at[0]);
				boolean nested = start < s.length() && (s.charAt(start) == '{' || s.charAt(start) == '[');
				Object value = parse(s, at, build && !nested);
				if (build && nested) value = new String[] {s.substring(start, at[0])};
				if (object != null) object.put(key, value);
				else if (array != null) array.add(value);
				i = skip(s, at[0]);
				if (i < s.length() && s.charAt(i) == close) {
					at[0] = i + 1;
					return result;
				}
				if (i >= s.length() || s.charAt(i) != ',') throw bad(s, i);
				i = skip(s, i + 1);
			}
		}
		if (c == '"') {
			StringBuffer b = new StringBuffer();
			for (i++; ; i++) {
				if (i >= s.length()) throw bad(s, i);
				c = s.charAt(i);
				if (c == '"') break;
				if (c == '\\') {
					if (++i >= s.length()) throw bad(s, i);
					c = s.charAt(i);
					switch (c) {
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					case 'u':
						if (i + 5 > s.length()) throw bad(s, i);
						try {
							c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
						} catch (NumberFormatException e) {
							throw bad(s, i);
						}
						i += 4;
						break;
					case '"': case '\\': case '/': break;
					default: throw bad(s, i);
					}
				}
				b.append(c);
			}
			at[0] = i + 1;
			return b.toString();
		}
		String[] words = {"true", "false", "null"};
		Object[] literals = {TRUE, FALSE, NULL};
		for (int w = 0; w < 3; w++) {
			if (s.startsWith(words[w], i)) {
				at[0] = i + words[w].length();
				return literals[w];
			}
		}
		int start = i;
		boolean fraction = false;
		if (c == '-') i++;
		int from = i;
		i = digits(s, i);
		if (i == from) throw bad(s, i);
		if (i < s.length() && s.charAt(i) == '.') {
			fraction = true;
			from = ++i;
			i = digits(s, i);
			if (i == from) throw bad(s, i);
		}
		if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
			fraction = true;
			i++;
			if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
			from = i;
			i = digits(s, i);
			if (i == from) throw bad(s, i);
		}
		at[0] = i;
		String number = s.substring(start, i);
		if (!fraction) {
			try {
				return new Long(Long.parseLong(number));
			} catch (NumberFormatException e) {
				// too long for a long: kept as a Double
			}
		}
		return new Double(Double.parseDouble(number));
	}
}
