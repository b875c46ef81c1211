/*
 * Holds the static state used by h: the dictionary list, a structure k builds from their words,
 * and a token filter. It also converts single characters through g.
 */
package d.e.a.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class c_2 {

    static e.a.b.f a;

    static List<h> c;

    static j b;

    public static b_2 f() {
        return new b_2(null);
    }

    /**
     * Only a dictionary with a non-empty key set is added, to a copy of the current list, which is
     * then installed through d.
     */
    public static void a(h dict) {
        if (dict != null && dict.a() != null && dict.a().size() != 0) {
            d(new b_2(c).d(dict));
        }
    }

    /**
     * A null builder clears all three fields; a builder missing its dictionary list or filter
     * leaves the current state unchanged.
     */
    public static void d(b_2 builder) {
        if (builder == null) {
            b = null;
            c = null;
            a = null;
        } else {
            if (!builder.c()) {
                return;
            }

            c = Collections.unmodifiableList(builder.a());
            a = k.a(builder.a());
            b = builder.b();
        }
    }

    /**
     * True for characters from '一' to '龥' whose value from c() is positive, and for '〇'.
     */
    public static boolean e(char c) {
        return '一' <= c && c <= '龥' && c(c) > 0 || '〇' == c;
    }

    public static String g(char c) {
        if (e(c)) {
            if (c == '〇') {
                return "LING";
            } else {
                int index = c(c);
                return g.i[index];
            }
        } else {
            String s = String.valueOf(c);
            return s;
        }
    }

    public static String h(String text, String separator) {
        return a_2.b(text, a, c, separator, b);
    }


    /**
     * Splits the offset from '一' into blocks of 7000, each read from its own pair of tables with
     * the offset made relative to that block.
     */
    private static int c(char c) {
        int k = c - '一';
        short q;
        if (k >= 0 && k < 7000) {
            q = b(d_2.a, d_2.b, k);
        } else if (7000 <= k && k < 14000) {
            q = b(e_2.a, e_2.b, k - 7000);
        } else {
            q = b(f.a, f.b, k - 14000);
        }
        return q;
    }

    /**
     * The low eight bits come from memory[k], and bit 0x100 is set when buffer[k / 8] masked by
     * g.g[k % 8] is non-zero, so results run from 0 to 511. Example: k 13 reads buffer[1] with
     * g.g[5].
     */
    private static short b(byte[] buffer, byte[] memory, int k) {
        int i = k / 8;
        int j = k % 8;
        short q = (short) (memory[k] & 0xff);
        q |= (buffer[i] & g.g[j]) != 0 ? 0x100 : 0;
        return q;
    }

    private c_2() {}

    public static final class b_2 {

        List<h> b;

        j a;

        private b_2(List<h> sourceDicts) {
            if (sourceDicts != null) {
                b = new ArrayList<>(sourceDicts);
            }

            a = new d.e.a.a.b_2();
        }

        List<h> a() {
            return b;
        }

        j b() {
            return a;
        }

        boolean c() {
            return a() != null && b() != null;
        }

        public b_2 d(h dict) {
            if (dict != null) {
                if (b == null) {
                    b = new ArrayList<>();
                    b.add(dict);
                } else if (!b.contains(dict)) {
                    b.add(dict);
                }
            }

            return this;
        }
    }
}
