/*
 * Holds a collection's fixed id, its language, code and title text, and its entry file names in
 * the order added; only the id can be read back here.
 */
package app.resources;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource collection of the app (resource-collection id lang code): its title text and the file
 * names of its entries.
 */
public class ResourceCollection {

	private final String id;
	private String language;
	private String code;
	private String text;
	/**
	 * Final and created empty, so addEntry never meets null; duplicates are kept.
	 */
	private final List<String> entries = new ArrayList<>();

	public ResourceCollection(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void addEntry(String entry) {
		entries.add(entry);
	}
}
