/*
 * Binds a list of TaskInfo backup records to list rows and sends taps on each row's buttons to one
 * OnBackupActionListener. getView reuses a recycled row when it carries a ViewHolder tag, or else
 * inflates and tags a new one. bindView then fills the text fields and picks the visible status
 * label and buttons from the backup's state. Click handlers read the listener field when tapped,
 * so setOnBackupActionListener works whether it is called before or after rows are built. The list
 * given to the constructor is held by reference, not copied.
 */
package com.pelvevik.autorun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.model.TaskInfo;

import java.util.List;

public class BackupListAdapter extends BaseAdapter {
	private final static String TAG = BackupListAdapter.class.getSimpleName();
	
	private Context context;
	private List<TaskInfo> backups;
	private LayoutInflater inflater = null;
	private OnBackupActionListener listener = null;
	
	public BackupListAdapter(Context context, List<TaskInfo> backups) {
		this.context = context;
		this.backups = backups;
	}
	
	/**
	 * The progress bar and state label are made VISIBLE and the edit button GONE before the state
	 * branch, because a recycled row may still carry a created backup's hidden views; each branch
	 * then sets the rest. States are tested in order: creating, create failed, created, disabled,
	 * syncing, then anything else. For example, a created backup hides the progress bar and label
	 * and shows delete, use and edit.
	 */
	private void bindView(View convertView, final ViewHolder holder, int position) {
		try {
			// An out-of-range position makes get throw; the catch below only prints it, so the row
			// keeps whatever it showed before.
			final TaskInfo backup = backups.get(position);
			if (null != backup) {
				holder.nameView.setText(backup.nfsName);
				holder.deviceIdView.setText(backup.tid);
				holder.deviceNameView.setText(backup.tname);
				holder.createTimeView.setText(backup.ctime);
				holder.sizeView.setText(backup.msize);
				// The area label is "S" followed by the server id, so serverId 3 shows "S3".
				holder.areaView.setText(new StringBuffer().append("S").append(backup.serverId).toString());
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.createStateView.setVisibility(View.VISIBLE);
				holder.editView.setVisibility(View.GONE);
				// While creating, the spacer takes the place of the action buttons, so no action
				// can be taken on the row.
				if (backup.isCreating()) {
					holder.progressBar.setSelected(true);
					holder.createStateView.setTextColor(context.getResources().getColor(R.color.device_backup_creating_text_color));
					holder.createStateView.setText(R.string.creating);
					holder.emptySpaceView.setVisibility(View.VISIBLE);
					holder.deleteView.setVisibility(View.GONE);
					holder.recreateView.setVisibility(View.GONE);
					holder.useView.setVisibility(View.GONE);
				}
				else {
					// A failed creation offers only delete and recreate.
					if (backup.isCreateFailed()) {
						holder.progressBar.setSelected(false);
						holder.createStateView.setTextColor(context.getResources().getColor(R.color.device_backup_create_fail_text_color));
						holder.createStateView.setText(R.string.create_fail);
						holder.emptySpaceView.setVisibility(View.GONE);
						holder.deleteView.setVisibility(View.VISIBLE);
						holder.recreateView.setVisibility(View.VISIBLE);
						holder.useView.setVisibility(View.GONE);
					} else if (backup.isCreated()) {
						holder.progressBar.setVisibility(View.GONE);
						holder.createStateView.setVisibility(View.GONE);
						holder.emptySpaceView.setVisibility(View.GONE);
						holder.deleteView.setVisibility(View.VISIBLE);
						holder.recreateView.setVisibility(View.GONE);
						holder.useView.setVisibility(View.VISIBLE);
						holder.editView.setVisibility(View.VISIBLE);
					} else if (backup.isDisabled()) {
						holder.progressBar.setSelected(false);
						holder.createStateView.setTextColor(context.getResources().getColor(R.color.device_backup_creating_text_color));
						holder.createStateView.setText(R.string.backup_disable);
						holder.emptySpaceView.setVisibility(View.GONE);
						holder.deleteView.setVisibility(View.VISIBLE);
						holder.recreateView.setVisibility(View.GONE);
						holder.useView.setVisibility(View.VISIBLE);
						holder.editView.setVisibility(View.VISIBLE);
					} else if (backup.isSyncing()) {
						holder.progressBar.setSelected(true);
						holder.createStateView.setTextColor(context.getResources().getColor(R.color.device_backup_creating_text_color));
						holder.createStateView.setText(R.string.backup_sync);
						holder.emptySpaceView.setVisibility(View.VISIBLE);
						holder.deleteView.setVisibility(View.GONE);
						holder.recreateView.setVisibility(View.GONE);
						holder.useView.setVisibility(View.GONE);
					} else {
						holder.progressBar.setVisibility(View.GONE);
						holder.createStateView.setVisibility(View.GONE);
						holder.emptySpaceView.setVisibility(View.GONE);
						holder.deleteView.setVisibility(View.VISIBLE);
						holder.recreateView.setVisibility(View.GONE);
						holder.useView.setVisibility(View.GONE);
					}
				}
				// Handlers are set again on every bind so each captures the backup now shown in
				// this row, not the one from the row's earlier position.
				holder.deleteView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (null != listener) {
							listener.onDelete(v, backup);
						}
					}
				});
				holder.useView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (null != listener) {
							listener.onUse(v, backup);
						}
					}
				});
				holder.editView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (null != listener) {
							listener.onEdit(v, backup);
						}
					}
				});
				holder.recreateView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (null != listener) {
							listener.onRecreate(v, backup);
						}
					}
				});
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Replaces any earlier listener; passing null turns off all four row actions.
	 */
	public void setOnBackupActionListener(OnBackupActionListener l) {
		listener = l;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		if (backups == null) {
			return 0;
		}
		return backups.size();
	}

	@Override
	public Object getItem(int position) {
		return backups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			ViewHolder holder;
			// A recycled row is reused only if it carries a holder tag; otherwise a fresh row is
			// inflated and tagged.
			if (null != convertView && null != convertView.getTag()) {
				holder = (ViewHolder) convertView.getTag();
			}
			else {
				// The inflater is created on first use and kept for later rows.
				if (null == inflater) {
					inflater = LayoutInflater.from(context);
				}
				convertView = inflater.inflate(R.layout.list_item_my_backup_info, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			bindView(convertView, holder, position);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Looks up each row's subviews once when the row is inflated, so rebinding a recycled row does
	 * not search the view tree again.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView editView;
		TextView deviceIdView;
		TextView deviceNameView;
		TextView createTimeView;
		TextView sizeView;
		TextView areaView;
		ProgressBar progressBar;
		TextView createStateView;
		View deleteView;
		View useView;
		View recreateView;
		View emptySpaceView;
		
		public ViewHolder(View root) {
			nameView = (TextView) root.findViewById(R.id.tv_name);
			editView = (TextView) root.findViewById(R.id.tv_edit);
			deviceIdView = (TextView) root.findViewById(R.id.tv_device_id);
			deviceNameView = (TextView) root.findViewById(R.id.tv_device_name);
			createTimeView = (TextView) root.findViewById(R.id.tv_create_time);
			sizeView = (TextView) root.findViewById(R.id.tv_size);
			areaView = (TextView) root.findViewById(R.id.tv_area);
			progressBar = (ProgressBar) root.findViewById(R.id.progress_bar_backup_create);
			createStateView = (TextView) root.findViewById(R.id.tv_backup_create_state);
			deleteView = root.findViewById(R.id.tv_delete);
			useView = root.findViewById(R.id.tv_use);
			recreateView = root.findViewById(R.id.tv_recreate);
			emptySpaceView = root.findViewById(R.id.emptySpace);
		}
	}
	
	/**
	 * Each callback receives the tapped view as an anchor and the backup bound to that row.
	 */
	public interface OnBackupActionListener {
		
		public void onUse(View anchor, TaskInfo backup);
		
		public void onRecreate(View anchor, TaskInfo backup);
		
		public void onEdit(View anchor, TaskInfo backup);
		
		public void onDelete(View anchor, TaskInfo backup);
	}
}
