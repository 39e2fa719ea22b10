/*
 * Builds a day's list of entries through the add methods. Each one creates a PlanEntry of one
 * SectionType and appends it, so entries keep the order they were added in. The other methods
 * answer questions over that list: which reading comes next, whether an entry is the last reading,
 * and whether every entry is collapsed. The date is stored separately and set from outside, by
 * Plan.assignDates.
 */
package app.plan.view;

import app.bible.navigation.ChapterRequest;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One day of a reading plan: its number and its entries (readings, notes and headings) in order.
 */
public class Day {
  private final int dayNumber;
  private final List<PlanEntry> entries = new ArrayList<>();
  private Date date;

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
    // Splits only at the first run of whitespace, so "JHN 3:16-18" gives "JHN" and "3:16-18". Text
    // with no space gives a book id with an empty chapter.
    String[] parts = text.trim().split("\\s+", 2);
    String chapter = parts.length > 1 ? parts[1] : "";
    String verses = "";
    int pos = chapter.indexOf(':');
    // For "3:16-18" pos is 1, so verses becomes "16-18" and chapter becomes "3". With no colon,
    // verses stays empty and the whole text is the chapter.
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
   * The next reading of the day after the given entry: the next entry with a reference (notes and
   * headings are skipped); null after the last.
   */
  public PlanEntry getNext(PlanEntry entry) {
    // indexOf gives -1 for an entry that is not in this day, which makes index 0. The index > 0
    // test then stops the loop, so an unknown entry yields null rather than the day's first
    // reading.
    for (int index = entries.indexOf(entry) + 1; index > 0 && index < entries.size(); index++) {
      if (entries.get(index).hasReference()) {
        return entries.get(index);
      }
    }
    return null;
  }

  /**
   * True for the day's last reading: an entry of the day with a reference and no reading after it.
   */
  public boolean isLastEntry(PlanEntry entry) {
    // The contains check matters because getNext also returns null for entries it cannot find.
    // Without it, an entry from another day could pass as last.
    return entries.contains(entry) && entry.hasReference() && getNext(entry) == null;
  }

  /**
   * A day without entries is a rest day: it has nothing to read.
   */
  public boolean isActive() {
    return !entries.isEmpty();
  }

  /**
   * True when every entry of the day is read (headings count as read).
   */
  public boolean isCompleted() {
    for (PlanEntry entry : entries) {
      if (!entry.isCollapsed()) {
        return false;
      }
    }
    // A day with no entries also reaches this line, so an empty day counts as completed.
    return true;
  }

  /**
   * The date the day is read on when the plan's setup assigns dates; null otherwise.
   */
  public Date getDate() {
    return date;
  }

  public boolean isDated() {
    return date != null;
  }

  public void setDate(Date date) {
    this.date = date;
  }
}
