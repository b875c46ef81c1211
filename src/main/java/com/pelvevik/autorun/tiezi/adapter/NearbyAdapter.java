/*
 * Feeds a ListView with post rows, plus at most one ad row placed at a 1-based adPosition.
 * getCount, getPostAt and isAdPosition all read the shared adShown flag. refreshAdState derives
 * that flag from adInfo, adPosition and items, so list rows after the ad map back one slot into
 * items. getView returns the cached ad view for the ad slot; for other rows it binds a recycled
 * row through a NearbyViewHolder, formatting relative time and read counts. Tapping a post opens
 * its detail screen and starts reportShare, whose background request writes the returned scan
 * count back onto the post for the next bind.
 */
package com.pelvevik.autorun.tiezi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.TieZiDetailActivity;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.model.ItemInfo;
import com.pelvevik.autorun.tiezi.model.PostInfo2;
import com.pelvevik.autorun.tiezi.model.ThreadInfo;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NearbyAdapter extends BaseAdapter {
	private static final String TAG = NearbyAdapter.class.getSimpleName();

	private List<PostInfo2> items;
	private Context context;
	private boolean adShown = false;
	/**
	 * adInfo and adPosition stay null and 0 until setAd stores them; adPosition is 1-based, and 0
	 * means no ad slot.
	 */
	private ItemInfo adInfo = null;
	private View adView;
	private int adPosition = 0;

	private LayoutInflater inflater = null;
	private DisplayImageOptions imageOptions;
	private AdProvider labelProvider = null;

	public interface AdProvider{
		ThreadInfo getCurrentLabel();
	}

	public NearbyAdapter(Context context, List<PostInfo2> items, AdProvider labelProvider) {
		super();
		this.context = context;
		this.items = items;
		this.labelProvider = labelProvider;
		// adInfo is still null at this point, so adShown starts false and getCount equals the item
		// count.
		refreshAdState();

		// Images skip the memory cache, are cached on disk, decode as RGB_565 and are downsampled
		// by powers of two; app_image_default shows while loading, for an empty URI and on
		// failure.
		imageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.app_image_default)
		.showImageForEmptyUri(R.drawable.app_image_default)
		.showImageOnFail(R.drawable.app_image_default)
		.cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}
	
	private void refreshAdState() {
		Logger.e(TAG, "adInfo ="+adInfo+" ， adShowPos="+adPosition);
		
		// An ad needs ad data and a position from 1 to items.size()+1. The +1 lets the ad follow
		// the last post: with 5 posts and adPosition 6, the ad is row 5 of 6 rows.
		if (null != adInfo && adPosition > 0 && null != items
				&& adPosition <= items.size() + 1 ) {
			adShown = true;
		} else {
			adShown = false;
		}
	}
	
	private int getAdIndex() {
		// Turns the 1-based adPosition into a 0-based list row, so adPosition 3 gives row 2.
		return adPosition - 1;
	}
	
	private static String formatTime(long time){
		try{
			Date now = new Date(System.currentTimeMillis());
			Date d2 = new Date(time);
			long diff = now.getTime() - d2.getTime();// 毫秒
			// Splits the elapsed milliseconds into whole days, leftover hours and leftover
			// minutes. For example, 26 h 30 min gives days 1, hours 2 and minutes 30, which prints
			// as 1天前 because days are checked first.
			long days = diff / (1000 * 60 * 60 * 24);
			long hours = diff / (1000 * 60 * 60)- (days * 24);
			long minutes = diff / (1000 * 60)-(days * 24 * 60)- (hours * 60);
			long seconds = diff / (1000);
			if(days==0){
				if(hours==0){
					if(minutes==0){
						return "刚刚";
					}else{
						return minutes+"分钟前";
					}
				}else{
					return hours+"小时前";
				}
			}else{
				// More than seven whole days shows the calendar date; 1 to 7 days shows a day
				// count.
				if(days>7){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					return sdf.format(time);
				}else{
					return days+"天前";
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Reached only when the formatting above throws.
		return "";
	}
	
	private PostInfo2 getPostAt(int pos){
		if (getDataCount()>0) {
			// Rows at or after the ad slot sit one past their item: with adPosition 3, row 2 is
			// the ad and row 4 shows items.get(3). The ad row itself never reaches here, because
			// getView returns the ad view first.
			if (adShown && pos>=getAdIndex()) {
				return items.get(pos-1);
			}else{
				return items.get(pos);
			}
		}
		return null;
	}
	
	private int getDataCount(){
		return items == null ? 0 : items.size();
	}
	
	@Override
	public int getCount() {
		int dataCount = getDataCount();
		return adShown ? dataCount + 1 : dataCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	static class NearbyViewHolder {
		TextView readNumView;
		TextView adminView;
		TextView desView;
		TextView nickView;
		TextView timeView;
		TextView commentView;

		public NearbyViewHolder(View view) {
			readNumView = (TextView) view.findViewById(R.id.readNum);
			adminView = (TextView) view.findViewById(R.id.adminView);
			desView = (TextView) view.findViewById(R.id.nearby_des);
			nickView = (TextView) view.findViewById(R.id.nearby_nick);
			timeView = (TextView) view.findViewById(R.id.nearby_time);
			commentView = (TextView) view.findViewById(R.id.nearby_comment_num);
		}
	}

	public static String formatPostTime(Context context, String time){
		String timeStr = "";
		if (time!=null) {
			try{
				// time must be whole seconds as a decimal string; appending 000 makes
				// milliseconds, so 1500000000 becomes 1500000000000. Null or non-numeric input
				// yields an empty string.
				long timeStamp = Long.parseLong(time+"000");
				timeStr = formatTime(timeStamp);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return timeStr;
	}
	
	private void bindAdView(ViewGroup parent){
		try{
			// The ad view is inflated and bound once, then reused for every ad-slot call, so its
			// image and title keep the adInfo seen on first bind. The click handler, by contrast,
			// reads adInfo at click time.
			if (null==adView) {
				adView = LayoutInflater.from(context).inflate(R.layout.listview_leida_tiezi_ad_item, parent, false);
				ImageView imgView = (ImageView) adView.findViewById(R.id.imageView);
				TextView titleView = (TextView) adView.findViewById(R.id.textView);
				
				ImageLoader.getInstance().displayImage(adInfo.img,
						imgView, imageOptions);
				if (TextUtils.isEmpty(adInfo.name)) {
					titleView.setVisibility(View.GONE);
				}else {
					titleView.setText(adInfo.name);
					titleView.setVisibility(View.VISIBLE);
				}
				
				adView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Only TYPE_THREE ads with a non-empty url react, by opening that url with
						// an ACTION_VIEW intent.
						if (null!=adInfo && ItemInfo.ItemType.TYPE_THREE==adInfo.itemType && !TextUtils.isEmpty(adInfo.url)) {
							Intent downloadIntent = new Intent();
							downloadIntent.setAction(Intent.ACTION_VIEW);
							Uri download_uri = Uri.parse(adInfo.url);
							downloadIntent.setData(download_uri);
							context.startActivity(downloadIntent);
						}
					}
				});
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private boolean isAdPosition(int pos){
		return adShown && pos==getAdIndex();
	}
	
	private boolean isAdEnabled(){
		// Consulted by setAd; while it returns false, setAd leaves adInfo and adPosition
		// unchanged.
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			
			//广告位置
			if(isAdPosition(position)){
				bindAdView(parent);
				return adView;
			}
			
			NearbyViewHolder holder = null;
			// The ad view carries no tag, so when the list offers it back as convertView, this
			// null-tag check inflates a fresh post row instead of casting.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.listview_nearby_item, parent, false);
				holder = new NearbyViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (NearbyViewHolder) convertView.getTag();
			}

			final PostInfo2 post = getPostAt(position);
			
			if (post != null) {
				formatReadNum(post, holder.readNumView);
				// 管理员标签显示
				if (post.isUserFlag()) {
					holder.adminView.setVisibility(View.VISIBLE);
				} else {
					holder.adminView.setVisibility(View.GONE);
				}
				holder.desView.setText(post.title);
				String nick = post.getAuthorOrDefault(context);
				// Nicknames longer than 10 characters are cut to their first 10.
				if (nick.length() > 10)
					nick = nick.substring(0, 10);
				holder.nickView.setText(nick);
				setPostTime(post, holder.timeView);
				// 评论数显示
				if (TextUtils.isEmpty(post.plNum)) {
					holder.commentView.setText("0");
				} else {
					holder.commentView.setText(post.plNum);
				}

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TieZiDetailActivity.launch(context, post.mid);
						reportShare(context, post);
					}
				});
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * 上报阅读数
	 */
	public static void reportShare(final Context context, final PostInfo2 post) {
		// The request runs on a new thread so the tap handler returns at once; any failure is only
		// printed.
		new Thread(new Runnable() {
			public void run() {
				try {
					if ( NetUtil.isNetworkAvailable(context) ) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("_ts", String.valueOf(System.currentTimeMillis()));
						params.put("mid", post.mid);
						params.put("val", "1");
						params.put("type", "share");
						params.put("spid", ApiConfig.getChannelId(context));
						params.put("plat", ApiConfig.PLATFORM_TAG);
						// The query and the signature are built from the same params map. The
						// signature uses ConstValue2.signKey with # as separator and is appended
						// as _sign.
						String orderStr = NetUtil.buildQuery(params, null);
						String sign = NetUtil.signParams(params, ConstValue2.signKey, "#");
						final String realurl = ConstValue2.scanUrl + orderStr + "&_sign=" + sign;
						Logger.e(TAG,"read report url=" + realurl);
						final String data = NetUtil.decodeResponse(NetUtil.httpGet(realurl));
						Logger.e(TAG,"read report data="+data);

						if(data != null) {
							JSONObject json = new JSONObject(data);
							String code = JsonUtils.getString("code", json);
							// Only code 200 updates post.scanNum. The adapter is not notified
							// here, so the new count appears the next time that row is bound.
							if("200".equals(code)) {
								JSONObject ret = JsonUtils.getJSONObject("ret", json);
								// 对文章进行赋值
								post.scanNum = JsonUtils.getString("scan_num", ret);            // 浏览人数
							} else {
								String msg = JsonUtils.getString("msg", json);
								Logger.e(TAG, "msg =" + msg);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	// 定义阅读人数
	private void formatReadNum(final PostInfo2 post, final TextView readerNum) {
		if (readerNum != null) {
			try {
				String scanNum = null;
				if (post != null) {
					scanNum = post.scanNum;
					// Only all-digit counts are formatted; null, empty or other text falls through
					// to 0.
					if(!TextUtils.isEmpty(scanNum) && TextUtils.isDigitsOnly(scanNum)) {
						int iScanNum = 0;
						try {
							// A digit string too long for int fails to parse, which leaves
							// iScanNum at 0 so the raw string is shown unchanged.
							iScanNum = Integer.parseInt(scanNum);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Counts of 100000 and above show in units of ten thousand using integer
						// division, so 123456 becomes 12w; smaller counts show their digits as is.
						if(iScanNum >= 100000) { // 单位为万了
							int w = iScanNum / 10000;
							scanNum = w + "w";
						}

						readerNum.setText(scanNum);
						return;
					}
				}
				readerNum.setText("0");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 时间
	private void setPostTime(PostInfo2 post, TextView timeText) {
		if(post != null && timeText!= null) {
			try {
				// The label comes from modifyTime, in seconds, through formatPostTime.
				String preTime = formatPostTime(context, post.modifyTime);
				timeText.setText(preTime);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//广告数据已刷新
	public void setAd(ItemInfo adInfo, int adPostion){
		// Returns before storing anything whenever isAdEnabled is false, which keeps adShown
		// false.
		if (!isAdEnabled()) {
			Logger.e(TAG,"后台控制不需要显示帖子广告");
			return;
		}
		this.adInfo = adInfo;
		this.adPosition = adPostion;
		// Only recomputes adShown; the list sees a changed row count after notifyDataSetChanged,
		// which this method does not call.
		refreshAdState();
	}

	public void setItems(List<PostInfo2> items) {
		// Replaces the list without recomputing adShown or notifying observers.
		this.items = items;
	}
	
}
