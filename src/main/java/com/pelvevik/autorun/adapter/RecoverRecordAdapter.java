/*
 * Lists backup records with their recovery state. Each row shows the record name, device id,
 * device name and creation time, plus a progress bar and state text. bindView picks one of three
 * states from the record (recovering, failed, recovered), setting the text colour and string and
 * the bar's selected state; a record in none of these states hides both. getView creates or reuses
 * the row through a holder built from its views, and gives only the first row an extra top margin.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.BackupRecord;
import com.pelvevik.autorun.util.DensityUtils;

import java.util.List;

public class RecoverRecordAdapter extends BaseAdapter {
	private static final String TAG = RecoverRecordAdapter.class
			.getSimpleName();

	static class RecordViewHolder {
		RelativeLayout rootLayout;
		TextView name;
		TextView deviceId;
		TextView deviceName;
		TextView createTime;
		ProgressBar progressBar;
		TextView stateText;
		
		/**
		 * Looks up every child view once, when the row is inflated, so later binds of a recycled
		 * row need no findViewById.
		 */
		public RecordViewHolder(View convertView){
			rootLayout = (RelativeLayout) convertView.findViewById(R.id.rl_lay);
			name = (TextView) convertView.findViewById(R.id.tv_name);
			deviceId = (TextView) convertView.findViewById(R.id.tv_device_id);
			deviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
			createTime = (TextView) convertView.findViewById(R.id.tv_create_time);
			progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar_backup_create);
			stateText = (TextView) convertView.findViewById(R.id.tv_backup_create_state);
		}
	}

	private Context context;
	private List<BackupRecord> recordList;

	/**
	 * Created on the first inflation and reused for every later one.
	 */
	private LayoutInflater inflater = null;

	public RecoverRecordAdapter(Context context, List<BackupRecord> itemList) {
		this.context = context;
		this.recordList = itemList;
	}

	/**
	 * The state checks run in the order recovering, failed, recovered, so if a record reports more
	 * than one, the earliest match wins.
	 */
	private void bindView(View contentView, RecordViewHolder holder, int inx) {
		try {
			final BackupRecord info = recordList.get(inx);
			if (info != null) {
				holder.name.setText(info.nfsName);
				holder.deviceId.setText(info.tid);
				holder.deviceName.setText(info.tname);
				holder.createTime.setText(info.ctime);
				
				// Both views are made visible first because a recycled row may have had them
				// hidden by the final branch.
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.stateText.setVisibility(View.VISIBLE);
				if (info.isRecovering()) {
					// The bar is selected only while recovering; the failed and recovered states
					// both clear it.
					holder.progressBar.setSelected(true);
					holder.stateText
							.setTextColor(context
									.getResources()
									.getColor(
											R.color.device_backup_creating_text_color));
					holder.stateText
							.setText(R.string.recover_state_doing);
				} else if (info.isRecoverFailed()) {
					holder.progressBar.setSelected(false);
					holder.stateText
							.setTextColor(context
									.getResources()
									.getColor(
											R.color.device_backup_create_fail_text_color));
					holder.stateText
							.setText(R.string.recover_state_fail);
				} else if(info.isRecovered()) {
					holder.progressBar.setSelected(false);
					holder.stateText
							.setTextColor(context
									.getResources()
									.getColor(
											R.color.device_backup_create_succ_text_color));
					holder.stateText
							.setText(R.string.recover_state_succ);
				} else {
					// A record in no known state hides the bar and state text, leaving only its
					// details.
					holder.progressBar.setVisibility(View.GONE);
					holder.stateText.setVisibility(View.GONE);;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		if (recordList == null)
			return 0;
		return recordList.size();
	}

	@Override
	public Object getItem(int inx) {
		return recordList.get(inx);
	}

	@Override
	public long getItemId(int inx) {
		return inx;
	}

	@Override
	public View getView(int inx, View convertView, ViewGroup root) {
		try {
			RecordViewHolder holder;
			if (convertView == null || convertView.getTag() == null) {
				if (inflater == null) {
					inflater = LayoutInflater.from(context);
				}
				convertView = inflater.inflate(
						R.layout.list_item_my_recover_record_info, root, false);
				holder = new RecordViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (RecordViewHolder) convertView.getTag();
			}

			// The cast expects the row root to carry LinearLayout parameters; any other type
			// throws ClassCastException, which the catch absorbs.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.rootLayout
					.getLayoutParams();
			int topMargin = 0;
			// Only position 0 gets a 10 dp margin, converted to pixels. Every other position sets
			// it back to 0, so a recycled row that was once first loses the margin.
			if (inx <= 0) {
				topMargin = DensityUtils.dip2px(context, 10);
			}
			lp.topMargin = topMargin;

			bindView(convertView, holder, inx);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

}
