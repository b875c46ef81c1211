/*
 * Binds a list of video posts; each row shows a title, up to three coloured tags from attachments,
 * a source line, a description, the file size and the first cover image. getView fills a
 * VideoViewHolder kept as the row's tag. It hands tags to bindTags, which picks how many tag views
 * to show, while setTagView parses each tag's optional colour after SEPARATOR. Tapping a row opens
 * the detail screen for that post's mid.
 */
package com.pelvevik.autorun.tiezi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tiezi.TieZiDetailActivity;
import com.pelvevik.autorun.tiezi.model.PostInfo2;
import com.pelvevik.autorun.util.NetUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class VideoListAdapter extends BaseAdapter {

	private Context context;
	private List<PostInfo2> data;

	/**
	 * Splits a tag into text and colour, as in HD|#FF0000. Because | means alternation in a
	 * String.split regex, callers escape it with a backslash; unescaped, it would split between
	 * every character.
	 */
	public static final String SEPARATOR = "|";


	public VideoListAdapter(Context context, List<PostInfo2> data) {
		super();
		this.context = context;
		this.data = data;
		// Reading data.size() here means data must be non-null; getCount depends on it too.
		System.out.println("初始化VideoListFileAdapter： " + data.size());

		// Images skip the memory cache, are cached on disk and decode as RGB_565;
		// app_ico_default_img shows while loading, for an empty URI and on failure.
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.app_ico_default_img)
				.showImageForEmptyUri(R.drawable.app_ico_default_img)
				.showImageOnFail(R.drawable.app_ico_default_img).cacheInMemory(false)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private DisplayImageOptions imageOptions;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			System.out.println("VideoListFileAdapter  getView: " + position);
			// With an empty list getCount is 0, so the list does not normally ask for a row.
			if(data.size()==0)
				return null;

			VideoViewHolder holder = null;

			// New rows look up their views once and keep them in the holder tag; recycled rows
			// reuse that holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.videolistitem, parent, false);
				holder = new VideoViewHolder();

				holder.title = (TextView) convertView.findViewById(R.id.title);

				holder.tagLayout = (RelativeLayout) convertView.findViewById(R.id.lay_tag);
				holder.tag1 = (TextView) convertView.findViewById(R.id.videoresult_tag1);
				holder.tag2 = (TextView) convertView.findViewById(R.id.videoresult_tag2);
				holder.tag3 = (TextView) convertView.findViewById(R.id.videoresult_tag3);
				holder.sourceView = (TextView) convertView.findViewById(R.id.videoresult_tagfromnet);

				holder.coverImage = (ImageView) convertView.findViewById(R.id.image);
				holder.desView = (TextView) convertView.findViewById(R.id.desView);
				holder.sizeView = (TextView) convertView.findViewById(R.id.sizeView);

				convertView.setTag(holder);
			} else {
				holder = (VideoViewHolder) convertView.getTag();
			}

			if (holder != null) {
				holder.title.setText(data.get(position).title);
				bindTags(holder,position);
				setSourceText(holder,position);
				holder.desView.setText(data.get(position).description);
				// A numeric fileSize is taken as a byte count and shown in a readable unit via
				// Formatter.formatFileSize; any other text is shown verbatim after the size label.
				if(!NetUtil.isNumeric(data.get(position).fileSize)){
					holder.sizeView.setText(context.getString(R.string.size)+data.get(position).fileSize);
				}else{
					holder.sizeView.setText(context.getString(R.string.size)+Formatter.formatFileSize(context, Long.parseLong(data.get(position).fileSize)));
				}

				// Only the first image URL is used as the cover; with no URLs the cover is hidden.
				if (data.get(position).imageUrls != null && data.get(position).imageUrls.size() > 0) {
					holder.coverImage.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(data.get(position).imageUrls.get(0), holder.coverImage, imageOptions);
				} else {
					holder.coverImage.setVisibility(View.GONE);
				}

			} else {
				System.out.println("listview adapter getview = holder is null");
			}

			// The listener is reattached on every bind with this position, so a recycled row opens
			// the post it currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					TieZiDetailActivity.launch(context, data.get(position).mid);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Caches one row's child views so rebinding a recycled row skips findViewById.
	 */
	static class VideoViewHolder {
		TextView title;

		RelativeLayout tagLayout;
		TextView tag1;
		TextView tag2;
		TextView tag3;
		TextView sourceView;

		ImageView coverImage;

		TextView desView;

		TextView sizeView;
	}

	// 标签
	private void bindTags(VideoViewHolder holder,int position) {
		try {
			// A 网络 entry is never drawn as a tag: when it comes first, display shifts to the
			// following entries, and a lone 網络 entry hides the tag area. At most three tags show,
			// so [网络, A, B, C] shows A and B, while [A, B, C, D] shows A, B and C.
			if (data.get(position).attachments.size() != 0) {
				if (data.get(position).attachments.size() == 1) {
					if (!data.get(position).attachments.get(0).equals("网络")) {
						holder.tagLayout.setVisibility(View.VISIBLE);
						holder.tag1.setVisibility(View.VISIBLE);
						holder.tag2.setVisibility(View.GONE);
						holder.tag3.setVisibility(View.GONE);
						setTagView(context, holder.tag1,
								data.get(position).attachments.get(0));
					} else {
						holder.tagLayout.setVisibility(View.GONE);
						holder.tag1.setVisibility(View.GONE);
						holder.tag2.setVisibility(View.GONE);
						holder.tag3.setVisibility(View.GONE);
					}
				} else if (data.get(position).attachments.size() == 2) {
					if (data.get(position).attachments.get(0)
							.equals("网络")) {
						holder.tagLayout.setVisibility(View.VISIBLE);
						holder.tag1.setVisibility(View.VISIBLE);
						holder.tag2.setVisibility(View.GONE);
						holder.tag3.setVisibility(View.GONE);
						setTagView(context, holder.tag1,
								data.get(position).attachments.get(1));
					} else {
						holder.tagLayout.setVisibility(View.VISIBLE);
						holder.tag1.setVisibility(View.VISIBLE);
						holder.tag2.setVisibility(View.VISIBLE);
						holder.tag3.setVisibility(View.GONE);
						setTagView(context, holder.tag1,
								data.get(position).attachments.get(0));
						setTagView(context, holder.tag2,
								data.get(position).attachments.get(1));
					}

				} else if (data.get(position).attachments.size() >= 3) {
					if (data.get(position).attachments.get(0)
							.equals("网络")) {
						holder.tagLayout.setVisibility(View.VISIBLE);
						holder.tag1.setVisibility(View.VISIBLE);
						holder.tag2.setVisibility(View.VISIBLE);
						holder.tag3.setVisibility(View.GONE);
						setTagView(context, holder.tag1,
								data.get(position).attachments.get(1));
						setTagView(context, holder.tag2,
								data.get(position).attachments.get(2));
					} else {
						holder.tagLayout.setVisibility(View.VISIBLE);
						holder.tag1.setVisibility(View.VISIBLE);
						holder.tag2.setVisibility(View.VISIBLE);
						holder.tag3.setVisibility(View.VISIBLE);
						setTagView(context, holder.tag1,
								data.get(position).attachments.get(0));
						setTagView(context, holder.tag2,
								data.get(position).attachments.get(1));
						setTagView(context, holder.tag3,
								data.get(position).attachments.get(2));
					}
				} else {
					return;
				}
			} else {
				// An empty list hides the area and every tag, so a recycled row does not keep the
				// previous post's tags.
				holder.tagLayout.setVisibility(View.GONE);
				holder.tag1.setVisibility(View.GONE);
				holder.tag2.setVisibility(View.GONE);
				holder.tag3.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setSourceText(VideoViewHolder holder,int position) {
		try {
			// 来 源 显示与否
			if (!TextUtils.isEmpty(data.get(position).vFrom)) {
				holder.sourceView.setVisibility(View.VISIBLE);
				holder.sourceView.setText(context.getString(R.string.video_from)
						+ data.get(position).vFrom);

			} else {
				holder.sourceView.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void setTagView(Context context, TextView tag, String text) {
		try {
			// 有文字的标签，正常显示
			if (!TextUtils.isEmpty(text)) {
				tag.setVisibility(View.VISIBLE);
				// Text without a separator gets the default tag colour for both the text and a 1
				// px border.
				if (!text.contains("|")) {
					tag.setText(text);
					tag.setTextColor(context.getResources().getColor(
							R.color.game_tag_default_color));
					// mutate gives this view its own drawable state, so changing the stroke does
					// not recolour other rows sharing the same background resource. A background
					// that is not a GradientDrawable throws here and the tag is hidden.
					GradientDrawable myGrad = (GradientDrawable) tag
							.getBackground().mutate();
					myGrad.setStroke(1, context.getResources().getColor(
							R.color.game_tag_default_color));
				} else {
					// The tag must split into exactly two parts: HD|#FF0000 shows HD with red text
					// and border, while any other part count hides the tag.
					String[] temps = text.split("\\" + SEPARATOR);
					if (temps != null && 2 == temps.length) {
						tag.setText(temps[0]);
						// Color.parseColor throws on an unrecognised colour, which lands in the
						// catch and hides the tag.
						int colorCode = Color.parseColor(temps[1]);
						tag.setTextColor(colorCode);
						GradientDrawable myGrad = (GradientDrawable) tag
								.getBackground().mutate();
						myGrad.setStroke(1, colorCode);
					} else {
						tag.setText("");
						tag.setVisibility(View.GONE);
					}
				}
			} else {
				tag.setText("");
				tag.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			// Any failure blanks and hides the tag rather than leaving a half-styled view.
			tag.setText("");
			tag.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

	/**
	 * Applies the same text|colour parsing as setTagView, but prefixes 来源： and sets only the text
	 * colour, not a border. A null text throws inside the try and hides the tag.
	 */
	private void setSourceTag(Context context, TextView tag, String text) {
		try {
			tag.setVisibility(View.VISIBLE);

			if (!text.contains("|")) {
				tag.setText("来源：" + text);
				tag.setTextColor(context.getResources().getColor(
						R.color.game_tag_default_color));
			} else {
				String[] temps = text.split("\\" + SEPARATOR);
				if (temps != null && 2 == temps.length) {
					tag.setText("来源：" + temps[0]);
					int colorCode = Color.parseColor(temps[1]);
					tag.setTextColor(colorCode);
				} else {
					tag.setText("");
					tag.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			tag.setText("");
			tag.setVisibility(View.GONE);
			e.printStackTrace();
		}
	}

}
