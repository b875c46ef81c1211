/*
 * Binds a flat list of uploaded apps to rows showing icon, free badge, name, score, play count and
 * intro, where the row's button opens the edit screen for that app. It shares the free-badge
 * helper and the same image options with FuZhuTypeAdapter, and it holds no download state. Rows
 * are recycled through a holder stored in each view's tag.
 */
package com.pelvevik.autorun.fuzhu.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.fuzhu.EditFuZhuInfoActivity;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class FuZhuUploadAdapter extends BaseAdapter{
	
	private static final String TAG = FuZhuUploadAdapter.class.getSimpleName();
	private Context context;
	private LayoutInflater inflater = null;
	/**
	 * Same image settings as the grouped adapter: default icon for loading, empty and failed
	 * images, disk-only caching, RGB_565 bitmaps.
	 */
	private DisplayImageOptions displayOptions;
	/**
	 * Stored by reference; getCount reads its size again on every call, so a null list counts as
	 * zero rows.
	 */
	private List<FuZhuApp> items;
	private ListView listView;
	
	public FuZhuUploadAdapter(Context context,List<FuZhuApp> items, ListView listView) {
		this.context = context;
		this.items = items;
		this.listView = listView;

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.showStubImage(R.drawable.app_ico_default_img)
				.showImageForEmptyUri(R.drawable.app_ico_default_img)
				.showImageOnFail(R.drawable.app_ico_default_img)
				.cacheInMemory(false).cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565);
		displayOptions = builder.build();

		inflater = LayoutInflater.from(context);
	}

	public void release() {
		context = null;
	}

	@Override
	public int getCount() {
		// Unlike the grouped adapter, positions here map straight onto list indices, so no count
		// is cached.
		return items == null ? 0 : items.size();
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
	public View getView(int pos, View convertView, ViewGroup parent) {
		try {
			// The holder comes from the view's tag when the view is reused; otherwise the
			// upload-row layout is inflated and gets a new holder.
			if (items.size() == 0) {
				return null;
			}
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			UploadItemHolder holder = null;
			if (convertView != null && convertView.getTag() != null) {
				holder = (UploadItemHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(
						R.layout.listview_fuzhu_my_upload_item, parent, false);
				holder = new UploadItemHolder(convertView);
				convertView.setTag(holder);
			}
			
			final FuZhuApp app = items.get(pos);
			ImageLoaderUtil.displayImage(app.icon, holder.gameIcon, displayOptions);
			FuZhuTypeAdapter.setFreeIcon(holder.isFreeIcon, app);
			holder.gameName.setText(app.name);
			holder.score.setText(String.format(context.getString(R.string.score_with_unit), app.score));
			holder.playNum.setText(String.format(context.getString(R.string.play_num), app.downNums));
			holder.gameIntro.setText(app.des);

			// The button here opens the edit screen for the captured app instead of downloading
			// it.
			holder.downloadLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						EditFuZhuInfoActivity.launch(context, app);
					}
				});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Looks up each child view once per inflated row so that later binds skip findViewById.
	 */
	static class UploadItemHolder {
		ImageView gameIcon;//图标
		ImageView isFreeIcon; //是否免费图标
		TextView gameName; //游戏名
		TextView score; //得分
		TextView playNum;//人玩
		TextView gameIntro; //简介
		
		View downloadLayout;//下载按钮Layout
		ProgressBar progressBar; //进度条
		TextView downloadState;//下载状态 下载，打开，安装
		
		View lineView;

		public UploadItemHolder(View convertView) {
			gameIcon = (ImageView) convertView.findViewById(R.id.gameIco);
			isFreeIcon = (ImageView) convertView.findViewById(R.id.isFreeIcon);
			gameName = (TextView) convertView.findViewById(R.id.gameName);
			score = (TextView) convertView.findViewById(R.id.score);
			playNum = (TextView) convertView.findViewById(R.id.playNum);
			gameIntro = (TextView) convertView.findViewById(R.id.game_intro);
			downloadLayout = convertView.findViewById(R.id.downloadLay);
			progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
			downloadState = (TextView) convertView.findViewById(R.id.downloadState);
			lineView = convertView.findViewById(R.id.lineView);
		}
	}
	
}
