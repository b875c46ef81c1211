package com.pelvevik.autorun.model;

import android.graphics.drawable.Drawable;

public class ListItem {

    public static interface OnItemSelectListener {
        public void onItemSelected(ListItem item);
    }

    public String name;
    public String packageName;
    public String summary;
    public String key;
    public String category;
    public String version;
    public String extra;
    public String path;
    public Drawable icon;
    public boolean selected;
    public int sortOrder;
    public boolean isFile;
    public long fileSize;

    /**
     * Items match only when both are files or both are apps. Files compare by name and key,
     * apps by packageName and key, so those fields must be non-null on both.
     */
    public boolean isSameItem(ListItem other) {
        if (other != null && other.isFile == this.isFile) {
            if (this.isFile) {
                return other.name.equals(this.name) && other.key.equals(this.key);
            } else {
                return this.packageName.equals(other.packageName) && other.key.equals(this.key);
            }
        }
        return false;
    }
}
