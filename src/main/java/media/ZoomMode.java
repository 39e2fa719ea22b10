/*
 * The two zoom choices for an illustration: the default, or always zoomable.
 */
package media;

/**
 * Whether the reader may zoom an illustration: as the app's zoom setting says, or always.
 */
public enum ZoomMode {
	DEFAULT, ALLOW_ZOOM
}
