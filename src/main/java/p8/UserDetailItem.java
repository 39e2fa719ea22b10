/*
 * Pairs a fixed choice value with a per-language LabelSource that is created here and filled by
 * callers through getLabels.
 */
package p8;

import core.LabelSource;

/**
 * One choice of a list user detail (list-item): its value and its labels by language.
 */
public class UserDetailItem {

	private final String value;
	private final LabelSource labels = new LabelSource();

	public UserDetailItem(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public LabelSource getLabels() {
		return labels;
	}
}
