/*
 * Pairs a mutable public string key with a string value.
 */
package models;

public class KeyValuePair {
    public String key;
    public String value;
    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
