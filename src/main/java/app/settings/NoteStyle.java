package app.settings;

public enum NoteStyle {
	DEFAULT, CUSTOM_SYMBOL, CUSTOM_SEQUENCE, ABC;
}
