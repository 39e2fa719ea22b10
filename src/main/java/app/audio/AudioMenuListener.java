package app.audio;

/**
 * Hears the choices of the audio menu; the reader's activity is one.
 */
public interface AudioMenuListener {
}
