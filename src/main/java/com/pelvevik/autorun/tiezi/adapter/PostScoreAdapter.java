/*
 * Lists score option strings as rows, each with a text view and an indicator image, and tracks one
 * selected row. A click goes to onItemClicked, which first resets the previously remembered text
 * view and indicator. It then either deselects, when the same position is clicked again, or marks
 * the clicked row and remembers its views. getSelectedPosition reports 0 when nothing is selected,
 * so "none" and the first row give the same answer.
 */
package com.pelvevik.autorun.tiezi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.util.Logger;

import java.util.List;

public class PostScoreAdapter extends BaseAdapter {
	private final String TAG = PostScoreAdapter.class.getSimpleName();
	/**
	 * -1 means nothing is selected.
	 */
	private int selectedPosition = -1;
	
	private Context context;
	private List<String> items;
	private boolean selectable;

	/**
	 * The selected row's views are remembered so that clearSelection can reset them directly.
	 */
	private View selectedView;
	private View selectedIndicator;
	
	public PostScoreAdapter(Context context,
							List<String> items) {
		this.context = context;
		this.items = items;
		selectable = false;
	}
	
	static class ScoreHolder {
		TextView textView;
		ImageView imageView;
	}
	
	private void clearSelection() {
		if (selectedView != null) {
			selectedView.setSelected(false);
			// Resets the background as well, because selection is shown through setSelected and
			// this drawable.
			selectedView.setBackgroundResource(R.drawable.postsocre_text_item_bg);
		}
		if (selectedIndicator != null) {
			selectedIndicator.setVisibility(View.INVISIBLE);
		}
	}

	synchronized private void onItemClicked(int position, ScoreHolder holder) {
		try {
			Logger.e(TAG, "doItemClick: " + position);
			this.clearSelection();
			// Clicking the selected row again deselects it; for example, clicking 2 and then 2
			// again leaves -1.
			if (position == this.selectedPosition) {
				this.selectedPosition = -1;
				return;
			}

			this.selectedPosition = 0;

			Logger.e(TAG, "doItemClick: 1111 " + position);
			holder.textView.setSelected(true);
			holder.imageView.setVisibility(View.VISIBLE);
			selectedView = holder.textView;
			selectedIndicator = holder.imageView;
			this.selectedPosition = position;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void bindClickListener(View v, final ScoreHolder holder, final int position) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onItemClicked(position, holder);
			}
		});
	}

	public int getSelectedPosition() {
		// Maps "nothing selected" to 0, so callers cannot tell it apart from the first row.
		return this.selectedPosition == -1 ? 0 : this.selectedPosition;
	}

	public void setSelectable(boolean b) {
		this.selectable = b;
	}

	@Override  
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			if (items.size() == 0) {
				return null;
			}
			ScoreHolder holder;
			if (convertView == null) {
				// A null root means the row's own XML layout params are not applied.
				convertView = LayoutInflater.from(context).inflate(R.layout.postscore_item, null);

				holder = new ScoreHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.post_score_textitem);
                holder.imageView = (ImageView) convertView.findViewById(R.id.post_score_imgitem);
				
				convertView.setTag(holder);
			} else {
				holder = (ScoreHolder) convertView.getTag();
			}

		if (holder != null) {
    			// Concatenating with "" turns a null entry into the text "null".
    			holder.textView.setText("" + items.get(position));
    			
    			// The listener is rebound on every call, so a recycled row reports its current
    			// position.
    			this.bindClickListener(convertView, holder, position);
    		} else {
    			Logger.e(TAG, "listview adapter getview = holder is null");	
    		}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}


}
