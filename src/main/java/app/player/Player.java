package app.player;

import media.ActionListener;

/**
 * The app-wide audio player: the player of the audio in use, kept by the application so that one
 * audio plays at a time.
 */
public class Player {

    private ActionListener current;

    public ActionListener getCurrent() {
        return current;
    }

    public void setCurrent(ActionListener current) {
        this.current = current;
    }
}
