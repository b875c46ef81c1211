// Stand-in for the SuperRecyclerView library's BaseViewHolder (obfuscated name): q is the row view.
package com.superrecycleview.superlibrary.b;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class c_2 extends RecyclerView.ViewHolder {
    public final View q;

    public c_2(View itemView) {
        super(itemView);
        q = itemView;
    }
}
