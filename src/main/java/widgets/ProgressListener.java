package widgets;

/**
 * Hears the progress of a long task.
 */
public interface ProgressListener {
    /** A listener that ignores progress. */
    ProgressListener DEFAULT = new ProgressListener() {
    };
}
