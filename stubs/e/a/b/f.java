// Stand-in for the repackaged Aho-Corasick library's trie (e.a.b = org.ahocorasick.trie);
// a thin adapter over org.ahocorasick:ahocorasick's Trie.
package e.a.b;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class f {
    private final Trie trie;

    private f(Trie trie) {
        this.trie = trie;
    }

    public static b_2 e() {
        return new b_2();
    }

    /** All keyword matches in the text. */
    public Collection<a_2> m(String text) {
        List<a_2> list = new ArrayList<>();
        for (Emit emit : trie.parseText(text)) {
            list.add(new a_2(emit));
        }
        return list;
    }

    public static class b_2 {
        private final Trie.TrieBuilder builder = Trie.builder();

        public b_2 a(String keyword) {
            builder.addKeyword(keyword);
            return this;
        }

        public f b() {
            return new f(builder.build());
        }
    }
}
