/*
 * Pairs an anchor block with a RefBuilder of items; the anchor is fixed by the constructor, and
 * each entry gets its own builder, which getContent hands out for callers to fill.
 */
package study;

import app.bible.navigation.EditSession;
import app.bible.navigation.RefBuilder;

/**
 * One study extra: the page block it is anchored to and its items.
 */
public class ExtraBlockEntry {

   private final EditSession anchor;
   private final RefBuilder content = new RefBuilder();

   public ExtraBlockEntry(EditSession anchor) {
      this.anchor = anchor;
   }

   public EditSession getAnchor() {
      return anchor;
   }

   public RefBuilder getContent() {
      return content;
   }
}
