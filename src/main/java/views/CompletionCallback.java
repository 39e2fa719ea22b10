/*
 * A one-method listener; implementers react in onComplete, which takes no arguments.
 */
package views;

/**
 * Told when a step of the reader's audio (stopping, preparing, finding a file) has finished.
 */
public interface CompletionCallback {
    void onComplete();
}
