// Stand-in for the ffmpeg library the app saves cut audio with: it runs the ffmpeg program of the
// system (Debian package "ffmpeg") with the given arguments and reports its exit code.
package storage;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioSaver {

	/**
	 * Hears the end of an ffmpeg run: its exit code, 0 when it succeeded.
	 */
	public interface SaveCallback {
		void onFinished(int returnCode);
	}

	private static final Pattern ARGUMENT = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	/**
	 * Runs ffmpeg with the arguments on a worker thread; the callback gets the exit code, or -1
	 * when ffmpeg could not be started.
	 */
	public void execute(Context context, String command, SaveCallback callback) {
		List<String> args = new ArrayList<>();
		args.add("ffmpeg");
		Matcher matcher = ARGUMENT.matcher(command);
		while (matcher.find()) {
			args.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
		}
		new Thread(() -> {
			int code;
			try {
				code = new ProcessBuilder(args).redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
			} catch (IOException e) {
				Log.e("AB-Media", "ffmpeg could not run: " + e.getMessage());
				code = -1;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				code = -1;
			}
			if (callback != null) {
				callback.onFinished(code);
			}
		}).start();
	}

	/**
	 * Hears the end of an import of an audio file.
	 */
	public interface Listener extends SaveCallback {
	}
}
