/*
 * Lets the screen choose how to show and edit an item.
 */
package app.preferences;

/**
 * How a settings item is edited: a checkbox, a list picked from a dialog, or a time of day.
 */
public enum SettingType {
	CHECKBOX,
	LIST,
	TIME
}
