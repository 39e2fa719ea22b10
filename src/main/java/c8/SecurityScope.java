/*
 * Gathers what the security element defines into one object. The mode, PIN and key are plain
 * fields. Features, translations, styles, devices and user details are owned collections, created
 * once and handed out by reference for a reader to fill. Derived answers such as
 * isPermissionRequired and getCodeLength read from these fields. Because the collections are final
 * and never replaced, callers may keep hold of them across reads.
 */
package c8;

import core.AppConfig;
import p8.UserDetailList;
import text.TextOptions;

/**
 * The security element of the app definition: the access mode, its features, messages and
 * styles, the PIN and key, the allowed devices and the user details asked for on registration.
 */
public class SecurityScope {

	private SecurityMode mode = SecurityMode.ANY_DEVICE;
	private final AppConfig config = new AppConfig();
	private final TranslationStore translations = new TranslationStore();
	private final TextOptions styles = new TextOptions();
	private final DeviceList devices = new DeviceList();
	private final UserDetailList userDetails = new UserDetailList();
	private String pin;
	private String key;

	/**
	 * The access mode; any device when the document sets none, null when it sets an unknown one.
	 */
	public SecurityMode getMode() {
		return mode;
	}

	public void setMode(SecurityMode mode) {
		this.mode = mode;
	}

	public AppConfig getConfig() {
		return config;
	}

	public TranslationStore getTranslations() {
		return translations;
	}

	public TextOptions getStyles() {
		return styles;
	}

	public DeviceList getDevices() {
		return devices;
	}

	public UserDetailList getUserDetails() {
		return userDetails;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean hasKey() {
		// A key of length zero counts the same as a null key.
		return key != null && !key.isEmpty();
	}

	/**
	 * True when the mode compares this device's ids with the config (code-required,
	 * restricted-devices), so reading them may need a permission first.
	 */
	public boolean isPermissionRequired() {
		// Every other mode gives false, including a null mode that came from unknown text.
		return mode == SecurityMode.CODE_REQUIRED || mode == SecurityMode.RESTRICTED_DEVICES;
	}

	/**
	 * The number of digits of an access code (security feature access-code-length, default 6).
	 */
	public int getCodeLength() {
		return config.getInt("access-code-length", 6);
	}
}
