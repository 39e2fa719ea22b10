package app.model;

import java.util.ArrayList;

/**
 * The media items (videos) that a chapter shows, in the order they were collected.
 */
public class ItemList extends ArrayList {
}
