/*
 * Tells audio sources apart from video sources.
 */
package config;

/**
 * The kind of media a source serves.
 */
public enum MediaType
{
	AUDIO,
	VIDEO
}
