/*
 * Lays out a list of strings as tappable tags, wrapping them into horizontal rows stacked
 * vertically, with single or multiple selection. setData copies the list, drops empty entries and
 * calls populate, which rebuilds every row and FlowLayoutItemView from scratch. Item layout,
 * maxRows and clickability are read only in populate, so changes to them take effect on the next
 * setData. The click handlers share selectedItem, selectedPosition and selectedIndexes with the
 * selection methods. selectedPosition survives a rebuild, but multi-select choices do not.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvevik.autorun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//流布局
public class FlowLayout extends LinearLayout {
    /**
     * This is the gap between tags in a row and between rows, 7dp each, which at density 3 is
     * 21px.
     */
    private final int horizontalSpacing = dpToPx(getContext(), 7);//水平间距
    private final int verticalSpacing = dpToPx(getContext(), 7);//垂直间距
    /**
     * Rows past this count are not built, and populate stops at the first item that would need
     * one.
     */
    private int maxRows = 3;//最大行数

    private List<String> items;//每个item的名字
    private Context context;
    private List<FlowLayoutItemView> itemViews;//已添加的Item视图

    //for single select
    private FlowLayoutItemView selectedItem;//当前选中项
    /**
     * -1 means nothing is selected in single mode.
     */
    private int selectedPosition = -1;//当前选中项position

    //for multi select
    private Map<Integer, Integer> selectedIndexes;

    private boolean multiSelect = false;//多选模式
    private boolean itemClickable = true;//点击效果
    private int itemLayoutRes = R.layout.flowlayout_item_tiezi_label; //布局资源

    private static final String TAG = FlowLayout.class.getSimpleName();

    /**
     * setData sets this listener, and it is told of every tap before the selection changes.
     */
    public OnItemClickListener listener;

    public FlowLayout(Context context) {
        super(context);
        init(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public static int dpToPx(Context context, int dp) {
        // Converts dp to pixels with the display density and rounds to the nearest whole pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    //创建新row
    private LinearLayout createRow() {
        LinearLayout linearLayout = new LinearLayout(context);
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayout.setLayoutParams(params);
        }
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Each row is appended below the earlier ones, since this layout is vertical.
        addView(linearLayout);
        return linearLayout;
    }

    private void init(Context context) {
        try {
            this.context = context;
            itemViews = new ArrayList<>();
            selectedIndexes = new HashMap<>();

            this.setOrientation(LinearLayout.VERTICAL);
            this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Lets children draw outside their bounds and into the padding.
            this.setClipChildren(false);
            this.setClipToPadding(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //布局
    private void populate() {
        try {
            Log.e(TAG, "list.size():" + items.size());
            //屏幕宽度
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;//屏幕宽度

            //清除itemViews
            if (itemViews != null) {
                // A rebuild discards all earlier item views and multi-select choices.
                // selectedPosition is kept and applied again below.
                itemViews.clear();
            }
            //清除selectIndexes前面已经选中的，以免造成脏数据
            if (selectedIndexes != null) {
                selectedIndexes.clear();
            }

            //重新布局之前先清除已有的显示，以免重叠
            this.removeAllViews();

            if (items != null && items.size() > 0) {
                Log.e(TAG, "getPaddingLeft=" + this.getPaddingLeft());
                // The left plus right padding of this layout counts toward the width of each row's
                // first item.
                int scrollViewPadding = this.getPaddingLeft() + this.getPaddingRight();

                LinearLayout currentRow = createRow();
                int rowCount = 1;

                int currentRowSize = 0;
                int rowItemCount = 0;//当前行的Item数

                //遍历所有标签
                for (int i = 0; i < items.size(); i++) {
                    //获取Text
                    final String text = items.get(i);
                    //初始化Item View
                    FlowLayoutItemView item = new FlowLayoutItemView(context);
                    item.setLayoutRes(itemLayoutRes);
                    item.setText(text);
                    // This is the tag's text width plus its TextView padding. It leaves out the
                    // item layout's margins and the item's own padding.
                    int itemViewWidth = item.measureWidth();

                    //测量加上该Item后当前行的宽度
                    int measuredWidth;
                    // A row's first item carries this layout's padding. Each later item adds its
                    // width plus horizontalSpacing to the running row width.
                    if (rowItemCount == 0) {
                        measuredWidth = itemViewWidth + scrollViewPadding;
                    } else {//itemViewWidth加上间隔horizontalSpacing才算总宽度 ，前面没加是因为第一个列表项前面不需要间距
                        measuredWidth = currentRowSize + itemViewWidth + horizontalSpacing;
                    }
                    //需要换行
                    //加上这个View的宽度已经超过了屏幕宽度，当前View需要放到下一行
                    if (measuredWidth > screenWidth) {
                        // Rows are measured against the full screen width, not this view's own
                        // width. For example, with screen 1080, no padding, spacing 21 and widths
                        // 500, 500, 500, the second item gives 1021 and fits, and the third gives
                        // 1542 and starts a new row. An item wider than the screen on an empty row
                        // stays there alone.
                        if (rowItemCount != 0) {//当前行有元素
                            if (rowCount >= maxRows) {
                                // Returning here leaves this item and every later one unbuilt.
                                // itemViews and the click indexes then cover only the items
                                // placed.
                                return;//已超过最大行数
                            }
                            //创建一个新LinearLayout, 用于显示新行
                            currentRow = createRow();
                            rowCount++;
                            // Top padding on each row after the first gives the vertical gap.
                            currentRow.setPadding(0, verticalSpacing, 0, 0);//垂直方向padding
                            measuredWidth = itemViewWidth + scrollViewPadding;
                            rowItemCount = 0;
                        }
                        // Clears any leading gap, because the item now starts a row.
                        item.setPadding(0, 0, 0, 0);//第一个条目不用留padding
                    } else {// 不需要换行
                        //设置水平方向padding
                        if (rowItemCount != 0) {// 如果当前行有元素，则padding前面要加空格
                            item.setPadding(horizontalSpacing, 0, 0, 0);
                        }
                    }
                    currentRowSize = measuredWidth;//记录行长度
                    rowItemCount++;
                    //把创建出来的Item加入视图
                    currentRow.addView(item);

                    // Added before the selection check so that selectItem can find this index in
                    // itemViews.
                    itemViews.add(item); //itemView加入数组

                    if (i == selectedPosition) {//如果选中项是当前项，则设置选中状态
                        // Restores a single selection kept across setData calls. selectItem does
                        // nothing in multi mode.
                        selectItem(i);
                    }
                    if (itemClickable) {
                        final FlowLayoutItemView finalItem = item;
                        final int finalIndex = i;

                        item.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    //如果有自设置的监听器则通知那些自设置监听器
                                    if (listener != null) {
                                        // The listener gets the full text, not the shortened
                                        // label. It runs before the state flips, so isSelected
                                        // inside the callback still shows the old state.
                                        listener.onItemClick(v, text, finalIndex);
                                    }
                                    if (multiSelect) {//多选状态
                                        Log.e(TAG, finalItem.isSelected() + "");
                                        if (finalItem.isSelected()) {//之前是选中状态
                                            finalItem.setSelected(false);
                                            // Keys and values are both the item index, so the map
                                            // acts as a set of selected positions.
                                            selectedIndexes.remove(finalIndex);
                                        } else {//之前是未选状态
                                            //设置选中
                                            finalItem.setSelected(true);
                                            //加入数组
                                            selectedIndexes.put(finalIndex, finalIndex);
                                        }
                                    } else {//单选状态
                                        // Tapping the item that is already selected in single mode
                                        // leaves it selected, so there is no toggle off.
                                        if (selectedItem != finalItem) { //如果选择的不是之前选中的
                                            //让之前选中的失去焦点
                                            if (selectedItem != null) {
                                                selectedItem.setSelected(false);
                                                selectedItem = null;
                                                selectedPosition = -1;
                                            }
                                            //让当前选中
                                            finalItem.setSelected(true);
                                            selectedItem = finalItem;
                                            selectedPosition = finalIndex;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Remove items in the list that have an empty string.
     */
    private void removeEmptyItems() {
        if (items != null) {
            // Collects the null or empty strings themselves, and removeAll then drops every equal
            // entry. items is setData's own copy, so the caller's list stays as it was.
            List<String> emptyItems = new ArrayList<>();
            for (int i = 0; i < items.size(); ++i) {
                final String text = items.get(i);
                if (TextUtils.isEmpty(text)) {
                    emptyItems.add(text);
                }
            }
            items.removeAll(emptyItems);
        }
    }

    /**
     * 单选模式下，获取的是当前选中项
     * 多选模式下是所有选中项
     **/

    public List<Integer> getSelectedPositions() {
        List<Integer> selectedPositionArray = new ArrayList<>();
        if (multiSelect) {
            // The order follows HashMap iteration, not the order in which items were tapped.
            Map<Integer, Integer> selectArray = Collections.synchronizedMap(selectedIndexes);
            for (Map.Entry<Integer, Integer> o : selectArray.entrySet()) {
                int i = o.getValue();
                selectedPositionArray.add(i);
            }
        } else {
            if (selectedPosition != -1) {
                selectedPositionArray.add(selectedPosition);
            }
        }
        return selectedPositionArray;
    }

    public int getSelectedCount() {
        if (multiSelect) {
            return selectedIndexes != null ? selectedIndexes.size() : 0;
        } else {
            return selectedPosition != -1 ? 1 : 0;
        }
    }

    /**
     * 获取当前选中的Position， 单选模式下有效，多选模式下请调用getSelectedPositions()
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * 是否允许点击
     */
    public void setItemClickable(boolean b) {
        itemClickable = b;
    }

    /**
     * 设置Item的布局
     */
    public void setItemLayout(int itemRes) {
        itemLayoutRes = itemRes;
    }

    /**
     * 设置选中某个Item
     */
    public void selectItem(int position) {
        if (multiSelect) {//多选模式
            Log.e(TAG, "多选模式下默认不选中");
        } else {
            //让之前选中的失去焦点
            if (selectedItem != null) {
                selectedItem.setSelected(false);
                selectedItem = null;
            }
            this.selectedPosition = position;
            // A position at or past the current item count is only stored. Its view gets selected
            // when populate later reaches that index.
            if (null != itemViews && position < itemViews.size()) {
                selectedItem = itemViews.get(position);
                selectedItem.setSelected(true);
            }
        }
    }

    /**
     * 如果singleSelect为true，则为单选模式，否则为多选模式
     */
    public void setMultiSelect(boolean singleSelect) {
        // The argument works in reverse of its name: true gives single mode and false gives multi
        // mode.
        multiSelect = !singleSelect;
        if (multiSelect) {//切换为多选模式，取消单选的选中项
            if (selectedItem != null) {
                selectedItem.setSelected(false);
                selectedItem = null;
                selectedPosition = -1;
            }
        } else {
            // Going back to single mode unselects the views of the multi-selected indexes.
            if (selectedIndexes.size() > 0) {
                //取消多选项的选中状态
                List<Integer> removeIndexes = new ArrayList<>();

                Map<Integer, Integer> selectArray = Collections.synchronizedMap(selectedIndexes);
                for (Map.Entry<Integer, Integer> o : selectArray.entrySet()) {
                    int i = o.getValue();
                    if (null != itemViews && i < itemViews.size()) {
                        FlowLayoutItemView itemView = itemViews.get(i);
                        itemView.setSelected(false);
                    }
                }
            }
        }
    }

    /**
     * 设置最大显示行数
     */
    public void setMaxRows(int lines) {
        // Zero or negative values are raised to one row.
        maxRows = lines <= 0 ? 1 : lines;
    }

    //设置数据和点击回调，不需要点击回调时listener可为null
    public void setData(List<String> list, final OnItemClickListener listener) {
        try {
            //清除布局先
            this.removeAllViews();
            //重新赋值
            items = list != null ? new ArrayList<>(list) : null;
            //设置监听
            this.listener = listener;

            // With a null list nothing is rebuilt, and the layout stays empty after
            // removeAllViews.
            removeEmptyItems();
            //重新布局
            populate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnItemClickListener {

        /**
         * position is the index after empty strings were dropped, not the index in the list passed
         * to setData.
         */
        void onItemClick(View view, String item, int position);
    }
}
