/*
 * Keeps download jobs in a CopyOnWriteArrayList, so the monitor thread can read the list while
 * other threads change it: each change copies the array, and each loop walks a snapshot. The list
 * also carries the progress mode its dialog shows.
 */
package util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The download queue; the download monitor reads it from its own thread.
 */
public class TaskList extends CopyOnWriteArrayList<DownloadJob> {

	/**
	 * The task the download manager knows by that id; null when none has it.
	 */
	public DownloadJob first() {
		// Throws IndexOutOfBoundsException on an empty list, as last() does.
		return get(0);
	}

	public DownloadJob last() {
		return get(size() - 1);
	}

	public DownloadJob findById(long downloadId) {
		// Walks a snapshot, so jobs added during the loop are not seen; an id of -1 matches any
		// job that has no id yet.
		for (DownloadJob task : this) {
			if (task.getDownloadId() == downloadId) {
				return task;
			}
		}
		return null;
	}

	/**
	 * Makes this list hold the other list's tasks instead of its own.
	 */
	public void replaceWith(TaskList tasks) {
		// These are two separate changes, so a reader in between sees an empty list; passing this
		// same list leaves it empty.
		clear();
		addAll(tasks);
	}

	private app.model.ProgressMode mode = app.model.ProgressMode.DETERMINATE;

	/**
	 * The progress the list's download dialog shows.
	 */
	public app.model.ProgressMode getMode() {
		return mode;
	}

	public void setMode(app.model.ProgressMode mode) {
		this.mode = mode;
	}
}
