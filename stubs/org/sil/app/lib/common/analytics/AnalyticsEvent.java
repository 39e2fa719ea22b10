// Stand-in for the analytics library's event (org.sil.app.lib.common.analytics.AnalyticsEvent): a named event with attributes.
package org.sil.app.lib.common.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event reported to the analytics providers: its name and attributes, in the order added.
 */
public class AnalyticsEvent {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();

	protected AnalyticsEvent(String name) {
		this.name = name;
	}

	public AnalyticsEvent withAttribute(String key, Object value) {
		attributes.put(key, String.valueOf(value));
		return this;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}
}
