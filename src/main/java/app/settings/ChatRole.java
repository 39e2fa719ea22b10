/*
 * Three fixed tab roles, with no parsing or stored values.
 */
package app.settings;

/**
 * What a tab shows beside a book: the main text, another collection, or the assistant.
 */
public enum ChatRole {
	MAIN,
	OTHER,
	ASSISTANT
}
