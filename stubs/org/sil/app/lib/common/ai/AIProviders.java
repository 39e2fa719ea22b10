// Stand-in for the AI library's provider list (org.sil.app.lib.common.ai.AIProviders): the configured AI services.
package org.sil.app.lib.common.ai;

import java.util.ArrayList;

/**
 * The configured AI services, in the order they were added.
 */
public class AIProviders extends ArrayList<AIProvider> {

	public AIProvider add(AIProviderService service) {
		AIProvider provider = new AIProvider();
		add(provider);
		return provider;
	}

	/**
	 * The first enabled provider; null when none is enabled.
	 */
	public AIProvider getFirstEnabledProvider() {
		for (AIProvider provider : this) {
			if (provider.isEnabled()) {
				return provider;
			}
		}
		return null;
	}
}
