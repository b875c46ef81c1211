/*
 * Holds one public string label, null until a caller sets it.
 */
package models;

public class LabelHolder {
    public String label;
}
