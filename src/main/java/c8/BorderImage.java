/*
 * Holds one border image: its side and orientation are fixed when created, and its path is set
 * afterwards.
 */
package c8;

/**
 * An image drawn along one edge of the page (border-image): its side, orientation and path.
 */
public class BorderImage {

	private final BorderSide side;
	private final Orientation orientation;
	private String path;

	public BorderImage(BorderSide side, Orientation orientation) {
		this.side = side;
		this.orientation = orientation;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
