/*
 * Holds one tag label. setLayoutRes inflates an item layout containing a TextView with id
 * textView, setText fills that TextView, and measureWidth reports its text width for FlowLayout's
 * row packing. Nothing is inflated at construction, so setLayoutRes must come before setText or
 * measureWidth.
 */
package com.pelvevik.autorun.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;

/**
 * 流布局的Item视图
 */

public class FlowLayoutItemView extends LinearLayout {

    private Context context;

    //整个Item的View
    private View itemView;
    private LinearLayout.LayoutParams params;

    //标签文本
    private TextView textView;

    //Item布局文件
    private int layoutRes = -1;//-1表示未设置布局

    private static final String TAG = FlowLayoutItemView.class.getName();

    /**
     * Longest label, in chars, shown before it is shortened.
     */
    private static final int MAX_TEXT_LENGTH = 10;

    public FlowLayoutItemView(Context context) {
        super(context);
        init(context);
    }

    public FlowLayoutItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FlowLayoutItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FlowLayoutItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(params);
        inflateItem();
    }

    private void inflateItem() {
        try {
            if (layoutRes != -1) {
                //inflate Item布局并添加到当前布局
                itemView = LayoutInflater.from(context).inflate(layoutRes, this, false);
                textView = (TextView) itemView.findViewById(R.id.textView);
                this.addView(itemView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //测量宽度
    public int measureWidth() {
        //测量出一个TextView的宽度
        return (int) Math.ceil(textView.getPaint().measureText(textView.getText().toString()) + textView.getPaddingLeft() + textView.getPaddingRight());
    }

    public void setLayoutRes(int res) {
        layoutRes = res;
        inflateItem();
    }

    //设置TextView的text
    public void setText(String text) {
        if (text != null) {
            try {
                // Text longer than ten characters is cut to its first ten plus an ellipsis, so a
                // twelve-character label shows as thirteen. measureWidth then measures this shown
                // text.
                if (text.length() > MAX_TEXT_LENGTH) {//文本安全处理，最多显示10个然后...
                    text = text.substring(0, MAX_TEXT_LENGTH) + "...";
                    textView.setText(text);
                } else {
                    textView.setText(text);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setSelected(boolean select) {
        super.setSelected(select);
        // Passes the selected state down to the inflated item and its TextView, so their
        // state-based drawables change with it.
        dispatchSetSelected(select);
    }
}
