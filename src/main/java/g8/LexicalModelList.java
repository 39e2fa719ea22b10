/*
 * Keeps the lexical models in order; create adds one and returns it so the caller can fill it in.
 */
package g8;

import java.util.ArrayList;

/**
 * The app's lexical models, in document order.
 */
public class LexicalModelList extends ArrayList<LexicalModel> {

	/**
	 * Adds a new lexical model with the given id and returns it.
	 */
	public LexicalModel create(String id) {
		LexicalModel model = new LexicalModel(id);
		add(model);
		return model;
	}
}
