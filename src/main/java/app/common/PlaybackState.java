/*
 * Stores one search's entered text, its built pattern and flags, the whole-words and accent
 * options, and a match counter, all set by callers.
 */
package app.common;

/**
 * A search: the text entered, the regular expression built from it with its flags, the "whole
 * words" and "match accents" options, and the number of matches found so far.
 */
public class PlaybackState {

	/**
	 * Text and pattern start as "" rather than null, so their getters return "" before anything is
	 * set.
	 */
	private String text = "";
	private String pattern = "";
	private int flags;
	private boolean wholeWords;
	private boolean matchAccents;
	/**
	 * Starts at zero and only grows through incrementMatchCount; nothing here resets it, so a new
	 * search needs a new instance.
	 */
	private int matchCount = 0;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setWholeWords(boolean wholeWords) {
		this.wholeWords = wholeWords;
	}

	public void setMatchAccents(boolean matchAccents) {
		this.matchAccents = matchAccents;
	}

	public int getMatchCount() {
		return matchCount;
	}

	public void incrementMatchCount() {
		matchCount++;
	}

	public String getPattern() {
		return pattern;
	}

	public int getFlags() {
		return flags;
	}

	public boolean isWholeWords() {
		return wholeWords;
	}

	public boolean isMatchAccents() {
		return matchAccents;
	}
}
