/*
 * Scans the top level of external storage for script files and shows them as a single-selection
 * list. Each onResume starts loadScriptFiles, which reads the directory on a worker thread and
 * posts the found items to a main-thread Handler. The handler refills the list the adapter already
 * holds and re-points selectedFile at the matching new item. A click marks one item and reports it
 * to the host activity, which must implement ListItem.OnItemSelectListener, and clearSelection
 * lets the host drop that mark.
 */
package com.pelvevik.autorun.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.adapter.FileSelectAdapter;
import com.pelvevik.autorun.model.ListItem;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.CommonLoadAnimView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the script files (.mqb, .lua, .t) in the external storage root for selection.
 */
public class ScriptFileFragment extends Fragment {

	private static final String TAG = ScriptFileFragment.class.getSimpleName();
	/**
	 * Handler codes: a finished list in obj, or a failed scan.
	 */
	private static final int MSG_SUCCESS = 202;
	private static final int MSG_ERROR = 201;

	private View mRootView;
	private Activity mActivity;
	private CommonLoadAnimView loadView;
	private ListView listView;
	private Handler handler;
	private List<ListItem> files;
	private FileSelectAdapter adapter;
	private ListItem selectedFile = null;
	private ListItem.OnItemSelectListener listener = null;

	private void hideLoading() {
		if (loadView != null) {
			loadView.stopLoading();
		}
	}

	/**
	 * The suffix match is case-sensitive, so "a.lua" matches but "a.LUA" does not.
	 */
	private boolean isScriptFile(String fileName) {
		return fileName != null && (fileName.endsWith(".mqb") || fileName.endsWith(".lua") || fileName.endsWith(".t"));
	}

	private void loadScriptFiles() {
		Logger.e(TAG, "start getScriptFile");
		showLoading();
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					List<ListItem> results = new ArrayList<ListItem>();
					File root = getStorageDir();
					Logger.e(TAG, "searchFile" + " path=" + getStoragePath());
					// listFiles returns null when the directory cannot be read, which yields an
					// empty list rather than an error.
					File[] array = root.listFiles();
					if (array != null && array.length > 0) {
						for (File file : array) {
							String path = file.getAbsolutePath();
							Logger.e(TAG, "filePath=" + file.getPath());
							Logger.e(TAG, "fileName=" + file.getName());
							// Subdirectories are not entered; only files directly in the root are
							// listed.
							if (file.isFile() && isScriptFile(file.getName())){
								ListItem item = new ListItem();
								item.isFile = true;
								item.name = file.getName();
								Logger.e(TAG, "文件名：" + item.name);
								item.key = path;
								// fileSize holds the file length in bytes here.
								item.fileSize = file.length();
								// The selection is carried across rescans. The handler points
								// selectedFile at the new instance so that later unmarking touches
								// an item in the list.
								if (item.isSameItem(selectedFile)) {
									item.selected = true;
								} else {
									item.selected = false;
								}
								results.add(item);
							}
						}
					}
					// Sent even when nothing matched; the handler then shows the empty text.
					Message msg = new Message();
					msg.what = MSG_SUCCESS;
					msg.obj = results;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(MSG_ERROR);
				}
			}
		}).start();
	}

	private File getStorageDir() {
		return Environment.getExternalStorageDirectory();
	}

	private String getStoragePath() {
		return getStorageDir().toString();
	}

	private void initHandler() {
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					if (NetUtil.isActivityFinished(mActivity)) {
						return;
					}
					switch (msg.what) {
					case MSG_SUCCESS:
						hideLoading();
						// Cleared and refilled in place because the adapter was built over this
						// same list object.
						if (files != null) {
							files.clear();
						}
						if (msg.obj != null) {
							List<ListItem> tmp = (List<ListItem>) msg.obj;
							if (tmp != null && tmp.size() > 0) {
								files.addAll(tmp);
								for (ListItem item : files) {
									if (item.isSameItem(selectedFile)) {
										item.selected = true;
										selectedFile = item;
									} else {
										item.selected = false;
									}
								}
							}
						}
						adapter.notifyDataSetChanged();
						// The empty tip is formatted with the storage path, so the user sees where
						// files are looked for.
						if (files.size() <= 0) {
							String tipText = getString(R.string.no_upload_file_tips);
							loadView.showEmptyText(String.format(tipText, getStoragePath()));
						}
						break;
					case MSG_ERROR:
						loadView.showFailView();
						break;
					default:
						break;
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	private void initViews() {
		try{
			listView = (ListView) mRootView.findViewById(R.id.listView);
			loadView = (CommonLoadAnimView) mRootView
					.findViewById(R.id.common_loadview);
			loadView.setRetryListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadScriptFiles();
				}
			});
			loadView.setVisibility(View.INVISIBLE);
			files = new ArrayList<ListItem>();
			adapter = new FileSelectAdapter(mActivity.getApplicationContext(), files);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Only one item is marked at a time: the previous one is unmarked before the
					// clicked one is marked.
					if (selectedFile != null) {
						selectedFile.selected = false;
					}
					selectedFile = files.get(position);
					selectedFile.selected = true;
					adapter.notifyDataSetInvalidated();
					if (listener != null) {
						listener.onItemSelected(selectedFile);
					}
				}
			});
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void showError() {
		if (loadView != null) {
			loadView.showFailView();
		}
	}

	private void showLoading() {
		if (loadView != null) {
			loadView.showLoading();
		}
	}
	
	public void clearSelection(ListItem item) {
		// Keeps the mark when the host passes the currently selected item; any other item,
		// including null, clears it.
		if (item == selectedFile) {
			return;
		}
		if ((selectedFile != null && selectedFile.selected)) {
			Logger.e(TAG, "选中的文件不一样，需要更新");
			selectedFile.selected = false;
			adapter.notifyDataSetChanged();
		}
		selectedFile = null;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// Throws ClassCastException if the host activity does not implement OnItemSelectListener.
		listener = (ListItem.OnItemSelectListener) activity;
		// The handler must exist before onResume starts the first scan.
		initHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_app_installed_layout,
				container, false);
		initViews();
		return mRootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.e(TAG, "onResume");
		// Rescans on every resume, so files added while the fragment was away appear.
		loadScriptFiles();
	}
}
