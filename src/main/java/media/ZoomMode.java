package media;

public enum ZoomMode {
	DEFAULT, ALLOW_ZOOM
}
