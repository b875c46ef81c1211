/*
 * Contract: a() returns the word set, and b(word) returns the strings for one word.
 */
package d.e.a.a;

import java.util.Set;

public interface h {
    Set<String> a();
    String[] b(String word);
}
