package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * MyNestedScrollParent中的内容容器，是否还能滚动由ScrollCallback(当前子页面)判断
 */
public class MyNestedScrollChild extends FrameLayout {

    private MyNestedScrollParent.ScrollCallback scrollCallback;

    public MyNestedScrollChild(Context context) {
        super(context);
    }

    public MyNestedScrollChild(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollCallback(MyNestedScrollParent.ScrollCallback callback) {
        scrollCallback = callback;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (scrollCallback == null) {
            return super.canScrollVertically(direction);
        }
        return direction < 0 ? !scrollCallback.isChildAtTop() : !scrollCallback.isChildAtBottom();
    }
}
