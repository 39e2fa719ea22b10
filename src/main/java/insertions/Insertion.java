/*
 * Holds a placement position and target, fixed at construction. Callers set a caption and a parsed
 * chapter request later, and the has-methods test those optional parts before use.
 */
package insertions;

import app.bible.navigation.ChapterRequest;

/**
 * An item placed relative to a reference (placement pos ref caption).
 */
public class Insertion {

	private final InsertPosition position;
	private final String target;
	private String caption;

	public Insertion(InsertPosition position, String target) {
		this.position = position;
		this.target = target;
	}

	public InsertPosition getPosition() {
		return position;
	}

	public String getTarget() {
		return target;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * Stays null until setParsed is called; nothing in this class reads the target to fill it.
	 */
	private ChapterRequest parsed;

	public String getCaption() {
		return caption;
	}

	public boolean hasCaption() {
		// An empty caption counts as none, just like a null one.
		return caption != null && !caption.isEmpty();
	}

	/**
	 * True when the target is a reference (such as "JHN.3.16"), not a page of its own.
	 */
	public boolean isReference() {
		// A null target and an empty target both count as not a reference.
		return target != null && !target.isEmpty();
	}

	/**
	 * The target read as a reference, once it has been read.
	 */
	public ChapterRequest getParsed() {
		return parsed;
	}

	public boolean hasParsed() {
		return parsed != null;
	}

	public void setParsed(ChapterRequest parsed) {
		this.parsed = parsed;
	}
}
