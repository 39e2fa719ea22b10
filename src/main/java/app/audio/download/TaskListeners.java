package app.audio.download;

/**
 * Steps of recording tasks that the reader reports.
 */
public class TaskListeners {
}
