package app.plan.view;

import app.bible.navigation.ChapterRequest;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One day of a reading plan: its number and its entries (readings, notes and headings) in order.
 */
public class Day {
  private final int dayNumber;
  private final List<PlanEntry> entries = new ArrayList<>();

  public Day(int dayNumber) {
    this.dayNumber = dayNumber;
  }

  public int getDayNumber() {
    return dayNumber;
  }

  public List<PlanEntry> getEntries() {
    return entries;
  }

  /**
   * Adds a reading given as a book id and a chapter, with verses after a colon, such as "JHN 3" or
   * "JHN 3:16-18".
   */
  public PlanEntry addReference(String text) {
    String[] parts = text.trim().split("\\s+", 2);
    String chapter = parts.length > 1 ? parts[1] : "";
    String verses = "";
    int pos = chapter.indexOf(':');
    if (pos >= 0) {
      verses = chapter.substring(pos + 1);
      chapter = chapter.substring(0, pos);
    }
    PlanEntry entry = addEntry(SectionType.REFERENCE);
    entry.setReference(new ChapterRequest(parts[0], StringUtils.toInt(chapter), verses));
    return entry;
  }

  public PlanEntry addNotesEntry() {
    return addEntry(SectionType.NOTES);
  }

  public PlanEntry addHeadingEntry() {
    return addEntry(SectionType.HEADING);
  }

  private PlanEntry addEntry(SectionType type) {
    PlanEntry entry = new PlanEntry();
    entry.setType(type);
    entries.add(entry);
    return entry;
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
