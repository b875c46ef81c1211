/*
 * Callback that reports a click on a view together with its index.
 */
package com.pelvevik.autorunmarket;

import android.view.View;

public interface ItemClickListener {
    public void onItemClick(View view, int index);
}
