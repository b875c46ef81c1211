// Stand-in for TinyPinyin's data table (chars 14000 to 20901 after '一'), which is not published
// on Maven Central. No pinyin data is held here: every entry is 0, so c_2 treats these chars as
// non-Chinese and returns them unchanged. a holds the 9th index bit (1 bit per char), b the low 8 bits.
package d.e.a.a;

final class f {
    static final byte[] a = new byte[(6902 + 7) / 8];
    static final byte[] b = new byte[6902];
}
