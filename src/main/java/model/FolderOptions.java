/*
 * A plain holder of two string values, each with a getter and a setter; both are null until they
 * are set.
 */
package model;

/**
 * The two folder option values of the app settings. They are stored encoded and decoded in place
 * at start-up (MediaFileManager.decodeSettings).
 */
public class FolderOptions {

	private String firstValue;
	private String secondValue;

	public String getFirstValue () {
		return firstValue;
	}

	public void setFirstValue (String value) {
		this.firstValue = value;
	}

	public String getSecondValue () {
		return secondValue;
	}

	public void setSecondValue (String value) {
		this.secondValue = value;
	}
}
