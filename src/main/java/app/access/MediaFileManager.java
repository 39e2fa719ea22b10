/*
 * Finds, loads, stores and moves media files for the app on Android. It reads text assets for the
 * AssetReader base, either as plain text, as a decoded last line, or as gzip. It answers
 * FileSearcher audio and video lookups by walking either a prepared list of audio folders or the
 * tree of every storage volume. Lists of used audio and video folders live in memory and are saved
 * one path per line in the app's private files folder, with load flags and counts that decide when
 * a save is needed. On Android 10 and later, finished files are copied into MediaStore collections
 * by media type, and the source is deleted afterwards.
 */
package app.access;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.common.ChapterFilter;
import app.player.FileSearcher;
import app.player.MediaEvent;
import app.pages.IntroPage;
import app.settings2.AppHost;
import app.settings2.AssetReader;
import media.ContentSource;
import model.AudioPathSetting;
import model.FolderType;
import model.MediaType;
import storage.FolderRepository;
import storage.PathUtils;
import storage.StorageVolume;
import storage.StringCipher;
import util.FileUtils;
import util.StringUtils;
import util.TextCipher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MediaFileManager extends AssetReader implements FileSearcher {

	private final Context context;
	private final AppHost host;
	private String lastError;
	/**
	 * Audio folders in order of use. loadFolders fills it and saveAudioFolders writes it. The
	 * field is final, so callers change it only through the list returned by getFolderList.
	 */
	private final List audioFolders;
	private final List videoFolders;
	private List pendingFolders;
	/**
	 * Storage volumes, fetched on the first call to getFolders and then kept for the life of this
	 * object.
	 */
	private List folders;
	/**
	 * Stays null until loadAudioFolders runs with the audio-search-all preference set. While it is
	 * non-null, searchFile looks only in these folders and not in the volume trees.
	 */
	private List audioSearchFolders;
	/**
	 * Set through setFolderLoaded at the end of loadFolders; isFolderLoaded reads them back.
	 */
	private boolean audioLoaded = false;
	private boolean videoLoaded  = false;
	private int audioFolderCount = 0; // folder count at last load or save
	private int videoFolderCount = 0; // folder count at last load

	public MediaFileManager (Context context, AppHost host)	{
		this.context = context;
		this.host = host;
		folders = null;
		audioFolders = new ArrayList();
		audioSearchFolders = null;
		videoFolders = new ArrayList();
		pendingFolders = null;
	}



	/**
	 * Path of the saved audio folder list in the internal files folder. This is the same file that
	 * saveUsedFolders writes through openFileOutput, which stores files in that folder.
	 */
	private String audioFoldersPath () {
		String dir = getFilesDirPath();
		return dir != null ? PathUtils.join(dir, "audio-folders") : "";
	}

	private String videoFoldersPath () {
		String dir = getFilesDirPath();
		return dir != null ? PathUtils.join(dir, "video-folders") : "";
	}

	/**
	 * Returns the non-removable volume with the largest getSize. A size must be above 0 to count,
	 * so the result is null when all volumes are removable or report 0. Example: fixed volumes of
	 * 32 and 64 plus a removable one of 128 give the 64 one. findFile uses it as its last
	 * fallback.
	 */
	private StorageVolume findLargestFolder () {
		StorageVolume result = null;
		long largest = 0;
		for (Object f : getFolders()) {
			var sv = (StorageVolume) f;
			if (!sv.isRemovable() && sv.getSize() > largest) {
				result = sv;
				largest = sv.getSize();
			}
		}
		return result;
	}

	//------------------
	// class API methods
	//------------------

	public static boolean checkPermission (Context context, String permission) {
		// Returns false when there is no context. The outcome is logged in both cases.
		boolean result = false;
		if (context != null) {
			result = ContextCompat.checkSelfPermission(context, permission)
							== PackageManager.PERMISSION_GRANTED;
			Log.d("AB-FileManager", permission + " = " + StringUtils.toText(result));
		}
		else {
			Log.d("AB-FileManager", permission + " = " + "Context not available");
		}
		return result;
	}

	public static boolean isMp3 (String path) {
		MediaType type = MediaType.fromPath(path);
		// True only on Android 10 and later, and only for paths that MediaType classes as MP3. On
		// older versions it is false for every path.
		return supportsScopedStorage() && type == MediaType.MEDIA_MP3;
	}

	public static boolean isOnline (Context context) {
		ConnectivityManager cm =
					(ConnectivityManager) context.getSystemService(
								Context.CONNECTIVITY_SERVICE);
		boolean result = false;
		if (cm != null) {
			// From API 23 it checks the transports of the active network, and a network with none
			// of the four listed transports gives false. Older versions use
			// NetworkInfo.isConnected instead.
			if (Build.VERSION.SDK_INT >= 23) {
				Network network = cm.getActiveNetwork();
				if (network != null) {
					// connected through one of the known transports
					NetworkCapabilities capabilities =
								cm.getNetworkCapabilities(network);
					result = capabilities != null &&
								(capabilities.hasTransport(
											NetworkCapabilities.TRANSPORT_WIFI) ||
							capabilities.hasTransport(
											NetworkCapabilities.TRANSPORT_CELLULAR) ||
							capabilities.hasTransport(
											NetworkCapabilities.TRANSPORT_ETHERNET) ||
							capabilities.hasTransport(
											NetworkCapabilities.TRANSPORT_BLUETOOTH));
				}
			}
			else {
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				result = networkInfo != null && networkInfo.isConnected();
			}
		}
		return result;
	}

	public static boolean isWifiConnected (Context context) {
		ConnectivityManager cm =
					(ConnectivityManager) context.getSystemService(
								Context.CONNECTIVITY_SERVICE);
		// Scans every network, not just the active one, so Wi-Fi counts even when another network
		// is the default. The loop stops at the first available and connected Wi-Fi network.
		Network[] networks = cm.getAllNetworks();
		boolean result = false;
		if (networks != null) {
			for (Network network : networks) {
				NetworkInfo networkInfo = cm.getNetworkInfo(network);
				if (networkInfo != null &&
							networkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
							networkInfo.isAvailable() && networkInfo.isConnected()) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public static boolean supportsScopedStorage () {
		// Q is API level 29, the first with MediaStore RELATIVE_PATH and scoped storage.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	/**
	 * Builds the name for a cached copy of a content URI. The provider's display name is cut to
	 * its last path part, and empty, "." and ".." names are dropped. An extension from the MIME
	 * type is added when the name has no dot. Example: display name "a/b/song" with audio/mpeg
	 * gives "song.mp3"; no name and an unknown MIME type give "temp_file".
	 */
	private static String buildFileName (Context context, Uri uri) {
		String result;
		String filename = getDisplayName(context, uri);
		if (filename != null) {
			filename = new File(filename).getName();
			if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
				filename = null;
			}
		}
		if (filename == null) {
			String extension = getExtensionFromUri(context, uri);
			result = "temp_file" + (extension != null ? "." + extension : "");
		} else if (!filename.contains(".")) {
			String extension = getExtensionFromUri(context, uri);
			result = filename + (extension != null ? "." + extension : "");
		} else {
			result = filename;
		}
		return result;
	}

	/**
	 * Queries only the DISPLAY_NAME column and reads the first row. Returns null when there is no
	 * cursor, no row, or no such column.
	 */
	private static  String getDisplayName (Context context, Uri uri) {
		Cursor cursor = context.getContentResolver().query(uri,
					new String[]{OpenableColumns.DISPLAY_NAME},
					null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if (nameIndex != -1) {
				return cursor.getString(nameIndex);
			}
		}
		return null;
	}

	//------------------
	// instance API
	//------------------

	public void clearCache () {
		// Targets the internal cache only. Copies made by copyUriToCache go to the external cache,
		// which this does not touch.
		PathUtils.clearDirectory(context.getCacheDir());
	}

	/**
	 * Returns null when the source is missing, on Android 9 or lower, or when the insert or the
	 * copy fails; failures are logged and not rethrown. The target collection comes from the media
	 * type of filePath, the MIME type comes from displayName, and destPath becomes RELATIVE_PATH.
	 */
	public Uri copyToMediaStore (String filePath, String destPath,
								 String displayName) {
		Uri result = null;

		if (!FileUtils.fileExists(filePath)) {
			Log.e("AB-FileManager", "File not found: " + filePath);
		} else if (supportsScopedStorage()) { // Android 10+
			ContentResolver resolver = getContext().getContentResolver();

			// Prepare media URI and destination directory
			Uri externalContentUri = getMediaContentUri(filePath);
			String mimeType = getMimeType(displayName);

			// Special case: audio/webm is stored in the video collection
			if (mimeType != null && mimeType.equalsIgnoreCase("audio/webm")) {
				String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
				if (StringUtils.isNotEmpty(extension)) {
					// Reroute to video collection
					externalContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					destPath = destPath.replaceFirst(Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_MOVIES);
					mimeType = "video/webm";
				}
			}

			// Prepare ContentValues for MediaStore
			ContentValues values = new ContentValues();
			// Only the last path part of displayName becomes the stored name.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(displayName).getName());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, destPath); // For API 29+

			// Perform copy operation
			try {
				Uri videoUri = resolver.insert(externalContentUri, values);

				// Log the result of the insert operation
				if (videoUri == null) {
					Log.e("AB-FileManager", "resolver.insert() returned null. Potential issues:");
					Log.e("AB-FileManager", "  - Is the externalContentUri valid? " + externalContentUri);
					Log.e("AB-FileManager", "  - Are the ContentValues complete and valid?");
					Log.e("AB-FileManager", "  - Is there sufficient storage space?");
					// Thrown so that the shared catch below logs it and leaves result as null.
					throw new IOException("Failed to insert file into MediaStore. Uri is null.");
				} else {
					Log.d("AB-FileManager", "File inserted successfully into MediaStore: " + videoUri);
				}

				try (InputStream inStream = new FileInputStream(filePath);
					 OutputStream outStream = resolver.openOutputStream(videoUri)) {
					if (outStream != null) {
						byte[] buffer = new byte[8192];
						int bytesRead;
						// The loop ends on a read of 0 or -1; FileInputStream returns -1 at end of
						// file.
						while ((bytesRead = inStream.read(buffer)) > 0) {
							outStream.write(buffer, 0, bytesRead);
						}
						Log.d("AB-FileManager", "File copied successfully to MediaStore.");
					} else {
						throw new IOException("Failed to open output stream for: " + videoUri);
					}
				}
				// Set only after the copy has finished, so any exception above leaves the result
				// null.
				result = videoUri;
			} catch (Exception e) {
				Log.e("AB-FileManager", "Error occurred during file copy to MediaStore.", e);
			}
		}
		return result;
	}

	/**
	 * Overwrites both folder option values with their decoded form, using the same fixed key as
	 * the asset readers. Each run decodes whatever is currently stored, so it must run once on
	 * encoded values. It reads through the host parameter, not the field.
	 */
	public void decodeSettings (AppHost host) {
		TextCipher sc = new StringCipher(
					"MJmsLtinlyaomd");
		String value = sc.decode(host.getContext().getFolderOptions().getFirstValue());
		host.getContext().getFolderOptions().setFirstValue(value);
		value = sc.decode(host.getContext().getFolderOptions().getSecondValue());
		host.getContext().getFolderOptions().setSecondValue(value);
	}

	/**
	 * Writes the text in the platform default charset and replaces any existing file. On failure
	 * it returns false and stores the reason in lastError.
	 */
	public boolean writeFile (String path, String text) {
		boolean result = true;
		try {
			FileOutputStream fis = new FileOutputStream(new File(path));
			fis.write(text.getBytes());
			fis.close();
		} catch (Exception e) {
			result = false;
			lastError = "Could not write to file: " + path + ". " + e.getMessage();
			Log.e("AB-FileManager", lastError);
		}
		return result;
	}

	/**
	 * The scan runs at most once. Once audioSearchFolders is set, later calls do nothing, even if
	 * the preference is turned off.
	 */
	public void loadAudioFolders () {
		if (host.getContext().getPreferences().getBoolean("audio-search-all") &&
					audioSearchFolders == null) {
			audioSearchFolders = FolderRepository.findAudioFolders();
			Log.i("AB-FileManager",
						"Found folders containing audio: " + audioSearchFolders.size());
		}
	}

	/**
	 * Appends the saved paths to the in-memory list without clearing it, then records the size as
	 * the baseline that saveAudioFolders compares against. A second call for the same type appends
	 * the saved entries again.
	 */
	public void loadFolders (FolderType folderType) {
		var folders = getFolderList(folderType);
		switch (folderType) {
			case AUDIO -> {
				loadUsedFolders(folders, audioFoldersPath());
				audioFolderCount = folders.size();
			}
			case VIDEO -> {
				loadUsedFolders(folders, videoFoldersPath());
				videoFolderCount = folders.size();
			}
		}
		setFolderLoaded(folderType, true);
	}

	/**
	 * Keeps a most-recent-first list. A new value is inserted at index 0, and a present value has
	 * its first equal entry moved there. Example: [a,b,c] with c gives [c,a,b]; with a the list is
	 * unchanged. A reorder alone leaves the size the same, so saveAudioFolders does not write it.
	 */
	public void moveToFront (List values, String value) {
		if (values.isEmpty()) {
			values.add(value);
		}
		else if (!values.get(0).equals(value)) {
			values.remove(value);
			values.add(0, value);
		}
	}

	@Override
	public StringBuilder loadFileContent (String assetName, boolean encoded) {

		TextCipher sc = new StringCipher("MJmsLtinlyaomd");
		StringBuilder result = null;
		try {
			InputStream inStream = context.getAssets().open(assetName);
			BufferedReader streamReader =
						new BufferedReader(new InputStreamReader(inStream));
			result = new StringBuilder();
			String line;
			String lastLine = null;
			while ((line = streamReader.readLine()) != null) {
				if (encoded) {
					lastLine = line;
				}
				else {
					result.append(line).append("\n");
				}
			}
			inStream.close();
			if (encoded) {
				result.append(sc.decode(lastLine));
			}
		}
		catch (IOException e) {
			lastError = "Could not open file: " + assetName;
			Log.e("AB-FileManager", lastError);
		}
		return result;
	}

	@Override
	public List loadFileLines (String path, boolean encoded) {
		TextCipher sc = new StringCipher("MJmsLtinlyaomd");
		List result = null;
		try {
			InputStream inStream = context.getAssets().open(path);
			BufferedReader streamReader =
						new BufferedReader(new InputStreamReader(inStream));
			String line;
			String lastLine = null;
			if (!encoded) {
				result = new ArrayList();
			}
			while ((line = streamReader.readLine()) != null) {
				if (encoded) {
					lastLine = line;
				}
				else {
					result.add(line);
				}
			}
			inStream.close();
			if (encoded) {
				result = StringUtils.split(sc.decode(lastLine), '\n');
			}
		} catch (IOException e) {
			lastError = "Could not open file: " + path;
			Log.e("AB-FileManager", lastError);
		}
		return result;
	}

	@Override
	public String locateFile (String assetName) {
		String result = null;
		try {
			InputStream inStream = context.getAssets().open(assetName);
			result = AssetReader.readGzipText(inStream);
		} catch (IOException e) {
			lastError = "Could not open file: " + assetName;
			Log.e("AB-FileManager", lastError);
		}
		return result;
	}

	public boolean isFolderLoaded (FolderType folderType) {
		// Any type other than VIDEO reads the audio flag.
		return folderType == FolderType.VIDEO ? videoLoaded : audioLoaded;
	}

	/**
	 * Types other than VIDEO and AUDIO are ignored.
	 */
	public void setFolderLoaded (FolderType folderType, boolean loaded) {
		if (folderType == FolderType.VIDEO) {
			videoLoaded = loaded;
		}
		else if (folderType == FolderType.AUDIO) {
			audioLoaded = loaded;
		}
	}

	//------------------
	// helper methods
	//------------------

	private void loadUsedFolders (List folders, String file) {
		if (FileUtils.fileExists(file)) {
			try {
				InputStream in = new FileInputStream(file);
				BufferedReader reader
							= new BufferedReader(new InputStreamReader(in));
				String line;
				while ((line = reader.readLine()) != null) {
					if (StringUtils.isNotBlank(line)) {
						folders.add(line);
					}
				}
				in.close();
			}
			catch (IOException e) { }
			Log.i("AB-FileManager", "Loaded used folders: " + folders.size());
		}
	}

	/**
	 * Tries each volume in getFolders order and returns the first match from a full walk of that
	 * volume, or null.
	 */
	private String findInAllFolders (String file) {
		String result = null;
		for (Object folder : getFolders()) {
			var sv = (StorageVolume)folder;
			result = findInFolderTree(sv.getPath(), file);
			if (result != null) break;
		}
		return result;
	}

	public void saveAudioFolders () {
		// Writes only when entries were added since the last load or save, and the new size then
		// becomes the baseline. Example: 3 loaded plus 1 added gives 4 > 3, so the file is
		// rewritten with all 4 entries.
		if (audioFolders.size() > audioFolderCount) {
			saveUsedFolders(audioFolders, "audio-folders");
			audioFolderCount = audioFolders.size();
		}
	}

	/**
	 * Depth first: it checks folder/file, then recurses into each subfolder in listFolders order
	 * and stops at the first hit. When the file is absent, the whole tree is walked.
	 */
	private String findInFolderTree (String folderName, String file) {
		String filePath = PathUtils.join(folderName, file);
		String result = FileUtils.fileExists(filePath) ? filePath : null;
		if (result == null) {
			List subFolders = FileUtils.listFolders(folderName);
			if (subFolders != null) {
				for (Object folder : subFolders) {
					String parentFolder = PathUtils.join(folderName, (String) folder);
					result = findInFolderTree(parentFolder, file);
					if (result != null) {
						break;
					}
				}
			}
		}
		return result;
	}

	//------------------
	// Saves a list of folders to a file
	//------------------

	private void saveUsedFolders(List folders, String file) {
		try {
			FileOutputStream out =
						context.openFileOutput(file, Context.MODE_PRIVATE);
			for (Object folder : folders) {
				String line = folder + "\n";
				out.write(line.getBytes());
			}
			out.close();
			Log.i("AB-FileManager", "Saved used folders: " + folders.size());
		} catch (Exception e) { }
	}

	/**
	 * Copies a content URI into the external cache under the name from buildFileName and returns a
	 * file URI for the copy. Returns null on an I/O error. A file with the same name is
	 * overwritten, because createNewFile only returns false for it.
	 */
	public static Uri copyUriToCache (Context context, Uri uri) {
		Uri result = null;

		try {
			// Retrieve file name and create a temporary file
			String filename = buildFileName(context, uri);
			File outputFile = new File(context.getExternalCacheDir(), filename);
			outputFile.createNewFile();
			// Copy content from URI to file
			try (OutputStream outputStream = new FileOutputStream(outputFile);
				 InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				outputStream.flush();
			}

			// Convert file to URI
			result = Uri.fromFile(outputFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String findFile (String file) {
		// The base folder is the app's external files folder on Android 10 and later, and
		// otherwise the root of external storage. The volume loop and the largest-volume step run
		// only when PathUtils.join returns null.
		String dirName = supportsScopedStorage() ? getExternalFilesPath() :
				Environment.getExternalStorageDirectory().getPath();
		String filePath = PathUtils.join(dirName, file);
		if (filePath == null) {
			for (Object volume : getFolders()) {
				String volumePath = PathUtils.join(((StorageVolume) volume).getPath(), file);
				if (FileUtils.folderExists(volumePath)) {
					filePath = volumePath;
					break;
				}
			}
		}
		if (filePath == null) {
			StorageVolume volume = findLargestFolder();
			if (volume != null) {
				filePath = PathUtils.join(volume.getPath(), file);
			}
		}
		// Before Android 10, it checks writability with a test.tmp path under the result. If that
		// path is not writable, it falls back to the external storage root.
		if (!supportsScopedStorage() && filePath != null) {
			String folder = PathUtils.join(filePath, "test.tmp");
			filePath = FileUtils.isWritable(folder) ? filePath :
					PathUtils.join(Environment.getExternalStorageDirectory().getPath(), file);
		}
		return filePath;
	}

	@Override
	public String findAudio (MediaEvent request, IntroPage listener) {
		if (listener != null) {
			listener.onProgress();
		}
		return searchFile(request.getFile().getFileName());
	}

	@Override
	public String findVideo (MediaEvent request, IntroPage listener) {
		if (listener != null) {
			listener.onProgress();
		}
		return searchFile(request.getFile().getFileName());
	}

	/**
	 * The app's folder of this name in its files folder.
	 */
	public String getFolderPath (String name) {
		return PathUtils.join(getExternalFilesPath(), name);
	}

	/**
	 * Uses the audio folder list once loadAudioFolders has filled it; that list is checked only at
	 * each folder's top level. Otherwise it walks every volume tree recursively.
	 */
	public String searchFile (String file) {
		String result;
		if (audioSearchFolders != null) {
			Log.i("AB-FileManager", "Looking in all audio folders");
			result = findInFolders(file, audioSearchFolders);
		}
		else {
			Log.i("AB-FileManager", "Looking in all folders");
			result = findInAllFolders(file);
		}
		return result;
	}

	/**
	 * Checks for the file directly inside each existing folder, not in subfolders, and returns the
	 * first match in collection order. The elements must be strings.
	 */
	public String findInFolders (String file, Collection folders) {
		String result = null;
		for (Object folder : folders) {
			String folderPath = (String)folder;
			if (FileUtils.folderExists(folderPath)) {
				Log.i("AB-FileManager", "Looking in folder: " + folderPath);
				String filePath = PathUtils.join(folderPath, file);
				result = FileUtils.fileExists(filePath) ?
							filePath :null;
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Any code not listed, such as 1003, gets the default text. In a switch expression the place
	 * of the default case does not change the result.
	 */
	public static String getErrorMessage (int errorCode) {
		return switch( errorCode ) {
			case 1001 -> "File error occurred during download.";
			default -> "No specific error reason provided.";
			case 1009 -> "The file already exists.";
			case 1004 -> "HTTP data error occurred.";
			case 1005 -> "Too many redirects encountered.";
			case 1006 -> "Insufficient storage space available.";
			case 1007 -> "Destination device not found.";
			case 1008 -> "Cannot resume the download due to data inconsistency.";
			case 1002 -> "Unhandled HTTP code received.";
			case 1000 -> "Unknown error occurred.";
		};
	}

	public Uri getFileUri (File file) {
		Uri result;
		// From API 24 it builds a content URI through FileProvider, using an authority the host
		// derives from the package name. FileProvider throws if the file lies outside the paths
		// configured for the provider.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			String packageName = context != null ?
					context.getPackageName() : host.getPackageName();
			String provider = host.buildFileProviderAuthority(packageName);
			result = FileProvider.getUriForFile(context,
						provider, file);
		}
		else {
			result = Uri.fromFile(file);
		}
		return result;
	}

	/**
	 * Places destPath under the standard folder for the file's type, copies the file, and deletes
	 * the source only when the copy returned a URI. Example: an audio file with destPath "Books"
	 * ends up under Music joined with "Books", keeping its own name.
	 */
	public Uri moveToMediaStore (String filePath, String destPath) {
		Uri result;
		String displayName = StringUtils.getFileName(filePath);
		destPath = PathUtils.join(getMediaDirectory(displayName), destPath);
		result = copyToMediaStore(filePath, destPath, displayName);
		if (result != null) {
			FileUtils.delete(filePath);
			Log.i("AB-FileManager", "Moved to MediaStore: " +
						PathUtils.join(destPath, displayName));
			Log.i("AB-FileManager", "MediaStore URI: " + result);
		}
		return result;
	}

	public String getMediaDirectory (String uri) {
		String result;
		MediaType type = MediaType.fromPath(uri);
		// Image, audio and MP4 types map to Pictures, Music and Movies. Any other type gives an
		// empty string.
		if (MediaType.isImage(type)) {
			result = Environment.DIRECTORY_PICTURES;
		}
		else if (MediaType.isAudio(type)) {
			result = Environment.DIRECTORY_MUSIC;
		}
		else if (type == MediaType.MEDIA_MP4) {
			result = Environment.DIRECTORY_MOVIES;
		}
		else {
			result = "";
		}
		return result;
	}

	/**
	 * Uses the same mapping as getMediaDirectory, but other types give null. The insert then
	 * throws inside copyToMediaStore's try, so that method returns null.
	 */
	private Uri getMediaContentUri(String uri) {
		Uri result = null;
		MediaType type = MediaType.fromPath(uri);
		if (MediaType.isImage(type)) {
			result = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		else if (MediaType.isAudio(type)) {
			result = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		else if (type == MediaType.MEDIA_MP4) {
			result = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}
		return result;
	}

	/**
	 * Null when the provider reports no MIME type or MimeTypeMap knows no extension for it.
	 */
	private static String getExtensionFromUri(Context context, Uri uri) {
		// Check for the correct extension using the MIME type
		String mimeType = context.getContentResolver().getType(uri);
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}

	/**
	 * The subtype is the lower-cased extension: "Song.MP3", if classed as audio, gives
	 * "audio/mp3". MP4 always gives video/mp4, and types that are not image, audio or MP4 give an
	 * empty string.
	 */
	public String getMimeType (String file) {
		String result = "";
		MediaType fileType = MediaType.fromPath(file);
		String extension = StringUtils.getExtension(file);
		if (MediaType.isImage(fileType)) {
			result = "image/" + extension.toLowerCase();
		}
		else if (MediaType.isAudio(fileType)) {
			result = "audio/" + extension.toLowerCase();
		}
		else if (fileType == MediaType.MEDIA_MP4) {
			result = "video/mp4";
		}
		return result;
	}

	public List getFolders () {
		// Once cached, the list is not refreshed, so volumes mounted later are not seen.
		if (folders == null) {
			folders = FolderRepository.getStorageVolumes();
		}
		return folders;
	}

	/**
	 * Returns the live list, so additions made by callers, for example through moveToFront, are
	 * what saveAudioFolders writes.
	 */
	public List getFolderList (FolderType folderType) {
		return folderType == FolderType.VIDEO ?
				videoFolders : audioFolders;
	}

	public void updateAudioSetting () {
		AudioPathSetting folder = host.getContext().getAudioPathSetting();
		// Rewrites the path in the setting itself only when the setting is enabled; a disabled
		// setting keeps its stored text.
		if (folder.isEnabled()) {
			String path = resolvePath(folder.getPath());
			folder.setPath(path);
		}
	}

	public void updateVideoSetting () {
		// The video setting uses the same AudioPathSetting type and follows the same rule.
		AudioPathSetting folder = host.getContext().getVideoPathSetting();
		if (folder.isEnabled()) {
			String path = resolvePath(folder.getPath());
			folder.setPath(path);
		}
	}

	/**
	 * A folder path from the settings: an absolute path is kept as it is, and a relative one is
	 * taken from the root of the external storage.
	 */
	private String resolvePath (String path) {
		if (StringUtils.isEmpty(path) || path.startsWith("/")) {
			return path;
		}
		// Example: "Books" becomes the external storage root joined with "Books".
		return PathUtils.join(Environment.getExternalStorageDirectory().getPath(), path);
	}

	/**
	 * Null when the platform gives no files folder.
	 */
	public String getFilesDirPath () {
		File dir = context.getFilesDir();
		return dir != null ? dir.getPath() : null;
	}

	public String getExternalFilesPath () {
		File directory = this.context.getExternalFilesDir(null);
		// Falls back to the internal files folder when external storage is unavailable, so the
		// path may point to private internal storage.
		if (directory == null) {
			directory = this.context.getFilesDir(); // Fallback to internal storage
		}
		return directory != null ? directory.getAbsolutePath() : null;
	}

	/**
	 * On Android 11 and later, the content is copied into the external cache first and the path of
	 * that copy is returned. Earlier versions copy into the internal cache under the name from
	 * PathUtils.getPath. Returns an empty string when no descriptor is opened or the URI is not
	 * found.
	 */
	public String getPathFromUri (Uri uri) {
		String result = "";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Uri tempUri = copyUriToCache(getContext(), uri);
			result = PathUtils.getPath(getContext(), tempUri);
		}
		else {
			String name = PathUtils.getPath(getContext(), uri);
			name = StringUtils.getFileName(name);
			try {
				ParcelFileDescriptor parcelFileDescriptor =
							getContext().getContentResolver().openFileDescriptor(uri, "r", null);
				if (parcelFileDescriptor != null) {
					FileInputStream inputStream =
								new FileInputStream(parcelFileDescriptor.getFileDescriptor());
					File file = new File(getContext().getCacheDir(), name);
					PathUtils.copyToFile(inputStream, file);
					result = file.getAbsolutePath();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public String getCachePath () {
		return getContext().getCacheDir().getAbsolutePath();
	}

	protected Context getContext () {
		return context;
	}

	/**
	 * Holds the message from the last failed file or asset access; a later success does not clear
	 * it.
	 */
	public String getLastError () {
		return lastError;
	}

	/**
	 * Unlike getCachePath, it prefers the external cache and falls back to the internal one.
	 */
	public String getExternalCachePath () {
		Context context = getContext();
		File directory = context.getExternalCacheDir();
		if (directory == null) {
			directory = context.getCacheDir(); // Fallback to internal cache
		}
		return directory.getAbsolutePath();
	}

	/**
	 * True when the files of the source are on the device without a download: in the app's
	 * assets (also a missing source) or in a folder.
	 */
	public boolean contains (ContentSource source) {
		ChapterFilter type = source != null ? source.getSourceType() : ChapterFilter.ASSETS;
		// Any other source type gives false.
		return type == ChapterFilter.ASSETS || type == ChapterFilter.FOLDER;
	}
}
