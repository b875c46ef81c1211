/*
 * Lists shared backup entries (TaskInfo) with a name, a description and a use button. bindView
 * sets the texts and attaches a fresh click listener that captures the row's item and forwards
 * taps to the ShareClickListener given to setClickListener. The listener field is read at click
 * time, so it may be set or replaced after rows are already shown; while it is null, taps do
 * nothing.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.TaskInfo;

import java.util.List;

public class ShareBackupAdapter extends BaseAdapter {
	private static final String TAG = ShareBackupAdapter.class.getSimpleName();
	
	public interface ShareClickListener{
		/**
		 * Receives the tapped use button and the item of that row.
		 */
		void onUseClick(View view,TaskInfo info);
	}
	
	static class ShareViewHolder{
		TextView name;
		TextView des;
		View useButton;
		
		public ShareViewHolder(View convertView){
			name = (TextView) convertView.findViewById(R.id.tv_name);
			des = (TextView) convertView.findViewById(R.id.tv_des);
			useButton = convertView.findViewById(R.id.tv_use);
		}
	}
	
    private Context context;
    private List<TaskInfo> shareList;

    private LayoutInflater inflater = null;
    
    private ShareClickListener clickListener = null;
	
	public ShareBackupAdapter(Context context,List<TaskInfo> itemList){
        this.context = context; 
        this.shareList = itemList;
    }
   
	 private void bindView(View contentView,ShareViewHolder holder,int inx){
		 try{
			 final TaskInfo info = shareList.get(inx);
			 if(info != null){
				 holder.name.setText(info.nfsName);
				 holder.des.setText(info.des);
				 
				 // A new listener per bind keeps the captured info matching the position now shown
				 // in a recycled row.
				 holder.useButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						if(clickListener != null){
							clickListener.onUseClick(view, info);
						}
					} 
				 });
			 }
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	 }
	  
	 public void setClickListener(ShareClickListener listener){
		 clickListener =  listener;
	 }
	 
	@Override
	public int getCount() {
		if(shareList == null)return 0;
		return shareList.size();
	}

	@Override
	public Object getItem(int inx) {
		return shareList.get(inx);
	}

	@Override
	public long getItemId(int inx) {
		return inx;
	}

	@Override
	public View getView(int inx, View convertView, ViewGroup root) {
		try{
			ShareViewHolder holder;
        	if (convertView == null || convertView.getTag() == null) {
        		// The inflater is looked up on the first inflation and cached for every later row.
        		if(inflater == null){
        			inflater =  LayoutInflater.from(context);
        		}
        		convertView = inflater.inflate(R.layout.list_item_share_backup_info, root,false); 
        		holder = new ShareViewHolder(convertView);
        		convertView.setTag(holder);
        	}else{
        		holder = (ShareViewHolder) convertView.getTag();
        	}
        	
        	bindView(convertView,holder, inx);
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

}
