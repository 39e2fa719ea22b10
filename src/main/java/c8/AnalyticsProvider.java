/*
 * Holds one analytics provider's settings: a kind fixed at construction, plus an id, a name and
 * ordered parameters set later. recomputeDigest derives a hex digest from the current name; it is
 * not updated when setName runs, so it must be called again after the name changes.
 */
package c8;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A service the app reports usage to (analytics-provider): its kind, id, name (key) and
 * parameters.
 */
public class AnalyticsProvider {

	private final ProviderKind providerKind;
	private String id;
	private String name;
	private String digest;
	/**
	 * A LinkedHashMap keeps parameters in insertion order. getParameters returns this same map, so
	 * callers change it in place.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<>();

	public AnalyticsProvider(ProviderKind providerKind) {
		this.providerKind = providerKind;
	}

	public ProviderKind getProviderKind() {
		return providerKind;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * Computes the digest from the name (the provider key): the SHA-256 of its UTF-8 bytes in lower
	 * case hex; null when there is no name. How the digest is formed is inferred, not known.
	 */
	public void recomputeDigest() {
		// Reset first, so a missing name, or a missing algorithm, leaves null instead of an old
		// digest.
		digest = null;
		if (name != null) {
			try {
				byte[] hash = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
				StringBuilder hex = new StringBuilder();
				for (byte b : hash) {
					// Formatter adds 256 to negative bytes, so -1 becomes "ff"; the 32 hash bytes
					// give 64 hex characters.
					hex.append(String.format("%02x", b));
				}
				digest = hex.toString();
			} catch (NoSuchAlgorithmException e) {
				// Every Java platform has SHA-256
			}
		}
	}
}
