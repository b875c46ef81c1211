package com.pelvevik.autorun.model;

import android.graphics.drawable.Drawable;

public class ListItem {

    public static interface OnItemSelectListener {
        public void onItemSelected(ListItem item);
    }

    public String pkg;
    public String label;
    public String summary;
    public String key;
    public String category;
    public String version;
    public String extra;
    public String path;
    public Drawable icon;
    public boolean selected;
    public int sortOrder;
    public boolean checked;
    public long fileSize;

    /**
     * Items match only with the same checked state. Checked items compare by pkg and key,
     * unchecked ones by label and key, so those fields must be non-null on both.
     */
    public boolean isSameItem(ListItem other) {
        if (other != null && other.checked == this.checked) {
            if (this.checked) {
                return other.pkg.equals(this.pkg) && other.key.equals(this.key);
            } else {
                return this.label.equals(other.label) && other.key.equals(this.key);
            }
        }
        return false;
    }
}
