/*
 * Removes overlapping tokens: in a_2.a_3 order, a token survives only if its e() and d() both
 * exceed the d() of the last survivor. Null input gives null.
 */
package d.e.a.a;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class b_2 implements j {

    static final a_2.a_3 a = new a_2.a_3();

    @Override
    public List<e.a.b.a_2> a(Collection<e.a.b.a_2> tokens) {
        if (tokens == null) {
            return null;
        } else {
            List<e.a.b.a_2> list = new ArrayList<e.a.b.a_2>(tokens);
            Collections.sort(list, a);
            int i = -1;
            Set<e.a.b.a_2> set = new TreeSet<>();

            // 保留不与前一个已选词重叠的词，其余移除
            for (e.a.b.a_2 tokenData : list) {
                // Example: after a survivor with d() 1, a token with e() 1 is removed, while one
                // with e() 2 and d() 3 survives.
                if (tokenData.e() <= i || tokenData.d() <= i) {
                    set.add(tokenData);
                    continue;
                }

                i = tokenData.d();
            }

            list.removeAll(set);
            return list;
        }
    }
}
