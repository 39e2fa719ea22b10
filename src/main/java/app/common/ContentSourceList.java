/*
 * Sources are kept in the order they were added, and each lookup returns the first match in that
 * order. create appends a new source, and createDefault also sets its type. primary and
 * defaultPath pick the source that media files without their own source fall back to. The two
 * choice tests look at every source's access methods.
 */
package app.common;

import java.util.ArrayList;

import media.AccessMethod;
import media.ContentSource;

/**
 * The app's media sources, in document order.
 */
public class ContentSourceList extends ArrayList<ContentSource>
{
	/**
	 * Adds a new source with the given id and returns it.
	 */
	public ContentSource create(String id)
	{
		ContentSource source = new ContentSource();
		source.setId(id);
		add(source);
		return source;
	}

	/**
	 * Adds a new source without an id, of the given type, and returns it.
	 */
	public ContentSource createDefault(ChapterFilter type)
	{
		// A default source has the empty id, so getMediaSource("") finds the first such source.
		ContentSource source = create("");
		source.setSourceType(type);
		return source;
	}

	/**
	 * The source with the given id; null when there is none.
	 */
	public ContentSource getMediaSource(String id)
	{
		for (ContentSource source : this)
		{
			if (source.getId().equals(id))
				return source;
		}
		return null;
	}

	/**
	 * True when some source offers both streaming and downloading, so the user can choose.
	 */
	public boolean hasAccessMethodChoice()
	{
		for (ContentSource source : this)
		{
			if (source.getAccessMethods().contains(AccessMethod.STREAM) && source.getAccessMethods().contains(AccessMethod.DOWNLOAD))
				return true;
		}
		return false;
	}

	/**
	 * True when some source can be downloaded, so how downloads start can be chosen.
	 */
	public boolean hasDownloadModeChoice()
	{
		for (ContentSource source : this)
		{
			if (source.getAccessMethods().contains(AccessMethod.DOWNLOAD))
				return true;
		}
		return false;
	}

	/**
	 * The default source, or the first source when none is marked default; null when there are no
	 * sources.
	 */
	public ContentSource primary()
	{
		for (ContentSource source : this)
		{
			if (source.isDefault())
				return source;
		}
		// With sources A and then B, where only B is default, B is returned; with neither marked
		// default, A is returned.
		return isEmpty() ? null : get(0);
	}

	/**
	 * The id of the primary source, which media files without their own source use; null when
	 * there are no sources.
	 */
	public String defaultPath()
	{
		ContentSource source = primary();
		return source != null ? source.getId() : null;
	}

	/**
	 * True when the source's files come from a server (downloaded or streamed), not from the app
	 * or a folder of the device.
	 */
	public boolean isRemote(ContentSource source)
	{
		// Depends only on its argument: DOWNLOAD and FCBH count as remote, while ASSETS, FOLDER,
		// NONE or a null type do not.
		return source != null && (source.getSourceType() == ChapterFilter.DOWNLOAD || source.getSourceType() == ChapterFilter.FCBH);
	}
}
