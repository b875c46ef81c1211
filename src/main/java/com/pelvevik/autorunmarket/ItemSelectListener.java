/*
 * Callback that reports selection of a view at a given position.
 */
package com.pelvevik.autorunmarket;

import android.view.View;

public interface ItemSelectListener {
    public void onItemSelected(View view, int position);

}
