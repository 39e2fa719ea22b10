/*
 * Collects chapter references in the order they are added; add returns each one's index, which is
 * its number in links. Alongside them it keeps the book names that did not resolve, a token list,
 * and flags that steer the lookup pass. clear empties only the references and the unresolved
 * names; tokens and flags keep their values.
 */
package app.selection;

import app.bible.navigation.ChapterRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The references that rendering finds in a text, numbered in the order they are added (a page
 * links to reference n as "R-n"), with the book names it could not resolve and the state of the
 * pass that looks for them.
 */
public class ReferenceList implements Iterable<ChapterRequest> {

   private final List<ChapterRequest> links = new ArrayList<>();
   private final List<String> unresolved = new ArrayList<>();
   private final List<String> tokens = new ArrayList<>();
   private boolean useCurrentBook = false;
   private boolean ignoreUnresolved = false;
   private boolean active = false;
   private boolean last = false;
   private boolean enabled = false;

   /**
    * Adds the reference and gives its number.
    */
   public int add(ChapterRequest reference) {
      links.add(reference);
      // The index after appending: the first reference gets 0 and the second 1; numbers restart at
      // 0 after clear.
      return links.size() - 1;
   }

   public void addReference(ChapterRequest reference) {
      add(reference);
   }

   public ChapterRequest get(int index) {
      // Throws IndexOutOfBoundsException for a number not handed out since the last clear.
      return links.get(index);
   }

   public List getLinks() {
      // The live list, so changes made through it also change the numbering.
      return links;
   }

   public void clear() {
      links.clear();
      unresolved.clear();
   }

   @Override
   public Iterator<ChapterRequest> iterator() {
      return links.iterator();
   }

   /**
    * The book names met that name no book.
    */
   public List<String> getUnresolved() {
      // A live list, and this class has no method that adds to it, so names are added through this
      // reference.
      return unresolved;
   }

   public boolean hasUnresolved() {
      return !unresolved.isEmpty();
   }

   public boolean ignoreUnresolved() {
      return ignoreUnresolved;
   }

   public boolean useCurrentBook() {
      return useCurrentBook;
   }

   /**
    * Whether a reference without a book name is one of the current book.
    */
   public void setUseCurrentBook(boolean useCurrentBook) {
      this.useCurrentBook = useCurrentBook;
   }

   public List<String> getTokens() {
      // A live list; hasTokens reports whether anything was added to it.
      return tokens;
   }

   public boolean hasTokens() {
      return !tokens.isEmpty();
   }

   public void setActive(boolean active) {
      this.active = active;
   }

   public void setLast(boolean last) {
      this.last = last;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }
}
