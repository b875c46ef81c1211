/*
 * Turns text into a separator-joined string: each matched token is replaced by the uppercased
 * words its dictionary gives, and every other character by c_2.g of that character.
 */
package d.e.a.a;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class a_2 {

    /**
     * Sorts tokens by ascending e() and, for equal e(), puts the larger size() first.
     */
    static final a_3 a = new a_3();

    /**
     * Returns the words of the first dictionary whose key set contains token, and throws
     * IllegalArgumentException when none does.
     */
    static String[] a(String token, List<h> dicts) {
        if (dicts != null) {
            for (h dict : dicts) {
                if (dict != null && dict.a() != null && dict.a().contains(token)) {
                    return dict.b(token);
                }
            }
        }
        throw new IllegalArgumentException("No pinyin dict contains word: " + token);
    }

    /**
     * Null or empty text is returned as is; without a trie or filter, each character is converted
     * alone. Example with no tokens and separator " ": "ab" gives c_2.g('a') + " " + c_2.g('b'),
     * which is "a b" because c_2.g returns such characters unchanged.
     */
    static String b(String text, e.a.b.f trie, List<h> dicts, String tokenSeparator, j tokenFilter) {
        if (text != null && text.length() != 0) {
            if (trie != null && tokenFilter != null) {
                List<e.a.b.a_2> tokenList = tokenFilter.a(trie.m(text));
                Collections.sort(tokenList, a);
                StringBuffer buffer = new StringBuffer();
                int i = 0;
                int j = 0;

                while (i < text.length()) {
                    // A token is used only when its e() equals the current index i, and it then
                    // consumes size() characters. Example: words ["x","y"] with separator ","
                    // append "X,Y".
                    if (j < tokenList.size() && i == tokenList.get(j).e()) {
                        String token = tokenList.get(j).c();
                        String[] words = a(token, dicts);

                        for (int k = 0; k < words.length; ++k) {
                            buffer.append(words[k].toUpperCase());
                            if (k != words.length - 1) {
                                buffer.append(tokenSeparator);
                            }
                        }

                        i += tokenList
                                .get(j)
                                .size();
                        ++j;
                    } else {
                        char c = text.charAt(i);
                        buffer.append(c_2.g(c));
                        ++i;
                    }

                    // The separator goes between units but not after the last one.
                    if (i != text.length()) {
                        buffer.append(tokenSeparator);
                    }
                }

                return buffer.toString();
            } else {
                StringBuffer buffer = new StringBuffer();

                for (int i = 0; i < text.length(); ++i) {
                    char c = text.charAt(i);
                    buffer.append(c_2.g(c));
                    if (i != text.length() - 1) {
                        buffer.append(tokenSeparator);
                    }
                }

                return buffer.toString();
            }
        } else {
            return text;
        }
    }

    private a_2() {}

    static final class a_3 implements Comparator<e.a.b.a_2> {
        @Override
        public int compare(e.a.b.a_2 one, e.a.b.a_2 another) {
            if (one.e() == another.e()) {
                return one.size() < another.size()
                        ? 1
                        : one.size() == another.size()
                        ? 0
                        : -1;
            } else {
                return one.e() < another.e() ? -1 : one.e() == another.e() ? 0 : 1;
            }
        }
    }
}
