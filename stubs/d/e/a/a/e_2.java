// Stand-in for TinyPinyin's data table (chars 7000 to 13999 after '一'), which is not published
// on Maven Central. No pinyin data is held here: every entry is 0, so c_2 treats these chars as
// non-Chinese and returns them unchanged. a holds the 9th index bit (1 bit per char), b the low 8 bits.
package d.e.a.a;

final class e_2 {
    static final byte[] a = new byte[(7000 + 7) / 8];
    static final byte[] b = new byte[7000];
}
