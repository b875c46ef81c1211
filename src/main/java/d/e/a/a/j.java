/*
 * Contract for reducing a token collection to an ordered list.
 */
package d.e.a.a;

import java.util.Collection;
import java.util.List;

interface j {
    List<e.a.b.a_2> a(Collection<e.a.b.a_2> tokens);
}
