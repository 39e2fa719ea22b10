/*
 * Pairs a message id with the per-language texts that the LabelSource base class holds.
 */
package c8;

import core.LabelSource;

/**
 * One interface message (translation-mapping): its id and its text in each language.
 */
public class TranslationMapping extends LabelSource {

	private String id;

	public TranslationMapping(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
