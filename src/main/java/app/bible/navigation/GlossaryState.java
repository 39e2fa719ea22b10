/*
 * A one-way flag: it needs an update from creation until markUpdated is called, and nothing in
 * this class sets it back.
 */
package app.bible.navigation;

/**
 * Whether the pages of a glossary book have been made since the glossary was loaded.
 */
public class GlossaryState {

    private boolean updated = false;

    public boolean needsUpdate() {
        return !updated;
    }

    public void markUpdated() {
        updated = true;
    }
}
