/*
 * Shows a list of complaint reasons. Each row gives the item's key text and an open or closed
 * image that follows the item's selected flag. This adapter only reflects the selected flag: the
 * owner changes it and then refreshes the list.
 */
package com.pelvevik.autorun.tiezi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tiezi.model.SelectableItem;

import java.util.List;

/**
 * 举报理由列表
 * 
 */
public class ComplaintListAdapter extends BaseAdapter {
	
	/**
	 * Caches a row's two child views and is stored as the row's tag.
	 */
	static class ComplaintViewHolder {  
        TextView nameView;  
        ImageView selectView;  
    }  
	
    private Activity activity;
    private List<SelectableItem> complaints;
    
    public ComplaintListAdapter(Activity activity, List<SelectableItem> complaints) {
        this.activity = activity;
        this.complaints = complaints;
    }

    public int getCount() {
        // complaints must be non-null; an empty list gives zero rows.
        return complaints.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        
        try {
            ComplaintViewHolder holder;

            if (complaints.size() == 0){
                return null;
            }

            // A recycled view is assumed to carry a ComplaintViewHolder tag. New rows are inflated
            // with no parent, so the layout params of the XML root are not applied.
            if (itemView != null) {
                holder = (ComplaintViewHolder) itemView.getTag();
            } else {
                itemView = (LinearLayout) LinearLayout.inflate(activity,
                        R.layout.complaintlistitem, null);
                holder = new ComplaintViewHolder();  
                holder.nameView = (TextView) itemView.findViewById(R.id.complaint_name);
                holder.selectView = (ImageView) itemView.findViewById(R.id.complaint_selectimg);
                itemView.setTag(holder);
            }
            
            if (holder != null) {
                holder.nameView.setText(complaints.get(position).key);
                // Both branches set the image, so a recycled row never keeps the state of its
                // previous item.
                if (complaints.get(position).selected) {
                    holder.selectView.setImageResource(R.drawable.post_open);
                } else {
                    holder.selectView.setImageResource(R.drawable.post_close);
                }
            } else {
                System.out.println("listview adapter getview = holder is null");
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return itemView;
    }
}
