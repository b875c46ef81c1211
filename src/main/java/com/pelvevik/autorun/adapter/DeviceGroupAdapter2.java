/*
 * Feeds a draggable list with a fixed "add" row at position 0, followed by one row per device
 * group, so every list position is one past its index in groups. Each group row has an edit button
 * that slides a control area open to controlWidth pixels by animating its layout width. The single
 * openedView field tracks which row is open, and every closer, click handler and isTouchOutside
 * reads or clears it. Delete and edit taps inside a row go to the OnGroupActionListener given to
 * setListener. Each notifyDataSetChanged collapses any open row at once.
 */
package com.pelvevik.autorun.adapter;

import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.DeviceGroup;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.view.DragListView;

import java.util.List;

public class DeviceGroupAdapter2 extends DragListView.DragListAdapter<DeviceGroup> {

    private final int addType = 1;
    private LayoutInflater inflater = null;
    private Context context;
    private List<DeviceGroup> groups;
    private final String tag = DeviceGroupAdapter2.class.getSimpleName();
    /**
     * Control layout of the row that is currently expanded, or null when none is open; at most one
     * row is tracked this way.
     */
    private View openedView = null;
    private int screenWidth = 0;
    /**
     * Full open width of a row's control area, in pixels.
     */
    private int controlWidth = 0;
    /**
     * Vertical extent of an open row, used by isTouchOutside to test whether a touch falls within
     * that row.
     */
    private int itemHeight = 0;

    public interface OnGroupActionListener {
        void onDeleteGroup(DeviceGroup group);

        void onEditGroup(DeviceGroup group);
    }

    private OnGroupActionListener listener = null;

    public DeviceGroupAdapter2(Context context, List<DeviceGroup> groups) {
        super(context, groups);
        this.context = context;
        this.groups = groups;
        inflater = LayoutInflater.from(context);

        // The open width is two edit-button widths, so a 120px dimension gives 240px.
        controlWidth = (int) (this.context.getResources().getDimension(R.dimen.device_group_manage_edit_button_width) * 2);
        itemHeight = (int) this.context.getResources().getDimension(R.dimen.device_group_manage_edit_button_height);
        // Read once at construction; isTouchOutside treats the last controlWidth pixels of this
        // width as the button area.
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Position 0 is the add row whatever the data holds.
     */
    public static boolean isAddPosition(int position) {
        return position == 0 ? true : false;
    }

    @Override
    public int getCount() {
        // The extra one is the add row; with null or empty groups the count is 1, so the add row
        // still shows.
        return groups == null ? 1 : groups.size() + 1;
    }


    @Override
    public View getItemView(final int position, View convertView, ViewGroup parent) {
        if (isAddPosition(position)) {
            // The add row is inflated anew each time and gets no tag.
            convertView = inflater.inflate(R.layout.listview_add_device_group_item, parent, false);
        } else {
            GroupViewHolder holder = null;
            // A recycled add-row view has no tag, so this check inflates a fresh group layout
            // rather than casting a missing holder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.listview_manage_device_group_item, parent, false);
                holder = new GroupViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            final DeviceGroup group = getItem(position);
            holder.groupNameView.setText(group.groupName);
            final GroupViewHolder finalHolder = holder;
            holder.editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While any row is open, tapping any row's edit button only closes the open
                    // row, even if it is a different row; a second tap is needed to open this one.
                    if (openedView != null) {
                        Logger.e(tag, "performAnimte close");
                        performAnimation(openedView, controlWidth, 0);
                        openedView = null;
                    } else {
                        Logger.e(tag, "performAnimte open");
                        // Groups for which isNoGroup(context) returns true never open.
                        if (!group.isNoGroup(context)) {
                            // Recorded before the animation starts, so closers and isTouchOutside
                            // see the row as open at once.
                            openedView = finalHolder.controlLayout;
                            performAnimation(openedView, 0, controlWidth);
                        }
                    }

                }
            });
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are dropped while no listener is set.
                    if (listener != null) {
                        listener.onDeleteGroup(group);
                    }
                }
            });
            holder.goEditView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onEditGroup(group);
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Runs after the base refresh and resets the width without animation, so no row stays
        // expanded over changed data.
        closeOpenedView();
    }

    /**
     * 关闭当前打开的item
     */
    public void closeAnimView() {
        // Does nothing when no row is open. openedView is cleared immediately, so isTouchOutside
        // returns false while the 200 ms collapse is still running.
        Logger.e(tag, "closeAnimView close");
        if (openedView != null) {
            Logger.e(tag, "performAnimte close");
            performAnimation(openedView, controlWidth, 0);
            openedView = null;
        }
    }

    /**
     * 播放 展开 or 回收 动画
     *
     * @param view
     * @param start
     * @param end
     */
    private void performAnimation(View view, int start, int end) {
        Logger.e(tag, "performAnimte");
        // Progress runs from 1 to 100 and is mapped onto start..end. For example, with start 0,
        // end 240 and progress 50, the fraction is 0.5 and the width is 120. The first frame lands
        // at 1%, not exactly at start.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
        final int finalStart = start;
        final int finalEnd = end;
        final View finalView = view;
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private IntEvaluator evaluator = new IntEvaluator();

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer progress = (Integer) animation.getAnimatedValue();
                float percentage = progress / 100.0f;
                Integer width = evaluator.evaluate(percentage, finalStart, finalEnd);
                // Writing the layout width and then calling requestLayout resizes the view on each
                // frame; the view must already have layout params.
                finalView.getLayoutParams().width = width;
                finalView.requestLayout();
            }
        });
        valueAnimator.setDuration(200).start();
    }

    @Override
    public DeviceGroup getItem(int position) {
        // Position 0 (the add row), negative positions and positions past the end all return null.
        if (position < 1) {
            return null;
        }
        if (groups != null && (position - 1) < groups.size()) {
            return groups.get(position - 1);
        }
        return null;
    }

    /**
     * Counts groups only, without the add row; a null list gives 0.
     */
    public int getGroupSize() {
        return groups == null ? 0 : groups.size();
    }

    /**
     * 判断点击区域是否可以关闭展开的item
     *
     * @param x
     * @param y
     * @return true 可以关闭，否则不能关闭
     */
    public boolean isTouchOutside(int x, int y) {
        if (openedView != null) {
            int[] locs = new int[2];
            // Only locs[1], the open row's top on screen, is used; the horizontal bound comes from
            // screenWidth.
            openedView.getLocationOnScreen(locs);
            // A touch counts as outside when it is left of the button area (measured back from the
            // screen's right edge) or above or below the open row. For example, with screenWidth
            // 1080 and controlWidth 240, any x under 840 counts as outside. With no open row
            // the result is always false.
            if (x < screenWidth - controlWidth || y < locs[1] || y > locs[1] + itemHeight) {
                return true;
            }
        }
        return false;
    }

    public void closeOpenedView() {
        if (openedView != null) {
            // Collapses to width 0 in one step, with no animation.
            openedView.getLayoutParams().width = 0;
            openedView.requestLayout();
            openedView = null;
        }
    }

    public void setListener(OnGroupActionListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up a group row's child views once, so recycled rows skip findViewById.
     */
    class GroupViewHolder {
        public View dragView;
        public TextView groupNameView;
        public View editView;
        public View controlLayout;
        public View goEditView;
        public View deleteView;

        public GroupViewHolder(View convertView) {
            editView = convertView.findViewById(R.id.edit);
            groupNameView = (TextView) convertView.findViewById(R.id.groupName);
            dragView = convertView.findViewById(R.id.dragView);
            controlLayout = convertView.findViewById(R.id.controlLay);
            goEditView = convertView.findViewById(R.id.goEdit);
            deleteView = convertView.findViewById(R.id.delete);
        }
    }
}
