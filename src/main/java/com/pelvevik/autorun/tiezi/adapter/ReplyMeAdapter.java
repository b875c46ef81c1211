/*
 * Lists replies addressed to the user, one row per PostInfo. Each row shows the relative time, the
 * replier's nickname and a message built from a string template around the post title. getView
 * fills a ReplyViewHolder, and tapping a row opens that post's detail screen by mid.
 */
package com.pelvevik.autorun.tiezi.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tiezi.TieZiDetailActivity;
import com.pelvevik.autorun.tiezi.model.PostInfo;
import com.pelvevik.autorun.util.Logger;

import java.util.List;

public class ReplyMeAdapter extends BaseAdapter {
	private final String TAG = ReplyMeAdapter.class.getSimpleName();
	private List<PostInfo> items;
	private Context context;
	private LayoutInflater inflater = null;
	
	public ReplyMeAdapter(Context context,
			List<PostInfo> items) {
		super();
		this.context = context;
		this.items = items;
		// The inflater is created up front; getView creates it again if it is ever null.
		inflater = LayoutInflater.from(context);
		
		Logger.e(TAG,!(context instanceof Activity)? "instanceof activity":"no instanceof activity");
	}
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	static class ReplyViewHolder {
		TextView timeView;
		TextView nameView;
		TextView contentView;
		public ReplyViewHolder(View view) {
			timeView = (TextView) view.findViewById(R.id.timeView);
			nameView = (TextView) view.findViewById(R.id.nameView);
			contentView = (TextView) view.findViewById(R.id.contentView);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReplyViewHolder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			
			convertView = inflater.inflate(R.layout.listview_reply_me_item, parent, false);
			holder = new ReplyViewHolder(convertView);
		} else {
			holder = (ReplyViewHolder) convertView.getTag();
		}

		if (null != holder) {
			// items is non-null here, because getCount returns 0 for a null list and no row is
			// requested.
			final PostInfo post = items.get(position);
			// Reuses NearbyAdapter.formatPostTime, so post.time is read as seconds in a decimal
			// string; null or unparsable input gives an empty label.
			String time = NearbyAdapter.formatPostTime(context, post.time);
			holder.timeView.setText(time);
			String name = post.getNickOrDefault(context);
			holder.nameView.setText(name);
			
			String contentStr = context.getString(R.string.reply_me_content);
			// The title is substituted into the reply_me_content resource and the result is parsed
			// as HTML, so markup in either the resource or the title is rendered.
			holder.contentView.setText(Html.fromHtml(String.format(contentStr, post.title)));
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Uses the post captured for this bind, so a recycled row opens the post it
					// currently shows.
					TieZiDetailActivity.launch(context, post.mid);
				}
			});
		}

		return convertView;
	}
	
	
}
