/*
 * Callable annotated element: invoked by position or by map, reporting parameters, return type,
 * visibility and modifiers.
 */
package l6;

import java.util.List;
import java.util.Map;

public interface b_2 extends a_2 {
    Object call(Object... args);

    Object callBy(Map args);

    List getParameters();

    i_2 getReturnType();

    List getTypeParameters();

    j_2 getVisibility();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();
}
