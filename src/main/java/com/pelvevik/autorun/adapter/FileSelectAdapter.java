/*
 * Shows a list of ListItem entries for choosing files, each row with an icon, a name, a readable
 * size and a selected or unselected marker. The adapter reads each item's selected flag when it
 * binds a row and never changes the flag, so selection is toggled on the list items themselves.
 * Rows are inflated once and reused through a holder kept in the view tag.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.ListItem;

import java.util.List;

public class FileSelectAdapter extends BaseAdapter {
	private static final String TAG = FileSelectAdapter.class.getSimpleName();
	
	static class FileViewHolder{
    	ImageView icon;
    	TextView name;
    	TextView size;
    	ImageView selected;
    }
    private Context context;
    private List<ListItem> fileList;
	
	public FileSelectAdapter(Context context,List<ListItem> fileList){
        this.context = context; 
        this.fileList = fileList;
    }
	
	@Override
	public int getCount() {
		if(fileList == null)return 0;
		return fileList.size();
	}

	@Override
	public Object getItem(int inx) {
		return fileList.get(inx);
	}

	@Override
	public long getItemId(int inx) {
		return inx;
	}

	@Override
	public View getView(int inx, View convertView, ViewGroup root) {
		try{
			FileViewHolder holder = null;
        	// A view without a holder tag is replaced by a freshly inflated row rather than
        	// reused.
        	if (convertView == null || convertView.getTag() == null) {
        		convertView = LayoutInflater.from(context).inflate(R.layout.listview_select_upload_file_item, root,false); 
        		holder = new FileViewHolder();
        		holder.icon = (ImageView) convertView.findViewById(R.id.imageView);
        		holder.name = (TextView) convertView.findViewById(R.id.nameView);
        		holder.size = (TextView) convertView.findViewById(R.id.sizeView);
        		holder.selected = (ImageView) convertView.findViewById(R.id.selectView);
        		
        		convertView.setTag(holder);
        	}else{
        		holder = (FileViewHolder) convertView.getTag();
        	}
        	ListItem info = fileList.get(inx);
        	
        	Drawable iconDrawable = info.icon;
        	// A missing icon falls back to the default image; setting an image in both branches
        	// also replaces any icon left on a recycled row.
        	if(iconDrawable != null){
        		holder.icon.setImageDrawable(iconDrawable);
        	}else{
        		holder.icon.setImageResource(R.drawable.app_ico_default_img);
        	}
        	holder.name.setText(info.name);
        	// formatFileSize renders the byte count with a unit that suits its size, such as KB or
        	// MB, in the context's locale.
        	String sizeStr = Formatter.formatFileSize(context, info.fileSize);
            holder.size.setText(sizeStr);
            
            //设置选择图标
            if(info.selected){
            	holder.selected.setImageResource(R.drawable.listview_select_upload_file_item_select_icon);
            }else{
            	holder.selected.setImageResource(R.drawable.listview_select_upload_file_item_unselect_icon);
            }
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}

}
