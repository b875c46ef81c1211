/*
 * Holds one mutable public boolean flag, set by the constructor.
 */
package models;

public class FlagHolder {
    public boolean enabled;

    public FlagHolder(boolean enabled) {
        this.enabled = enabled;
    }
}
