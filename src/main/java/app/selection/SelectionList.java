/*
 * A list of selected verse elements, with a lookup by reference string and a bulk replace from a
 * text selection.
 */
package app.selection;

import java.util.ArrayList;

import reference.SelectedElement;

/**
 * The verses that the reader selected, in the order of the text.
 */
public class SelectionList extends ArrayList<SelectedElement> {

   public boolean isSelected(String verse) {
      for (SelectedElement element : this) {
         if (element.getRef().equals(verse)) {
            return true;
         }
      }
      return false;
   }

   /**
    * The verses of the selection become the selected verses.
    */
   public void setSelection(TextSelection selection) {
      // Guards against copying the list into itself, where clearing first would empty the source
      // before addAll reads it.
      if (selection.verses != this) {
         clear();
         addAll(selection.verses);
      }
   }
}
