/*
 * Holds ResourceCollection objects in a raw ArrayList and finds them by id with a linear scan.
 * getOrCreate appends a new collection when none matches, so the list stays in the order of first
 * use.
 */
package app.glossary;

import java.util.ArrayList;

import app.resources.ResourceCollection;

/**
 * The resource collections of the app (resource-collection elements), in the order they were
 * read.
 */
public class GlossaryStore extends ArrayList {

	/**
	 * The resource collection with that id, added when there is none yet.
	 */
	public ResourceCollection getOrCreate(String id) {
		for (ResourceCollection collection : (Iterable<ResourceCollection>) this) {
			if (collection.getId().equals(id)) {
				return collection;
			}
		}
		ResourceCollection collection = new ResourceCollection(id);
		add(collection);
		return collection;
	}
}
