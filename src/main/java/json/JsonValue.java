package json;

/**
 * Base type of the Json values.
 * It is not Serializable, Cloneable, or Comparable.
 */
public abstract class JsonValue {
	/**
	 * Returns the Json text of this value.
	 */
	public abstract String toJson();
	
	/**
	 * Compares this value with another one by content rather than identity.
	 * Nested Json values are compared with their own 'similar' method.
	 */
	public abstract boolean similar(Object other);
}
