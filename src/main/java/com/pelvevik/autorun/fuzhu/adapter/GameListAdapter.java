/*
 * Binds FuZhuApp entries into ListView rows that show icon, name, score, play count, description
 * and a download area. getView inflates or recycles a row, keeps its child views in a
 * GameListViewHolder stored as the row's tag, and fills them from the item at that position. When
 * a download changes, refreshProgress finds the item tied to that download id and redraws only
 * that row's state and progress bar through the holder, instead of refreshing the whole list. Both
 * paths pass download display and clicks to static helpers in FuZhuTypeAdapter.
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
import com.pelvevik.autorun.fuzhu.FuZhuDetailActivity;
import com.pelvevik.autorun.fuzhu.model.FuZhuApp;
import com.pelvevik.autorun.util.ImageLoaderUtil;
import com.pelvevik.autorun.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class GameListAdapter extends BaseAdapter {

	private static final String TAG = GameListAdapter.class.getSimpleName();
	private Context context;
	private List<FuZhuApp> items;
	private LayoutInflater inflater = null;
	private DisplayImageOptions options;
	private ListView listView;
	public GameListAdapter(Context context,List<FuZhuApp> items,ListView listView){
		this.context = context;
		this.items = items;
		this.listView = listView;
		// Icons show the default image while loading, for an empty URI and on failure. They are
		// cached on disk but not in memory, and decoded as RGB_565, which uses two bytes per
		// pixel.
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
	 * Only the context field is cleared; the inflater and options built from it stay in place.
	 */
	public void releaseContext() {
		context = null;
	}

	public void refreshProgress(long downloadId){
		try {
			Logger.e(TAG, "adapter updateview");
			int pos =-1;
			DownLoadTask downloadTask = null;
			for (int i = 0; i < items.size(); i++) {
				FuZhuApp item = items.get(i);
				// The first item that matchesTask accepts is used, with no outside task passed in,
				// so the row is drawn from that item's own downTask.
				if(item!=null && item.matchesTask(downloadId, null)){
					pos = i;
					downloadTask = item.downTask;
					break;
				}
			}
			if(pos != -1 && downloadTask != null){
				// Child views exist only for visible rows, so the adapter position is shifted by
				// the first visible position: item 7 with row 5 at the top is child 2. A row that
				// is off screen gives null and is skipped; its state is drawn when getView next
				// binds it.
				View view = listView.getChildAt(pos - listView.getFirstVisiblePosition());
				if(view != null){
					GameListViewHolder holder = (GameListViewHolder) view.getTag();
					if(holder!=null){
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
			// With an empty list no row is built and null is returned.
			if(items.size()==0)
				return null;
			if(null == inflater){
				inflater = LayoutInflater.from(context);
			}
			GameListViewHolder holder = null;
			// A recycled row is reused only if it carries a holder; otherwise a new row is
			// inflated and its holder stored as the tag.
			if (convertView == null || null == convertView.getTag()) {
				convertView = inflater.inflate(R.layout.listview_fuzhu_common_item,parent, false);
				holder = new GameListViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (GameListViewHolder) convertView.getTag();
			}
			final FuZhuApp item = items.get(position);
			ImageLoaderUtil.displayImage(item.icon, holder.gameIco,options);
			FuZhuTypeAdapter.setFreeIcon(holder.isFreeIcon, item);
			holder.gameName.setText(item.name);
			holder.score.setText(String.format(context.getString(R.string.score_with_unit),item.score));
			holder.playNum.setText(String.format(context.getString(R.string.play_num),item.downNums));
			holder.game_intro.setText(item.des);

			FuZhuTypeAdapter.setDownloadState(context, holder.downloadState, holder.progressBar,item.downTask);

			// Listeners are set on every bind, not only on inflation, so clicks on a recycled row
			// act on the item it shows now.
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

		// If binding throws, the exception is printed and the row is returned as far as it was
		// filled.
		return convertView;
	}

	/**
	 * Holds the row's child views so that rebinding skips repeated findViewById lookups.
	 */
	static class GameListViewHolder {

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

		public GameListViewHolder(View convertView){
			gameIco=(ImageView) convertView.findViewById(R.id.gameIco);
			isFreeIcon=(ImageView) convertView.findViewById(R.id.isFreeIcon);
			gameName=(TextView) convertView.findViewById(R.id.gameName);
			score=(TextView) convertView.findViewById(R.id.score);
			playNum=(TextView) convertView.findViewById(R.id.playNum);
			game_intro=(TextView) convertView.findViewById(R.id.game_intro);
			downloadLay = convertView.findViewById(R.id.downloadLay);
			progressBar=(ProgressBar) convertView.findViewById(R.id.progressBar);
			downloadState=(TextView) convertView.findViewById(R.id.downloadState);
			lineView=convertView.findViewById(R.id.lineView);
		}
	}
}
