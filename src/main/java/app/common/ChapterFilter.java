/*
 * fromValue compares the text with each constant's name ignoring case, so "Download" gives
 * DOWNLOAD, and null gives null.
 */
package app.common;

/**
 * The kind of a media source: where its files come from.
 */
public enum ChapterFilter
{
	ASSETS,
	FOLDER,
	DOWNLOAD,
	FCBH,
	NONE;

	/**
	 * The kind whose lower-case name matches ("download", "fcbh"), ignoring case; null for a
	 * missing or unknown value.
	 */
	public static ChapterFilter fromValue(String value)
	{
		for (ChapterFilter filter : values())
		{
			if (filter.name().equalsIgnoreCase(value))
				return filter;
		}
		return null;
	}
}
