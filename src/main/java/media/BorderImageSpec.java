/*
 * Holds an image's path, size, zoom and resizing choices, together with a list of placements. Two
 * values are derived from these rather than stored: any zoom value allows zooming, and any
 * placement puts the image in the text. Fixed is chosen at construction and cannot change later;
 * the no-argument constructor makes an image that is not fixed.
 */
package media;

import c8.ResizeMode;
import c8.Zoom;
import r8.InsertionList;

/**
 * An image to show (image): its path, size, zoom and resizing, and the items placed with it. A
 * fixed image keeps its path when an image element ends.
 */
public class BorderImageSpec {

	private final boolean fixed;
	private String path;
	private int width;
	private int height;
	private Zoom zoom;
	private ResizeMode resizing;
	private int resizingWidth;
	/**
	 * Created empty along with the spec; callers fill it through getPlacements, which returns this
	 * same list.
	 */
	private final InsertionList placements = new InsertionList();

	public BorderImageSpec() {
		this(false);
	}

	public BorderImageSpec(boolean fixed) {
		this.fixed = fixed;
	}

	public boolean isFixed() {
		return fixed;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setZoom(Zoom zoom) {
		this.zoom = zoom;
	}

	public void setResizing(ResizeMode resizing) {
		this.resizing = resizing;
	}

	public void setResizingWidth(int resizingWidth) {
		this.resizingWidth = resizingWidth;
	}

	public InsertionList getPlacements() {
		return placements;
	}

	/**
	 * An image with a zoom of its own may be zoomed; others follow the app setting.
	 */
	public ZoomMode getZoomMode() {
		// Only a null zoom gives DEFAULT; any zoom value, whatever it is, gives ALLOW_ZOOM.
		return zoom != null ? ZoomMode.ALLOW_ZOOM : ZoomMode.DEFAULT;
	}

	/**
	 * An image placed in the text has placements.
	 */
	public boolean isInText() {
		return !placements.isEmpty();
	}
}
