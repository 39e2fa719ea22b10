/*
 * Holds one media source's settings from the app definition through plain getters and setters. The
 * id starts as an empty string and the other reference fields start as null. The access methods
 * start as an empty set that callers fill in place through getAccessMethods.
 */
package media;

import app.common.ChapterFilter;

import java.util.EnumSet;
import java.util.Set;

/**
 * A source of media (audio) files declared by the app definition: its type and the access
 * methods (stream, download) it offers.
 */
public class ContentSource
{
	/**
	 * Starts as an empty string rather than null, so getId returns a string even when no id was
	 * set.
	 */
	private String id = "";
	private ChapterFilter sourceType;
	/**
	 * An EnumSet keeps each method once and iterates in declaration order, STREAM before DOWNLOAD.
	 */
	private final Set<AccessMethod> accessMethods = EnumSet.noneOf(AccessMethod.class);
	private String name;
	private boolean isDefault;
	private String folder;
	private String address;
	private String damId;
	private String key;
	/**
	 * Only read through getFileType; nothing shown here assigns it, so it stays null.
	 */
	private String fileType;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public ChapterFilter getSourceType()
	{
		return sourceType;
	}

	public void setSourceType(ChapterFilter value)
	{
		this.sourceType = value;
	}

	public Set<AccessMethod> getAccessMethods()
	{
		return accessMethods;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		this.name = value;
	}

	public boolean isDefault()
	{
		return isDefault;
	}

	public void setDefault(boolean value)
	{
		this.isDefault = value;
	}

	public void setFolder(String value)
	{
		this.folder = value;
	}

	/**
	 * The folder of the source's files; on a media server, the path of its download service.
	 */
	public String getFolder()
	{
		return folder;
	}

	/**
	 * The file type (extension) of the source's files; null when the definition gives none.
	 */
	public String getFileType()
	{
		return fileType;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String value)
	{
		this.address = value;
	}

	/**
	 * The FCBH id of the media (dam-id).
	 */
	public String getDamId()
	{
		return damId;
	}

	public void setDamId(String value)
	{
		this.damId = value;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String value)
	{
		this.key = value;
	}
}
