package c8;

import core.AppConfig;
import p8.UserDetailList;
import text.TextOptions;

/**
 * The security element of the app definition: the access mode, its features, messages and
 * styles, the PIN and key, the allowed devices and the user details asked for on registration.
 */
public class SecurityScope {

	private SecurityMode mode;
	private final AppConfig config = new AppConfig();
	private final TranslationStore translations = new TranslationStore();
	private final TextOptions styles = new TextOptions();
	private final DeviceList devices = new DeviceList();
	private final UserDetailList userDetails = new UserDetailList();
	private String pin;
	private String key;

	/**
	 * The access mode; null until the document sets one.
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
}
