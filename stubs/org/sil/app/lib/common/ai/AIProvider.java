// Stand-in for the AI library's provider settings (org.sil.app.lib.common.ai.AIProvider): one configured AI service.
package org.sil.app.lib.common.ai;

import core.AppConfig;

/**
 * A configured AI service: its features, key, model, base address and enabled flag.
 */
public class AIProvider {

	private final AppConfig features = new AppConfig();
	private String apiKey;
	private String model;
	private String customBaseUrl;
	private boolean enabled = true;

	public AppConfig getFeatures() {
		return features;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getModel() {
		return model;
	}

	public String getCustomBaseUrl() {
		return customBaseUrl;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setCustomBaseUrl(String customBaseUrl) {
		this.customBaseUrl = customBaseUrl;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * True when the provider names a hosted assistant; this stand-in knows none.
	 */
	public boolean hasAssistantId() {
		return false;
	}
}
