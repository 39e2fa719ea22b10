/*
 * Holds the settings of a quiz book in one AppConfig created with the object. getConfig hands out
 * that same instance, so settings are read and written through it.
 */
package app.bible.navigation;

import core.AppConfig;

/**
 * The settings of a quiz book (features type="quiz" inside the book).
 */
public class QuizSettings {

    private final AppConfig config = new AppConfig();

    public AppConfig getConfig() {
        return config;
    }
}
