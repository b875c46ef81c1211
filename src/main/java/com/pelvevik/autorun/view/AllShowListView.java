/*
 * A ListView whose onMeasure replaces the height limit with a huge AT_MOST size so the list takes
 * its full content height.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class AllShowListView extends ListView {

	public AllShowListView(Context context) {
		super(context);
	}

	public AllShowListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AllShowListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	// 以最大高度测量，使全部item都显示出来
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Shifting by two keeps the size inside the 30 bits MeasureSpec leaves beside its mode
		// bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);

	}
}
