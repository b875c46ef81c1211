/*
 * A GridView that measures itself tall enough for all its items and consumes every move event in
 * dispatchTouchEvent, so neither the grid nor its children see drags.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class AllShowGridView extends GridView {

	public AllShowGridView(Context context) {
		super(context);
	}

	public AllShowGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AllShowGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 fits as a
		// size; AT_MOST with it lets the grid take its full content height.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
