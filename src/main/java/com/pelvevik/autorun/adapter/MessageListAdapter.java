/*
 * Shows NoticeMessage items as rows with an icon, title, content, unread marker and date. The
 * isPublic flag given at construction picks the public or private icon for every row. getView
 * reuses a tagged row or inflates a new one and fills a ViewHolder, then binds the message. Any
 * exception is printed, and the row is returned as it stands.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import app.message.NoticeMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	
	private static final String TAG = MessageListAdapter.class.getName();
	
	/**
	 * Two spaces separate date and time; it uses the default locale and time zone, and one
	 * instance is shared by all rows.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
	
	private List<NoticeMessage> messages;
	private Context context;
	private boolean isPublic;
	
	public MessageListAdapter(List<NoticeMessage> messages, Context context, boolean isPublic) {
		this.messages = messages;
		this.context = context;
		this.isPublic = isPublic;
	}

	@Override
	public int getCount() {
		if (messages == null)
			return 0;
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list gives a null item instead of throwing.
		if (messages == null) {
			return null;
		}
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		try {
			// Inflates when there is no recycled row or it has no holder tag; otherwise the tagged
			// holder is reused.
			if(convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_message_item, parent, false);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.msgIcon);
				holder.noSeeIcon = (ImageView) convertView.findViewById(R.id.message_no_see);
				holder.titleView = (TextView) convertView.findViewById(R.id.messageTitle);
				holder.dateView = (TextView) convertView.findViewById(R.id.messageDate);
				holder.contentView = (TextView) convertView.findViewById(R.id.messageContent);
				holder.lineView = convertView.findViewById(R.id.lineView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			NoticeMessage msg = messages.get(position);
			if (null != msg) {
				// The icon depends only on the adapter-wide flag, not on the message.
				if (isPublic) {
					holder.icon.setImageResource(R.drawable.listview_message_public_icon);
				}
				else {
					holder.icon.setImageResource(R.drawable.listview_message_private_icon);
				}
				holder.titleView.setText(msg.title);
				holder.contentView.setText(msg.content);
				// A read message hides the unread marker with INVISIBLE, keeping its space in the
				// layout.
				if (msg.read) {
					holder.noSeeIcon.setVisibility(View.INVISIBLE);
				}
				else {
					holder.noSeeIcon.setVisibility(View.VISIBLE);
				}
				// time is in seconds
				if (msg.time > 0) {
					// The 1000L factor keeps the multiplication in long arithmetic; a time of
					// 86400 formats as one day after the epoch in local time.
					holder.dateView.setText(dateFormat.format(new Date(msg.time * 1000L)));
				}
				else {
					// A zero or negative time clears the date, so a recycled row does not keep an
					// old one.
					holder.dateView.setText("");
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return convertView;
	}
	
	static class ViewHolder {
		ImageView icon;
		ImageView noSeeIcon;
		TextView titleView;
		TextView dateView;
		TextView contentView;
		View lineView;
	}
}
