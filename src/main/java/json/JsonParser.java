/*
 * Turns JSON text into a JsonMessage, reporting malformed text as null instead of throwing.
 */
package json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a JSON object from text (org.json).
 */
public class JsonParser {

	/**
	 * The object the text holds; null when the text is not a JSON object.
	 */
	public JsonMessage parse(String json) {
		try {
			return new JsonMessage(new JSONObject(json));
		} catch (JSONException e) {
			// The exception's detail is dropped, so callers only see null.
			return null;
		}
	}
}
