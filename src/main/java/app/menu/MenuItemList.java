/*
 * Holds popup-menu items as an ArrayList of Item values whose fields cannot change after
 * construction.
 */
package app.menu;

import java.util.ArrayList;

/**
 * The items of a popup menu: id, icon and title of each.
 */
public class MenuItemList extends ArrayList<MenuItemList.Item> {

    public static class Item {
        public final int id;
        public final int iconId;
        public final String title;

        /**
         * Package-private, so code outside app.menu can create items only through
         * MenuItemList.add.
         */
        Item(int id, int iconId, String title) {
            this.id = id;
            this.iconId = iconId;
            this.title = title;
        }
    }

    public void add(int id, int iconId, String title) {
        add(new Item(id, iconId, title));
    }
}
