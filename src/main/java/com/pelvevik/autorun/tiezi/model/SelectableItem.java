/*
 * Serializable item identified by a key, with a selected flag that can be toggled on or off.
 */
package com.pelvevik.autorun.tiezi.model;

import java.io.Serializable;

public class SelectableItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String key;
    public boolean selected;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
