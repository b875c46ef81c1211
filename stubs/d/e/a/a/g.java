// Stand-in for TinyPinyin's pinyin table, which is not published on Maven Central. It holds no
// pinyin (the index tables d_2, e_2 and f are all 0, so i is never read); g holds the bit masks.
package d.e.a.a;

final class g {
    static final String[] i = new String[0];
    static final byte[] g = {1, 2, 4, 8, 16, 32, 64, (byte) 0x80};
}
