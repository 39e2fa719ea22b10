/*
 * Scans storage for audio. getStorageVolumes lists the primary volume and the other readable
 * folders under /storage. findAudioFolders then walks each volume's tree depth-first, collecting
 * every folder that directly holds a file whose extension MediaType counts as audio.
 */
package storage;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.MediaType;

/**
 * Finds the device's storage volumes and the folders on them that hold audio files.
 */
public class FolderRepository {

	private static final String STORAGE_ROOT = "/storage";

	/**
	 * The primary external storage first, then every other readable volume under /storage (SD
	 * cards, USB drives), which count as removable. The size is the volume's total space.
	 */
	public static List getStorageVolumes () {
		// A raw list of StorageVolume objects, with the primary volume first.
		List result = new ArrayList();
		File primary = Environment.getExternalStorageDirectory();
		String primaryPath = null;
		// A missing or non-directory primary is left out; primaryPath then stays null, so no
		// /storage entry is skipped as the primary.
		if (primary != null && primary.isDirectory()) {
			primaryPath = primary.getAbsolutePath();
			result.add(new StorageVolume(primaryPath, primary.getTotalSpace(),
					Environment.isExternalStorageRemovable()));
		}
		// listFiles gives null when /storage cannot be listed, and then only the primary volume is
		// returned.
		File[] volumes = new File(STORAGE_ROOT).listFiles();
		if (volumes != null) {
			for (File volume : volumes) {
				String name = volume.getName();
				// "emulated" and "self" hold the primary storage seen under other names.
				if (volume.isDirectory() && volume.canRead() && !name.equals("emulated") &&
						!name.equals("self") && !volume.getAbsolutePath().equals(primaryPath)) {
					result.add(new StorageVolume(volume.getAbsolutePath(), volume.getTotalSpace(),
							true));
				}
			}
		}
		return result;
	}

	/**
	 * The paths of all folders on the storage volumes that directly contain an audio file. Hidden
	 * folders and the "Android" app-data folder at a volume's root are skipped.
	 */
	public static List findAudioFolders () {
		List result = new ArrayList();
		for (Object v : getStorageVolumes()) {
			File root = new File(((StorageVolume) v).getPath());
			// Each volume is its own root, so the "Android" folder is skipped at the top of every
			// volume.
			addAudioFolders(root, root, result);
		}
		return result;
	}

	private static void addAudioFolders (File root, File folder, List result) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile() && MediaType.isAudio(MediaType.fromPath(file.getName()))) {
					// Stops after the first audio file, so a folder is added once however many
					// audio files it holds.
					result.add(folder.getAbsolutePath());
					break;
				}
			}
			// Subfolders are walked after the folder itself is checked, so a parent always comes
			// before its children in the result.
			for (File file : files) {
				// Only the "Android" folder directly under the root is skipped; one at any deeper
				// level is searched.
				boolean appData = folder.equals(root) && file.getName().equals("Android");
				if (file.isDirectory() && !file.getName().startsWith(".") && !appData) {
					addAudioFolders(root, file, result);
				}
			}
		}
	}
}
