package l6;

import java.util.List;

/** An element that exposes its annotations. */
public interface a_2 {

    /**
     * Implementations choose the list returned; nothing here allows changing it.
     */
    List getAnnotations();
}
