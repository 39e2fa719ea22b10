/*
 * Callbacks from the audio menu to its host.
 */
package app.audio;

import app.language.Language;

/**
 * Hears the choices of the audio menu; the reader's activity is one.
 */
public interface AudioMenuListener {
    void onShowAudioSettingsMenu(Language language);

    /**
     * The reader's back button: back to the screen visited before.
     */
    void goBack();
}
