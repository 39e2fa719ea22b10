/*
 * Static file helpers: clearing a folder recursively, copying a stream or an app asset into a
 * file, turning a URI into a file path, joining path parts, and mapping a bare media name to its
 * asset folder. copyFile relies on copyToFile, and resolvePath relies on join.
 */
package storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for file paths, folders and content URIs.
 */
public class PathUtils {

	/**
	 * Deletes everything inside the folder and keeps the folder itself.
	 */
	public static void clearDirectory (File dir) {
		File[] children = dir != null ? dir.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					// Children are emptied first because File.delete fails on a folder that is not
					// empty; a failed delete is ignored.
					clearDirectory(child);
				}
				child.delete();
			}
		}
	}

	/**
	 * Copies the stream into the file, replacing it, and closes the stream.
	 */
	public static void copyToFile (InputStream in, File file) {
		// try-with-resources closes both the given stream and the output file, including when the
		// copy fails.
		try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
			// Copies in 8 KB chunks; read returns -1 only at the end of the stream.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = input.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// An I/O error is printed and not rethrown, so the method returns normally either way.
			e.printStackTrace();
		}
	}

	/**
	 * Copies the asset into the file at path, making its folder when needed.
	 */
	public static void copyFile (Context context, String assetName, String path) {
		File file = new File(path);
		File folder = file.getParentFile();
		if (folder != null) {
			// mkdirs does nothing when the folder already exists; its result is not checked, and a
			// folder that could not be made shows up as a printed error from the copy.
			folder.mkdirs();
		}
		try {
			// Opening the asset can throw before copyToFile runs, and that error is printed here.
			copyToFile(context.getAssets().open(assetName), file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file system path of a URI: the path of a file URI, or the data column of a content URI
	 * (null when the provider has none).
	 */
	public static String getPath (Context context, Uri uri) {
		String result = null;
		if (uri != null) {
			// Content URIs are looked up in the provider's data column; any other scheme, file
			// included, uses the URI's path.
			if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
				String[] projection = {MediaStore.MediaColumns.DATA};
				try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null,
						null)) {
					// An empty cursor, or one without the column, leaves the result null.
					if (cursor != null && cursor.moveToFirst()) {
						int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
						if (index != -1) {
							result = cursor.getString(index);
						}
					}
				} catch (Exception e) {
					// Any exception from the query or the cursor gives null.
					result = null;
				}
			}
			else {
				result = uri.getPath();
			}
		}
		return result;
	}

	/**
	 * Joins a folder and a name with one "/" between them, so join("a/", "/b") is "a/b". A null
	 * folder gives null; a null or empty name gives the folder.
	 */
	public static String join (String folder, String name) {
		if (folder == null) {
			return null;
		}
		if (name == null || name.isEmpty()) {
			return folder;
		}
		// Only one slash is trimmed from each side, so join("a//", "b") is "a//b".
		String left = folder.endsWith("/") ? folder.substring(0, folder.length() - 1) : folder;
		String right = name.startsWith("/") ? name.substring(1) : name;
		return left + "/" + right;
	}

	/**
	 * The asset path of a bundled media file: a bare file name found in the assets folder of its
	 * kind (such as "audio") gets that folder in front; any other path is returned as it is.
	 */
	public static String resolvePath (Context context, String path, String folder) {
		String result = path;
		// A path containing a slash is taken as already placed, and a null context skips the asset
		// lookup.
		if (path != null && !path.contains("/") && context != null) {
			try {
				// Lists the folder's asset names once per call; the bare name must match one of
				// them exactly, case included.
				String[] names = context.getAssets().list(folder);
				if (names != null && java.util.Arrays.asList(names).contains(path)) {
					// For folder "audio" with "intro.mp3" listed in it, the result is
					// "audio/intro.mp3".
					result = join(folder, path);
				}
			} catch (IOException ex) {
				// Keep the path as given
			}
		}
		return result;
	}
}
