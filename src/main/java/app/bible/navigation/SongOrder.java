/*
 * Each order carries the text value it is stored as; fromValue matches that value exactly, case
 * included, so "Title" or null falls back to BY_SONG_NUMBER.
 */
package app.bible.navigation;

/**
 * The order of a song book's song list: by song number or by song title.
 */
public enum SongOrder {
	BY_SONG_NUMBER("number"),
	BY_SONG_TITLE("title");

	private final String value;

	SongOrder(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * The order with the value; by number for a missing or unknown value.
	 */
	public static SongOrder fromValue(String value) {
		for (SongOrder order : values()) {
			if (order.value.equals(value)) {
				return order;
			}
		}
		return BY_SONG_NUMBER;
	}
}
