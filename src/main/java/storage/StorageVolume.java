/*
 * Keeps three facts about one device volume, set once by the constructor and only read afterwards;
 * all fields are final, so a volume never changes after it is made.
 */
package storage;

/**
 * A storage volume of the device: its root path, its total size in bytes and whether it can be
 * removed (an SD card or USB drive).
 */
public class StorageVolume {

	private final String path;
	private final long size;
	private final boolean removable;

	public StorageVolume (String path, long size, boolean removable) {
		this.path = path;
		this.size = size;
		this.removable = removable;
	}

	public String getPath () {
		return path;
	}

	public long getSize () {
		return size;
	}

	public boolean isRemovable () {
		return removable;
	}
}
