/*
 * Collects features into two parallel lists that addFeature keeps in step. add merges another
 * FeatureList through addFeature, and build passes the lists to a FeatureList, which copies them.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects features (SDK level and name) in order and builds a FeatureList.
 */
public class FeatureListBuilder
{
	private final List<Integer> minSdks = new ArrayList<>();
	private final List<String> names = new ArrayList<>();

	public void addFeature(int minSdk, String name)
	{
		// Both lists grow together, so index i names the same feature in each; a FeatureList
		// relies on this.
		minSdks.add(minSdk);
		names.add(name);
	}

	/**
	 * Adds every feature of the list.
	 */
	public void add(FeatureList features)
	{
		for (int i = 0; i < features.getCount(); i++)
			addFeature(features.getMinSdk(i), features.getName(i));
	}

	public FeatureList build()
	{
		return new FeatureList(minSdks, names);
	}
}
