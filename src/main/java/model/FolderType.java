/*
 * The two media kinds, audio and video, that folder lists are kept by.
 */
package model;

/**
 * The kind of media a list of used folders is kept for.
 */
public enum FolderType {
	AUDIO,
	VIDEO
}
