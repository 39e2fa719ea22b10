/*
 * Models one entry of a plan day, which may be a reading reference, a notes block or a heading.
 * The type is overwritten by whichever of setReference, addNote or setType ran last. Notes text
 * and marker refs are created lazily on first access, so hasRefs can answer without creating a
 * builder.
 */
package app.plan.view;

import core.LabelSource;
import app.bible.navigation.ChapterRequest;
import app.bible.navigation.VerseRange;
import app.bible.navigation.Ref;
import app.bible.navigation.RefBuilder;

public class PlanEntry {
  private LabelSource notes;
  private ChapterRequest reference;
  private SectionType type;
  private boolean flagged;
  private RefBuilder refs;

  /**
   * Switches the entry to NOTES even if it held a reference, then stores the marker through the
   * lazily built RefBuilder. PlanReader appends later continuation lines to the returned Ref.
   */
  public Ref addNote(String label, String text) {
    type = SectionType.NOTES;
    return getRefBuilder().addRef(label, text);
  }

  public SectionType getType() {
    return type;
  }

  /**
   * Created on first use, so entries without markers never allocate a builder.
   */
  public RefBuilder getRefBuilder() {
    if (refs == null) {
      refs = new RefBuilder();
    }
    return refs;
  }

  public ChapterRequest getReference() {
    return reference;
  }

  public LabelSource getNotes() {
    if (notes == null) {
      notes = new LabelSource();
    }
    return notes;
  }

  public boolean hasRefs() {
    return refs != null && !refs.isEmpty();
  }

  public boolean hasReference() {
    return reference != null;
  }

  /**
   * Headings are always collapsed; other types are collapsed only when flagged.
   */
  public boolean isCollapsed() {
    return this.flagged || type == SectionType.HEADING;
  }

  public boolean isHeading() {
    return type == SectionType.HEADING;
  }

  public void setFlagged(boolean flagged) {
    this.flagged = flagged;
  }

  public void setType(SectionType type) {
    this.type = type;
  }

  public void setReference(ChapterRequest reference) {
    type = SectionType.REFERENCE;
    this.reference = reference;
  }

  public void addNoteText(String text) {
    getNotes().add(LabelSource.DEFAULT_LABEL, text);
  }

  /**
   * An entry is finished once it is flagged as read.
   */
  public boolean isFinished() {
    return flagged;
  }

  /**
   * An entry is started when it names a reading.
   */
  public boolean isStarted() {
    return hasReference();
  }

  /**
   * The verses of the reading ("3-5" of "JHN 3:3-5"); null for whole chapters.
   */
  public VerseRange getRange() {
    // Builds a new VerseRange on every call rather than caching one.
    return reference != null && reference.hasVerses() ? new VerseRange(reference.getVerses()) : null;
  }
}
