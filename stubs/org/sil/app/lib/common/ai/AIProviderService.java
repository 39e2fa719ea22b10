// Stand-in for the AI library's provider service kind (org.sil.app.lib.common.ai.AIProviderService): which AI service a provider uses.
package org.sil.app.lib.common.ai;

/**
 * The AI services this stand-in can talk to (provider service="openai" in the definition).
 */
public enum AIProviderService {
	/** A service that answers the chat-completions API, at the definition's base-url. */
	OPENAI;

	/**
	 * The service with this name, ignoring case; null for an unknown name.
	 */
	public static AIProviderService fromString(String name) {
		for (AIProviderService service : values()) {
			if (service.name().equalsIgnoreCase(name)) {
				return service;
			}
		}
		return null;
	}
}
