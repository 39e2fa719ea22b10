/*
 * Places for formatted output; only app data storage is defined.
 */
package app.format;

/**
 * Where formatted output is stored.
 */
public enum StorageMode {
	APP_DATA
}
