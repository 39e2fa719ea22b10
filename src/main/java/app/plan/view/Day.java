package app.plan.view;

import java.util.List;
import java.util.ArrayList;

/**
 * One day of a reading plan.
 */
public class Day {

	private final List<PlanEntry> entries = new ArrayList<>();

	public List<PlanEntry> getEntries() {
		return entries;
	}

	/**
	 * The entry after the given one in the day, null after the last.
	 */
	public PlanEntry getNext(PlanEntry entry) {
		int index = entries.indexOf(entry);
		return index >= 0 && index + 1 < entries.size() ? entries.get(index + 1) : null;
	}

	public boolean isLastEntry(PlanEntry entry) {
		return !entries.isEmpty() && entries.get(entries.size() - 1) == entry;
	}
}
