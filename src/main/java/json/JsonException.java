package json;

/**
 * Signals exceptional conditions dealing with <code>Json</code> objects.
 */
public class JsonException extends RuntimeException {

	/**
     * Constructs a <code>JsonException</code> with a detail message.
     * @param message The error message.
     */
	public JsonException(String message) {
		super(message);
	}

	/**
	 * Called by 'put' to throw an exception in some conditions
	 */
	public JsonException() {}

	@Override
	public String toString() {
		// Exceptions built without a message, as thrown by put, print only the label.
		return getMessage() == null ? "JSONException" : "JSONException: " + getMessage();
	}
}
