/*
 * Holds an ordered list of PostDisplay items for playback, together with a loaded flag and a
 * shuffled flag. Items can be reached through getItem only after load or reset has run; before
 * that every index is invalid and getItem returns null.
 */
package com.pelvevik.autorun.tiezi.model;

import java.util.ArrayList;
import java.util.List;

public class PlayQueue {
    private static final String LOG_TAG = "com.pelvevik.autorun.tiezi.f.i";
    private List<PostDisplay> items;
    private boolean loaded = false;
    private boolean shuffled = false;

    public PlayQueue() {
        loaded = false;
        items = new ArrayList<PostDisplay>();
    }

    /**
     * Each element is cast to PostDisplay, so a list holding any other type throws
     * ClassCastException; a null list adds nothing.
     */
    private void addAllItems(List<?> items) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                PostDisplay item = (PostDisplay) items.get(i);
                this.items.add(item);
            }
        }
    }

    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    public PostDisplay getItem(int index) {
        PostDisplay videoInfo = null;
        if (isValidIndex(index)) {
            videoInfo = items.get(index);
        }
        return videoInfo;
    }

    /**
     * Returns false while the queue is unloaded or empty; otherwise it is a plain bounds check, so
     * with three items the indexes 0 to 2 are valid.
     */
    public boolean isValidIndex(int index) {
        if (items == null || items.isEmpty() || !loaded) {
            return false;
        } else if (index >= 0 && index < items.size()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks the queue loaded but empties it, so isValidIndex keeps returning false until load adds
     * items.
     */
    public void reset() {
        loaded = true;
        shuffled = false;
        clear();
    }

    public boolean isShuffled() {
        return shuffled;
    }

    /**
     * Replaces the contents rather than appending to them; loaded becomes true even for a null or
     * empty list.
     */
    public void load(List<?> list, boolean shuffled) {
        this.shuffled = shuffled;
        clear();
        addAllItems(list);
        loaded = true;
    }

}
