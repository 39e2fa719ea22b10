/*
 * An ArrayList of insertions; the add overload builds an insertion from a position and a target,
 * appends it and returns it.
 */
package r8;

import java.util.ArrayList;

import insertions.InsertPosition;
import insertions.Insertion;

/**
 * Items placed with an image or video (placement), in document order.
 */
public class InsertionList extends ArrayList<Insertion> {

	/**
	 * Adds a placement of the item target at position and returns it.
	 */
	public Insertion add(InsertPosition position, String target) {
		Insertion insertion = new Insertion(position, target);
		add(insertion);
		return insertion;
	}
}
