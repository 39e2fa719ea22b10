/*
 * Holds features as two parallel lists, where index i gives one feature's SDK level and its name.
 * The lists are copied from the builder at construction, so features the builder adds later do not
 * change a built list. getMinSdk() reduces the levels to the single level every feature needs.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Platform features an app needs, each with the lowest Android SDK level it runs on; built with
 * FeatureListBuilder.
 */
public class FeatureList
{
	private final List<Integer> minSdks = new ArrayList<>();
	private final List<String> names = new ArrayList<>();

	FeatureList(List<Integer> minSdks, List<String> names)
	{
		this.minSdks.addAll(minSdks);
		this.names.addAll(names);
	}

	/**
	 * The highest of the features' SDK levels, so the app runs wherever every feature does; 0 when
	 * there are none.
	 */
	public int getMinSdk()
	{
		int result = 0;
		// Keeps the largest level seen. For levels 16, 21 and 19 the result is 21.
		for (int minSdk : minSdks)
			result = Math.max(result, minSdk);
		return result;
	}

	public int getCount()
	{
		return names.size();
	}

	public int getMinSdk(int index)
	{
		return minSdks.get(index);
	}

	public String getName(int index)
	{
		return names.get(index);
	}
}
