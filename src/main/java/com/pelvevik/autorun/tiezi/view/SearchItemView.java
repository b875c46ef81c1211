/*
 * Builds one search-keyword item: each constructor forwards to init, which sets a vertical
 * wrap-content layout and an optional left gap, then inflates the latestlistitem layout and keeps
 * its latest_name text view. setSearchName later fills that text view, truncating, sizing, padding
 * and coloring it, while getPaint exposes the same view's Paint so callers can measure text. Both
 * methods assume inflation succeeded; if it failed, titleView stays null, getPaint prints the
 * caught exception and returns null, and setSearchName with a non-null name only prints one.
 */
package com.pelvevik.autorun.tiezi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.util.Logger;

/**
 * 搜索条目视图
 */
public class SearchItemView extends LinearLayout {
    private Context context;
    private TextView titleView;
    private LinearLayout.LayoutParams layoutParams;
    private View itemView;

    
    @SuppressLint("NewApi")
    public SearchItemView(Context context, AttributeSet attrs,
			int defStyle,boolean isFirst) {
		super(context, attrs, defStyle);
		init(context,isFirst);
	}
    public SearchItemView(Context context,boolean isFirst) {
        super(context);
        init(context,isFirst);
    }

    public SearchItemView(Context context, AttributeSet attrs,boolean isFirst) {
        super(context, attrs);
        init(context,isFirst);
    }

    /**
     * When isFirst is false the item gets a left padding of 12 scaled by ConstValue2.xZoom and cut
     * to int; when true it has none.
     */
    private void init(Context context,boolean isFirst) {
        this.context = context;
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(layoutParams);
        if (isFirst) {
        	setPadding(0, 0, 0, 0);
        } else {
        	setPadding((int)(ConstValue2.xZoom * 12), 0, 0, 0);
        }
        inflateItem();
    }

    private void inflateItem() {
        try {
            // Inflating with a null root leaves the item without parent layout params, so addView
            // supplies fill-parent params explicitly.
            itemView = LayoutInflater.from(context).inflate(R.layout.latestlistitem, null);
            addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            titleView = (TextView) itemView.findViewById(R.id.latest_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Paint getPaint(){
        try {
            return titleView.getPaint();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public void setSearchName(String searchname,boolean ishot) {
        try{
            Logger.e("SearchItemView","searchname: "+searchname);
            if(searchname!=null){
                // Names over ten characters keep their first ten and gain "...": a
                // twelve-character name shows as its first ten followed by the dots, while a name
                // of exactly ten is shown whole. A null name changes nothing beyond the log line.
                if(searchname.length()>10){
                    titleView.setText(searchname.substring(0,10)+"...");
                }else{
                    titleView.setText(searchname);
                }

                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                // Horizontal padding scales with ConstValue2.xZoom the same way as the item's left
                // gap in init, cut to int.
                titleView.setPadding((int) (10 * ConstValue2.xZoom), 0, (int) (10 * ConstValue2.xZoom), 0);

                ColorStateList colorStateList;
                // ishot picks between two color state lists, so the text color can change with the
                // view's state as those resources define it.
                if(ishot){
                    colorStateList = context.getResources().getColorStateList(R.color.search_hot_item_select);
                }else{
                    colorStateList = context.getResources().getColorStateList(R.color.search_all_item_select);
                }
                titleView.setTextColor(colorStateList);

            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
