/*
 * Sets a 500 ms window for ThrottleClickListener subclasses.
 */
package com.pelvevik.autorun.view.click;

public abstract class DebounceClickListener extends ThrottleClickListener {

    public DebounceClickListener() {
        super(500);
    }
}
