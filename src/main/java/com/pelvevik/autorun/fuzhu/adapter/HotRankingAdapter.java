/*
 * Shows a ranked list of FuZhuApp entries, with the same row content as the common game list plus
 * a rank badge. getView recycles rows through a HotRankingViewHolder tag and sets the badge from
 * the row position. refreshProgress looks up the download task for an id in
 * ApiConfig.downloadManager and finds the matching item. It writes the chosen task back into that
 * item and redraws only that row's state and progress bar. Download display and clicks go through
 * FuZhuTypeAdapter helpers.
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

import com.download.manager.DownLoadTask;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.fuzhu.FuZhuDetailActivity;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class HotRankingAdapter extends BaseAdapter {

	private static final String TAG = HotRankingAdapter.class.getSimpleName();
	private Context context;
	private List<FuZhuApp> items;
	private LayoutInflater inflater = null;
	private DisplayImageOptions options;
	private ListView listView;
	public HotRankingAdapter(Context context,List<FuZhuApp> items,ListView listView){
		this.context = context;
		this.items = items;
		this.listView = listView;
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.app_ico_default_img) 
			.showImageForEmptyUri(R.drawable.app_ico_default_img)
			.showImageOnFail(R.drawable.app_ico_default_img)
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build(); 
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Positions 0 to 2 get medal drawables with empty text. Every other position gets a
	 * transparent background and a 1-based number, so position 3 shows "4". Both branches set text
	 * and background, because a recycled row may still carry a medal or a number from its earlier
	 * position.
	 */
	private void setRankingBadge(TextView rankingView,int position){
		if(null != rankingView){
			int resId=0;
			switch (position) {
			case 0:
				rankingView.setText("");
				resId = R.drawable.main_fuzhu_top_ranking1;
				rankingView.setBackgroundResource(resId);
				break;
			case 1:
				rankingView.setText("");
				resId = R.drawable.main_fuzhu_top_ranking2;
				rankingView.setBackgroundResource(resId);
				break;
			case 2:
				rankingView.setText("");
				resId = R.drawable.main_fuzhu_top_ranking3;
				rankingView.setBackgroundResource(resId);
				break;

			default:
				resId = R.color.transparent_color;
				rankingView.setText(String.valueOf(position+1));
				rankingView.setBackgroundResource(resId);
				break;
			}

		}
	}

	public void releaseContext() {
		context = null;
	}

	/**
	 * Unlike the common list, the task is first taken from the download manager's map. matchesTask
	 * can then use it to match items whose own downTask is still null.
	 */
	public void refreshProgress(long downloadId){
		try {

			//按下载id从下载管理器中取任务
			DownLoadTask downloadTask = ApiConfig.downloadManager.getDownLoadTaskByDownIdFromMap(downloadId);
			int pos =-1;

			// The loop is bounded by getCount, which returns 0 when items is null, so a missing
			// list skips the search.
			for (int i = 0; i < getCount(); i++) {
				FuZhuApp item = items.get(i);
				if(item!=null && item.matchesTask(downloadId, downloadTask)){
					pos = i;
					//优先使用条目自身的任务
					downloadTask = item.downTask != null ? item.downTask : downloadTask;
					// Storing the task on the item means a later getView for this row binds the
					// same task, so a full redraw keeps the progress.
					item.downTask = downloadTask;
					break;
				}
			}

			// Nothing is drawn if no item matched or if neither the item nor the manager had a
			// task.
			if(pos != -1 && downloadTask != null){
				Logger.e(TAG, "update pos="+pos);
				// Maps the adapter position to a child index: item 4 with row 2 at the top is
				// child 2. An off-screen row gives null and waits for getView.
				View view = listView.getChildAt(pos - listView.getFirstVisiblePosition());
				if(view != null){
					HotRankingViewHolder holder = (HotRankingViewHolder) view.getTag();
					if(holder!=null){
						Logger.e(TAG, "updateProgressView 更新");
						FuZhuTypeAdapter.setDownloadState(context, holder.downloadState, holder.progressBar,downloadTask);
					}
				}else{
					Logger.e(TAG, "view is null");
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
		}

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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// An empty list returns null without building a row.
			if(items.size()==0)
				return null;
			if(null == inflater){
				inflater = LayoutInflater.from(context);
			}
			HotRankingViewHolder holder = null;
			if (convertView == null || null==convertView.getTag()) {
				convertView = inflater.inflate(R.layout.listview_fuzhu_hot_ranking_item,parent, false);
				holder = new HotRankingViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (HotRankingViewHolder) convertView.getTag();
			}
			final FuZhuApp item = items.get(position);
			// The badge is set on every bind, because a recycled row may have been built for a
			// different rank.
			setRankingBadge(holder.rankingView,position);

			ImageLoaderUtil.displayImage(item.icon, holder.gameIco,options);
			FuZhuTypeAdapter.setFreeIcon(holder.isFreeIcon, item);
			holder.gameName.setText(item.name);
			holder.score.setText(String.format(context.getString(R.string.score_with_unit),item.score));
			holder.playNum.setText(String.format(context.getString(R.string.play_num),item.downNums));
			holder.game_intro.setText(item.des);

			FuZhuTypeAdapter.setDownloadState(context, holder.downloadState, holder.progressBar,item.downTask);

			// Listeners are replaced on each bind so a recycled row's clicks act on its current
			// item.
			holder.downloadLay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FuZhuTypeAdapter.onDownloadClick(context, item,v);
				}
			});
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FuZhuDetailActivity.startWithDetail(context, item);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holds the ranked row's child views, including the badge, so rebinding avoids findViewById.
	 */
	static class HotRankingViewHolder {
		//排名
		TextView rankingView;
		//图标
		ImageView gameIco;

		ImageView isFreeIcon;
		TextView gameName;
		TextView score;
		TextView playNum;
		TextView game_intro;
		View downloadLay;
		ProgressBar progressBar;
		TextView downloadState;
		View lineView;

		public HotRankingViewHolder(View convertView){
			rankingView=(TextView) convertView.findViewById(R.id.rankingView);
			gameIco=(ImageView) convertView.findViewById(R.id.gameIco);
			isFreeIcon=(ImageView) convertView.findViewById(R.id.isFreeIcon);
			gameName=(TextView) convertView.findViewById(R.id.gameName);
			score=(TextView) convertView.findViewById(R.id.score);
			playNum=(TextView) convertView.findViewById(R.id.playNum);
			game_intro=(TextView) convertView.findViewById(R.id.game_intro);
			downloadLay= convertView.findViewById(R.id.downloadLay);
			progressBar=(ProgressBar) convertView.findViewById(R.id.progressBar);
			downloadState=(TextView) convertView.findViewById(R.id.downloadState);
			lineView=convertView.findViewById(R.id.lineView);
		}
	}
}
