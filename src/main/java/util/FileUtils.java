/*
 * Static helpers that take path strings, check them for null first and turn them into java.io.File
 * calls; most failures come back as false, null or 0 rather than as exceptions. The private
 * deleteTree is used by delete to empty a folder before it removes the folder.
 */
package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Null-safe file and folder helpers working on path strings.
 */
public class FileUtils {

	/**
	 * A folder is deleted with everything in it. A null or missing path gives false.
	 */
	public static boolean delete (String path) {
		return path != null && deleteTree(new File(path));
	}

	public static boolean fileExists (String path) {
		return path != null && !path.isEmpty() && new File(path).isFile();
	}

	/**
	 * Creates the folder and its missing parents.
	 */
	public static boolean createDirectory (String path) {
		// An existing folder counts as success; a path that names an existing file gives false,
		// because mkdirs cannot create a folder there.
		return path != null && (new File(path).isDirectory() || new File(path).mkdirs());
	}

	/**
	 * Creates an empty file when there is none.
	 */
	public static boolean createFile (String path) {
		try {
			// createNewFile gives false when the file already exists, so false does not mean the
			// file is missing.
			return path != null && new File(path).createNewFile();
		} catch (IOException e) {
			return false;
		}
	}

	public static String getParent (String path) {
		return path != null ? new File(path).getParent() : null;
	}

	/**
	 * The size of the file in bytes; 0 when there is none.
	 */
	public static long getSize (String path) {
		// File.length gives 0 for a missing file as well as for an empty one, so 0 cannot tell the
		// two apart.
		return path != null ? new File(path).length() : 0L;
	}

	public static boolean folderExists (String path) {
		return path != null && !path.isEmpty() && new File(path).isDirectory();
	}

	/**
	 * Writes and removes the given test file; its folder is created when missing. True when the
	 * file could be written.
	 */
	public static boolean isWritable (String testFile) {
		boolean result = false;
		if (testFile != null) {
			File file = new File(testFile);
			File parent = file.getParentFile();
			if (parent != null && !parent.isDirectory()) {
				// The result is ignored: a parent that cannot be made shows up as the open below
				// failing. Folders made here stay in place after the test file is removed.
				parent.mkdirs();
			}
			try {
				// Opening the stream creates the file, or empties it when it exists, so the test
				// path must name a file that can be lost.
				new FileOutputStream(file).close();
				result = true;
			} catch (IOException | SecurityException e) {
				result = false;
			}
			// Runs whether or not the open succeeded.
			file.delete();
		}
		return result;
	}

	/**
	 * The names (not paths) of the subfolders, sorted; null when the path is not a readable
	 * folder.
	 */
	public static List listFolders (String path) {
		List result = null;
		if (folderExists(path)) {
			File[] files = new File(path).listFiles(File::isDirectory);
			if (files != null) {
				// Files are sorted by path name, which the platform may compare with or without
				// regard to case.
				Arrays.sort(files);
				result = new ArrayList();
				for (File f : files) {
					result.add(f.getName());
				}
			}
		}
		return result;
	}

	private static boolean deleteTree (File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first because File.delete cannot remove a folder that still holds
				// entries; if a child cannot be deleted, the final delete fails too.
				deleteTree(child);
			}
		}
		return file.delete();
	}

	/**
	 * The text in Unicode normalization form C, so that equal names compare and sort alike.
	 */
	public static String normalize (String text) {
		return text != null ? java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFC) : null;
	}
}
