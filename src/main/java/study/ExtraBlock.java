package study;

import java.util.ArrayList;

/**
 * The study extras of a page (sidebars), each anchored to a block of the page.
 */
public class ExtraBlock extends ArrayList<ExtraBlockEntry> {
}
