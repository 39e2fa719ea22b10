/*
 * Lists the six watermark positions with their string values, found by value through a map built
 * once at class load, and computes where a watermark bitmap is placed. The margin is a percentage
 * of the page size. Left and top positions use it directly as the offset, right and bottom
 * positions subtract the bitmap size and the margin from the page size, and centre positions
 * ignore it horizontally.
 */
package app.settings;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import util.Bounds;

public enum WatermarkPosition {

	TOP_LEFT("top-left"),
	TOP_CENTRE("top-centre"),
	TOP_RIGHT("top-right"),
	BOTTOM_LEFT("bottom-left"),
	BOTTOM_CENTRE("bottom-centre"),
	BOTTOM_RIGHT("bottom-right");

	private final String value;

	WatermarkPosition(String value) {
		this.value = value;
	}

	private static final Map valueLookup = new HashMap<>();
	static {
		for (WatermarkPosition watermarkPosition: EnumSet.allOf(WatermarkPosition.class)) {
			valueLookup.put(watermarkPosition.getValue(), watermarkPosition);
		}
	}

	/**
	 * Returns null for a null string or for any value that is not in the map.
	 */
	public static WatermarkPosition fromValue(String s) {
		if (s != null) {
			return (WatermarkPosition)valueLookup.get(s);
		}
		return null;
	}
	
	public static Bounds computePosition(WatermarkPosition watermarkPosition,
		int rootWidth, int rootHeight, int bitmapWidth, int bitmapHeight, int margin) {
		
		int x;
		int y;

		/* Calculate margins as percentage of page size */
		x = (rootWidth * margin)/100;
		y = (rootHeight * margin)/100;

		switch (watermarkPosition) {

			/* Top positions */
			case TOP_LEFT:
				break;
				
			case TOP_CENTRE:
				x = (rootWidth)/2 - (bitmapWidth)/2;
				break;
			case TOP_RIGHT:
				// For example, with a width of 1000, a margin of 1 and a bitmap width of 200: x =
				// 1000 - 200 - 10 = 790.
				x = rootWidth - bitmapWidth - x;
				break;
				
			case BOTTOM_LEFT:
				y = rootHeight - bitmapHeight - y;
				break;
			case BOTTOM_CENTRE:
				x = (rootWidth)/2 - (bitmapWidth)/2;
				y = rootHeight - bitmapHeight - y;
				break;
			case BOTTOM_RIGHT:
				x = rootWidth - bitmapWidth - x;
				y = rootHeight - bitmapHeight - y;
				break;
		}

		/* Return calculated bounds */
		return new Bounds(x, y);
	}

	public String getValue() {
		return value;
	}
}
