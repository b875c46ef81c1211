// Stand-in for the repackaged Aho-Corasick library's match (e.a.b = org.ahocorasick.trie);
// a thin adapter over org.ahocorasick:ahocorasick's Emit.
package e.a.b;

import org.ahocorasick.trie.Emit;

public class a_2 implements Comparable<a_2> {
    private final Emit emit;

    a_2(Emit emit) {
        this.emit = emit;
    }

    /** First char index of the match. */
    public int e() {
        return emit.getStart();
    }

    /** Last char index of the match (inclusive). */
    public int d() {
        return emit.getEnd();
    }

    public int size() {
        return emit.size();
    }

    /** The matched keyword. */
    public String c() {
        return emit.getKeyword();
    }

    @Override
    public int compareTo(a_2 other) {
        return emit.compareTo(other.emit);
    }
}
