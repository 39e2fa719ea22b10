/*
 * Maps file extensions to media types and groups the types. fromPath finds the type of a path, and
 * isAudio and isImage classify that type; MEDIA_MP4 and MEDIA_UNKNOWN count as neither audio nor
 * image.
 */
package model;

import java.util.Locale;

/**
 * The type of a media file, taken from the extension of its path or name.
 */
public enum MediaType {
	MEDIA_MP3("mp3"),
	MEDIA_M4A("m4a"),
	MEDIA_AAC("aac"),
	MEDIA_OGG("ogg"),
	MEDIA_OPUS("opus"),
	MEDIA_WAV("wav"),
	MEDIA_WEBM("webm"),
	MEDIA_MP4("mp4"),
	MEDIA_JPG("jpg", "jpeg"),
	MEDIA_PNG("png"),
	MEDIA_GIF("gif"),
	MEDIA_WEBP("webp"),
	MEDIA_UNKNOWN();

	/**
	 * The lower-case extensions of the type; MEDIA_UNKNOWN has none, so fromPath can never return
	 * it through a match.
	 */
	private final String[] extensions;

	MediaType (String... extensions) {
		this.extensions = extensions;
	}

	/**
	 * The extension is matched without regard to case, so "Song.MP3" is MEDIA_MP3; a path with no
	 * known extension, or null, is MEDIA_UNKNOWN.
	 */
	public static MediaType fromPath (String path) {
		if (path != null) {
			int dot = path.lastIndexOf('.');
			// A dot before the last slash belongs to a folder name, so "dir.v2/readme" has no
			// extension, while "a/photo.jpeg" gives "jpeg" and therefore MEDIA_JPG.
			if (dot >= 0 && dot > path.lastIndexOf('/')) {
				String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
				for (MediaType type : values()) {
					for (String e : type.extensions) {
						if (e.equals(ext)) {
							return type;
						}
					}
				}
			}
		}
		return MEDIA_UNKNOWN;
	}

	public static boolean isAudio (MediaType type) {
		return type == MEDIA_MP3 || type == MEDIA_M4A || type == MEDIA_AAC || type == MEDIA_OGG ||
				type == MEDIA_OPUS || type == MEDIA_WAV || type == MEDIA_WEBM;
	}

	public static boolean isImage (MediaType type) {
		return type == MEDIA_JPG || type == MEDIA_PNG || type == MEDIA_GIF || type == MEDIA_WEBP;
	}
}
