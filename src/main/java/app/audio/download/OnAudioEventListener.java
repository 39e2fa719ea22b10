/*
 * Adds book-change events to the audio menu's callbacks.
 */
package app.audio.download;

import app.audio.AudioMenuListener;
import app.bible.navigation.Book;

/**
 * Hears audio events of the reader; the activity implements it.
 */
public interface OnAudioEventListener extends AudioMenuListener {
    void onBookChanged(Book book);
}
