/*
 * Keeps analytics providers in creation order; create builds one of a kind, appends it and returns
 * it for the caller to fill.
 */
package c8;

import java.util.ArrayList;

/**
 * The analytics providers of the app, in document order.
 */
public class AnalyticsProviderList extends ArrayList<AnalyticsProvider> {

	/**
	 * Adds a new provider of the given kind and returns it.
	 */
	public AnalyticsProvider create(ProviderKind kind) {
		AnalyticsProvider provider = new AnalyticsProvider(kind);
		add(provider);
		return provider;
	}
}
