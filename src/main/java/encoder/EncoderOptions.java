/*
 * Collects the settings of one ffmpeg cut through setters and turns them into a single argument
 * string when prepare is called. getCommand returns that string, so prepare must run after the
 * last setter and before getCommand, which gives null until then.
 */
package encoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The options of an ffmpeg run that cuts a part of an audio file: input, output, start and end
 * time (in milliseconds) and the output options.
 */
public class EncoderOptions {

	/**
	 * The options of the output file.
	 */
	public static class OutputOptions {

		private boolean overwrite = false;
		private String codec;

		public void setOverwrite(boolean overwrite) {
			this.overwrite = overwrite;
		}

		public void setCodec(String codec) {
			this.codec = codec;
		}
	}

	private final OutputOptions outputOptions = new OutputOptions();
	private String name;
	private String input;
	private String output;
	/**
	 * -1 means not set; prepare then adds no -ss.
	 */
	private int startTime = -1;
	private int endTime = -1;
	private String command;

	public void setName(String name) {
		this.name = name;
	}

	public void setInput(String input) {
		this.input = input;
	}

	public void setOutput(String output) {
		this.output = output;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public OutputOptions getOutputOptions() {
		return outputOptions;
	}

	/**
	 * Builds the ffmpeg arguments from the options.
	 */
	public void prepare() {
		List<String> args = new ArrayList<>();
		// -y lets ffmpeg overwrite the output file, while -n makes it never overwrite.
		args.add(outputOptions.overwrite ? "-y" : "-n");
		if (startTime >= 0) {
			args.add("-ss " + seconds(startTime));
		}
		// An end that is not after the start is left out, so ffmpeg reads to the end of the file;
		// with no start (-1), any end of 0 or more is kept.
		if (endTime > startTime) {
			args.add("-to " + seconds(endTime));
		}
		args.add("-i \"" + input + "\"");
		if (outputOptions.codec != null) {
			args.add("-c:a " + outputOptions.codec);
		}
		if (name != null) {
			args.add("-metadata title=\"" + name + "\"");
		}
		args.add("\"" + output + "\"");
		// Example: start 1500, end 4000, input a.mp3, output b.mp3, with no codec or name, give:
		// -n -ss 1.500 -to 4.000 -i "a.mp3" "b.mp3".
		command = String.join(" ", args);
	}

	/**
	 * The ffmpeg arguments made by prepare().
	 */
	public String getCommand() {
		return command;
	}

	private static String seconds(int ms) {
		// Locale.US keeps the decimal point a dot whatever the device locale; 1500 ms gives
		// "1.500".
		return String.format(Locale.US, "%.3f", ms / 1000.0);
	}
}
