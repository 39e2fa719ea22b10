/*
 * Splits the search into an audio lookup and a video lookup that take the same request and
 * listener, so one implementation can serve both.
 */
package app.player;

import app.pages.IntroPage;

/**
 * Looks for the file of a media request on the device. Each method returns the full path of the
 * file found, or null; the listener, when given, hears of the search's progress.
 */
public interface FileSearcher {
    String findAudio(MediaEvent request, IntroPage listener);

    String findVideo(MediaEvent request, IntroPage listener);
}
