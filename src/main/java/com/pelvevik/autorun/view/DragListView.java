package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelvevik.autorun.R;

import java.util.List;

/**
 * 按住行内的拖动把手(R.id.dragView)上下拖动来调整顺序的ListView；只有getItem不为null的行可以拖动和被换位
 */
public class DragListView extends ListView {

    public interface DragCallback {
        /**
         * Asked with the screen coordinates of a touch on a drag handle. true: the touch is not
         * taken for a drag (e.g. it falls outside an opened row).
         */
        boolean onMove(int x, int y);

        void onDragStart(int position);
    }

    /**
     * 可拖动列表的适配器，拖动时在list中移动数据项
     */
    public static abstract class DragListAdapter<T> extends BaseAdapter {
        protected Context context;
        protected List<T> list;

        public DragListAdapter(Context context, List<T> list) {
            this.context = context;
            this.list = list;
        }

        public abstract View getItemView(int position, View convertView, ViewGroup parent);

        @Override
        public abstract T getItem(int position);

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }

        /**
         * Moves the item at from to where the item at to is.
         */
        public boolean move(int from, int to) {
            T item = getItem(from), target = getItem(to);
            if (item == null || target == null || list == null) {
                return false;
            }
            int i = list.indexOf(item), j = list.indexOf(target);
            list.add(j, list.remove(i));
            notifyDataSetChanged();
            return true;
        }
    }

    private DragCallback dragCallback;
    private int dragPosition = INVALID_POSITION;

    public DragListView(Context context) {
        super(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragCallback(DragCallback callback) {
        dragCallback = callback;
    }

    private DragListAdapter<?> dragAdapter() {
        return getAdapter() instanceof DragListAdapter ? (DragListAdapter<?>) getAdapter() : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            dragPosition = INVALID_POSITION;
            int x = (int) ev.getX(), y = (int) ev.getY();
            int position = pointToPosition(x, y);
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            View handle = row == null ? null : row.findViewById(R.id.dragView);
            int[] loc = new int[2];
            if (handle != null) {
                handle.getLocationOnScreen(loc);
            }
            int rawX = (int) ev.getRawX(), rawY = (int) ev.getRawY();
            if (handle != null && rawX >= loc[0] && rawX < loc[0] + handle.getWidth()
                    && rawY >= loc[1] && rawY < loc[1] + handle.getHeight()
                    && dragAdapter() != null && dragAdapter().getItem(position) != null
                    && (dragCallback == null || !dragCallback.onMove(rawX, rawY))) {
                dragPosition = position;
                if (dragCallback != null) {
                    dragCallback.onDragStart(position);
                }
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int y = (int) ev.getY();
                int target = pointToPosition((int) ev.getX(), y);
                if (target != INVALID_POSITION && target != dragPosition && dragAdapter().move(dragPosition, target)) {
                    dragPosition = target;
                }
                // Near the top or bottom edge the list scrolls on.
                if (y < getHeight() / 8) {
                    smoothScrollBy(-getHeight() / 16, 0);
                } else if (y > getHeight() * 7 / 8) {
                    smoothScrollBy(getHeight() / 16, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                break;
        }
        return true;
    }
}
