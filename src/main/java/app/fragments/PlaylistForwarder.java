/*
 * Completion listener that passes the player it holds to ContentsFragment.handlePlaylistChanged,
 * which releases it.
 */
package app.fragments;

import media.ActionListener;

public final class PlaylistForwarder implements ActionListener.CompletionListener {
    public final ActionListener playlist;

    public PlaylistForwarder(ActionListener playlist) {
        this.playlist = playlist;
    }

    @Override
    public final void onComplete(ActionListener audioSession) {
        ContentsFragment.handlePlaylistChanged(playlist, audioSession);
    }
}
