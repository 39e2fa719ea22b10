/*
 * Describes one word prediction model: a fixed id, a settable file, and its traits kept in
 * insertion order through LinkedHashMap.
 */
package g8;

import java.util.LinkedHashMap;

/**
 * A word prediction model for a keyboard (lexical-model): its id, file, and traits (name to value,
 * kept in this map).
 */
public class LexicalModel extends LinkedHashMap<String, String> {

	private final String id;
	private String file;

	public LexicalModel(String id) {
		this.id = id;
	}

	public void setFile(String file) {
		this.file = file;
	}
}
