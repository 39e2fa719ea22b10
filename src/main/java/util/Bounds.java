/*
 * Immutable: both coordinates are public final ints set only by the constructor.
 */
package util;

/**
 * A point: the top-left corner of a placed bitmap.
 */
public class Bounds {

	public final int x;
	public final int y;

	public Bounds(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
