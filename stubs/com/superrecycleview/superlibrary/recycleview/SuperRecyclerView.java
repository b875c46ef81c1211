// Stand-in for the SuperRecyclerView library's RecyclerView (obfuscated names). Pull-to-refresh and
// load-more are not provided; the only caller turns both off.
package com.superrecycleview.superlibrary.recycleview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SuperRecyclerView extends RecyclerView {
    public SuperRecyclerView(Context context) {
        super(context);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuperRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Pull-to-refresh on or off. */
    public void M2(boolean enabled) {
    }

    /** Load-more on or off. */
    public void H2(boolean enabled) {
    }
}
