/*
 * A Ref built from a marker and a title that also keeps the title and its own RefBuilder of items;
 * isTitled is false for a null or empty title.
 */
package model;

import app.bible.navigation.Ref;
import app.bible.navigation.RefBuilder;

/**
 * A sidebar among the items of a page (\esb ... \esbe): its title and its own items.
 */
public class SidebarItem extends Ref {

   private final String title;
   private final RefBuilder content = new RefBuilder();

   public SidebarItem(String marker, String title) {
      super(marker, title);
      this.title = title;
   }

   public boolean isTitled() {
      return title != null && !title.isEmpty();
   }

   public String getTitle() {
      return title;
   }

   public RefBuilder getContent() {
      return content;
   }
}
