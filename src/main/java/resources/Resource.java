/*
 * A named page holder that collects its items in its own RefBuilder; the name is fixed at
 * construction, and hasName is false for a null or empty name.
 */
package resources;

import app.bible.navigation.RefBuilder;

/**
 * A page of the app that is not part of a book (such as an about page): its name and its items.
 */
public class Resource {

   private final String name;
   private final RefBuilder items = new RefBuilder();

   public Resource(String name) {
      this.name = name;
   }

   public boolean hasName() {
      return name != null && !name.isEmpty();
   }

   public String getName() {
      return name;
   }

   public RefBuilder getItems() {
      return items;
   }
}
