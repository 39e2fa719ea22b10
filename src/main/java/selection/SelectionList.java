package selection;

import java.util.ArrayList;

/**
 * The names of the audio sources whose phrase selection is repeated.
 */
public class SelectionList extends ArrayList<String> {
}
