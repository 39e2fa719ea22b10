/*
 * Takes a snapshot of a page's selected verses and turns it into one verse reference that runs
 * from the first selected verse to the last.
 */
package app.selection;

import app.bible.navigation.VerseRange;

/**
 * The text the reader selected in a chapter page: the verses selected there when it was made.
 */
public class TextSelection {

   /** The selected verses, in the order of the text. */
   final SelectionList verses = new SelectionList();

   /**
    * The verses selected in the source (a page's selection) now.
    */
   public TextSelection(SelectionList source) {
      // Copies the list, so verses later added to or removed from the source do not change this
      // snapshot.
      verses.addAll(source);
   }

   /**
    * The verses from the first selected to the last, "3" or "3-5"; "" when none is selected.
    */
   public String getReference() {
      if (verses.isEmpty()) {
         return "";
      }
      int first = new VerseRange(verses.get(0).getRef()).getStart();
      int last = new VerseRange(verses.get(verses.size() - 1).getRef()).getEnd();
      // The first element's start and the last element's end give the span: 3 and 5 give "3-5",
      // and one verse 3 gives "3". Gaps between the two are not shown.
      return last > first ? first + "-" + last : Integer.toString(first);
   }
}
