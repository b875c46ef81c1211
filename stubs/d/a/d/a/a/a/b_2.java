// Stand-in for an obfuscated Alipay SDK string helper: blank tests.
package d.a.d.a.a.a;

public class b_2 {
    /** True for null, empty or whitespace only. */
    public static boolean d(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean g(String s) {
        return !d(s);
    }
}
