/*
 * Describes a colour theme by its code, with two flags that can be changed: a new theme starts
 * enabled and not default.
 */
package app.index;

/**
 * A colour theme (color-theme): its name, whether it is offered and whether it is the default.
 * NAME is the theme whose colours are the base ones.
 */
public class IndexField {

	/**
	 * A single shared instance whose code is the key that getFieldValue matches against the themes
	 * of the stored values.
	 */
	public static final IndexField NAME = new IndexField("Normal");

	private final String code;
	private boolean enabled = true;
	private boolean isDefault;

	public IndexField(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
}
