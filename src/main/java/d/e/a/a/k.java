/*
 * Builds an e.a.b.f from the union of all dictionary key sets, passing each word once, in sorted
 * order, to the builder. Returns null for a null list or when there are no words.
 */
package d.e.a.a;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

final class k {

    static e.a.b.f a(List<h> dicts) {
        if (dicts != null) {
            Set<String> words = new TreeSet<>();
            e.a.b.f.b_2 builder = e.a.b.f.e();

            for (h d : dicts) {
                if (d != null && d.a() != null) {
                    words.addAll(d.a());
                }
            }

            if (words.size() > 0) {
                Iterator<String> i = words.iterator();

                while (i.hasNext()) {
                    builder.a(i.next());
                }

                return builder.b();
            }
        }

        return null;
    }

    private k() {}
}
