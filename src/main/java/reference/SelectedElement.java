/*
 * Wraps the reference text of one selected verse, set once and read through getRef.
 */
package reference;

/**
 * A verse that the reader selected.
 */
public class SelectedElement {

   private final String ref;

   public SelectedElement(String ref) {
      this.ref = ref;
   }

   /**
    * The verse number or range, such as "3" or "7-9".
    */
   public String getRef() {
      return ref;
   }
}
