/*
 * Lays out Attachment names as clickable SearchItemView chips, wrapping them into horizontal row
 * layouts stacked inside this vertical layout. setList clears the old rows, stores the list, the
 * listener and the allSearch flag, then calls addItems. addItems estimates each chip's width from
 * its paint and keeps a running row width scaled by ConstValue2.xZoom; when the total reaches the
 * screen width minus a margin, a new row starts. Unless allSearch is true, wrapping past maxRows
 * stops the loop, so later names are dropped. Each chip's click reports its attachment name to the
 * listener held at click time.
 */
package com.pelvevik.autorun.tiezi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.model.Attachment;
import com.pelvevik.autorun.util.Logger;

import java.util.List;

//展示搜索建议的栏目
public class NewGameLinearLayout extends LinearLayout {
    private Context context;
    private LayoutParams layoutParams;
    private List<Attachment> items;
    private SearchItemView[] itemViews;
    /**
     * Row cap used only when allSearch is false; with 1, only names that fit on the first row are
     * shown.
     */
    private int maxRows=1;
    private int totalWidth=0;
    /**
     * Read at click time; when it is null, chip clicks do nothing.
     */
    public ItemClickListener itemClickListener;
    /**
     * True lifts the maxRows cap and is also passed to every chip's setSearchName.
     */
    private boolean allSearch=false;

    public NewGameLinearLayout(final Context context) {
        super(context);
        init(context);
    }

    public NewGameLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context);
    }

    private void init(Context context) {
        try {
            this.context = context;
            layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            setOrientation(VERTICAL);
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            setClipChildren(false);
            setClipToPadding(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //加增item
    @SuppressLint("NewApi")
    private void addItems() {
        int rowNum = 0;
        try {
             System.out.println("list.size() : " + items.size());
            if (items != null && items.size() > 0) {
                itemViews = new SearchItemView[items.size()];
                // The starting width of 48*xZoom covers the row's 24*xZoom left and right padding.
                totalWidth=(int)(ConstValue2.xZoom*48);
                SearchItemView itemView=null;
                LinearLayout linearLayout_item = null;
                int strWidth;
                int i=0;
                for (final Attachment item : items) {
                    if (i == 0) {
                        itemView = new SearchItemView(context,true);
                    }else{
                        itemView = new SearchItemView(context,false);
                    }
                    itemView.setSearchName(item.name,allSearch);
                    // The width estimate uses at most the first 10 characters plus "...", while
                    // setSearchName receives the full name.
                    String content=item.name;
                    if(content.length()>10){
                        content = content.substring(0, 10)+"...";
                    }
                    // Width is the measured text, rounded up, plus 22*xZoom. With xZoom 1 and text
                    // measuring 59.3, strWidth is 60 + 20 + 2 = 82.
                    strWidth=(int)Math.ceil(itemView.getPaint().measureText(content))+(int)(ConstValue2.xZoom*20)+(int)(ConstValue2.xZoom*2);
                    Logger.e("NewGameLinearLayout","strWidth: "+strWidth);
                    if(i==0){
                        totalWidth+=strWidth;
                    }else{
                        // Every chip after the first adds a 12*xZoom gap. With xZoom 1,
                        // screenWidth 400 and each strWidth 100, the totals run 148, 260, 372; the
                        // fourth chip makes 484, which is not below 380, so it wraps.
                        totalWidth+=strWidth+(int)(ConstValue2.xZoom*12);
                    }
                    Logger.e("NewGameLinearLayout","strWidth: "+strWidth+" totalWidth: "+totalWidth+" ConstValue.xZoom * 12: "+ConstValue2.xZoom * 12
                    + " i "+i+ " xzoom: "+ConstValue2.xZoom+" width: "+ConstValue2.screenWidth);
                    // The 20*xZoom margin is subtracted from the screen width, and the test is
                    // strict, so a total exactly equal to the limit wraps.
                    if (totalWidth < ConstValue2.screenWidth-(int)(20*ConstValue2.xZoom)) {//不需换行，直接加入
                        // When the first chip fits, it opens row one with no top padding.
                        if(i == 0){
                            linearLayout_item = new LinearLayout(context);
                            linearLayout_item.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                            linearLayout_item.setPadding((int)(24*ConstValue2.xZoom),0,(int)(24*ConstValue2.xZoom),0);
                            linearLayout_item.setOrientation(HORIZONTAL);
                            linearLayout_item.setClipChildren(false);
                            linearLayout_item.setClipToPadding(false);
                            rowNum++;
                        }
                        linearLayout_item.addView(itemView);
                    } else {//需要换行的话，
                        // rowNum is checked before a new row is made, so with maxRows 1 the first
                        // overflowing chip ends the loop; that chip is neither added nor stored.
                        if(rowNum==maxRows&&(!allSearch)){//如果只允许一行，直接跳出循环，不再添加
                            System.out.println("三行已满");
                            break;
                        }
                        itemView.setPadding(0,0,0,0);
                        // The new row's running width restarts at the padding plus this chip, with
                        // no gap, because it is the row's first chip.
                        totalWidth=(int)(ConstValue2.xZoom*48+strWidth);
                        // If the very first chip overflows, no row exists yet, so nothing is
                        // flushed and the first row gets the 12*xZoom top padding meant for
                        // wrapped rows.
                        if(i!=0) {
                            addView(linearLayout_item);
                        }
                        linearLayout_item = new LinearLayout(context);
                        linearLayout_item.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                        linearLayout_item.setPadding((int)(24*ConstValue2.xZoom),(int)(12*ConstValue2.xZoom),(int)(24*ConstValue2.xZoom),0);
                        linearLayout_item.setOrientation(HORIZONTAL);
                        linearLayout_item.setClipChildren(false);
                        linearLayout_item.setClipToPadding(false);
                        linearLayout_item.addView(itemView);
                        rowNum++;
                    }

                    // Captured per item so each listener reports its own name, not the loop's last
                    // one.
                    final String name = item.name;
                    itemView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            try {
                                if(itemClickListener !=null) {
                                    itemClickListener.onItemClick(arg0, name);
                                }
                            } catch (Exception e) {
                               e.printStackTrace();
                            }
                        }
                    });
                    // Slots for chips after a break stay null.
                    itemViews[i] = itemView;
                    i++;
                }
                // Rows are added only when the next row starts, so the last open row is added
                // here.
                if(linearLayout_item!=null){
                    addView(linearLayout_item);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearItems() {
        removeAllViews();
    }

    public void setList(List<Attachment> list, ItemClickListener itemClickListener, boolean isAllSearch) {
        // Clearing first makes repeated calls replace the rows instead of appending to them.
        clearItems();
        this.items=list;
        this.itemClickListener = itemClickListener;
        this.allSearch = isAllSearch;
        Logger.e("NewGameLinearLayout","setList: "+list.size()+" this.isAllSearch: "+this.allSearch);
        addItems();
    }

    public static interface ItemClickListener {
        public void onItemClick(View view, String name);
    }
}
