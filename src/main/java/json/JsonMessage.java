/*
 * Wraps an org.json object and reads named arrays and strings from it, giving each back wrapped or
 * as null.
 */
package json;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSON object.
 */
public class JsonMessage {

	private final JSONObject object;

	JsonMessage(JSONObject object) {
		this.object = object;
	}

	/**
	 * The array under the name; null when there is none.
	 */
	public JsonArray getArray(String name) {
		JSONArray array = object.optJSONArray(name);
		return array != null ? new JsonArray(array) : null;
	}

	/**
	 * The text under the name; null when there is none.
	 */
	public String getString(String name) {
		// The has and isNull checks make a missing key and a JSON null both give null instead of
		// optString's default. optString turns other values into text, so a number 5 gives "5".
		return object.has(name) && !object.isNull(name) ? object.optString(name) : null;
	}
}
