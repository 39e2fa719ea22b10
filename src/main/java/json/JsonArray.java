/*
 * Wraps an org.json array and hands out its elements wrapped as JsonMessage.
 */
package json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON array of objects.
 */
public class JsonArray {

	private final JSONArray array;

	JsonArray(JSONArray array) {
		this.array = array;
	}

	public boolean isEmpty() {
		return array.length() == 0;
	}

	/**
	 * The object at the index; null when the element is not an object.
	 */
	public JsonMessage get(int index) {
		// optJSONObject also returns null for an index out of range, not only for a non-object
		// element.
		JSONObject item = array.optJSONObject(index);
		return item != null ? new JsonMessage(item) : null;
	}
}
