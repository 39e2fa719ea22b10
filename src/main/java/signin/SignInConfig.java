/*
 * Reads the sign-in flag and the provider id from the AppConfig on every call rather than storing
 * them.
 */
package signin;

import core.AppConfig;

/**
 * Whether a book collection requires sign-in, and with which provider: the collection's
 * settings sign-in and sign-in-provider.
 */
public class SignInConfig {

	private final AppConfig config;

	public SignInConfig(AppConfig config) {
		this.config = config;
	}

	public boolean isEnabled() {
		return config.getBoolean("sign-in");
	}

	public String getProviderId() {
		return config.getString("sign-in-provider");
	}
}
