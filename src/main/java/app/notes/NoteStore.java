/*
 * Holds a tag condition that no method here can change. The condition stays NONE, afterBookId
 * stays null and completed stays false for every instance, and evaluateCode returns false whatever
 * the state.
 */
package app.notes;

/**
 * When the tag of a book is shown (BibleNavigator.shouldShowTag): always (NONE), when the book's
 * own code check passes (CODE), or once the book named by afterBookId is completed (AFTER). Not the
 * notes list of a book (notes.NoteStore). The first commit reads none of these values from the
 * book files, so a new store has no condition and its tag is always shown.
 */
public class NoteStore {

	public enum Condition {
		NONE,
		CODE,
		AFTER
	}

	private Condition condition = Condition.NONE;
	private String afterBookId;
	/**
	 * Starts false and nothing in this class sets it, so isCompleted reports false for every
	 * instance.
	 */
	private boolean completed = false;

	public Condition getCondition() {
		return condition;
	}

	/**
	 * The id of the book that must be completed first (AFTER); null when none is named.
	 */
	public String getAfterBookId() {
		return afterBookId;
	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * The result of the CODE condition; false while no code is known to check against.
	 */
	public boolean evaluateCode() {
		return false;
	}
}
