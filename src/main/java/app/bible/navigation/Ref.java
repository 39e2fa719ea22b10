package app.bible.navigation;

/**
 * A marked piece of text, such as a note line under its marker.
 */
public class Ref {

	private final String marker;
	private String text;

	public Ref(String marker, String text) {
		this.marker = marker;
		this.text = text;
	}

	public String getMarker() {
		return marker;
	}

	public String getText() {
		return text;
	}
}
