/*
 * Binds PostInfo2 posts to list rows and can insert one ad row at a 1-based adPosition.
 * refreshAdState sets hasAd, and getCount, isAdPosition and getPost all use hasAd with getAdIndex
 * to map list positions onto post indexes. Rows at or after the ad slot shift down by one. The ad
 * row is one view, built once and cached in adView, while post rows reuse a NearbyHolder stored in
 * the view tag. Ad details change only through setAd, which stores them only when isAdEnabled
 * allows it and then rechecks them against the current posts.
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
import com.pelvevik.autorun.tiezi.TieZiDetailActivity;
import com.pelvevik.autorun.tiezi.model.ItemInfo;
import com.pelvevik.autorun.tiezi.model.PostInfo2;
import com.pelvevik.autorun.tiezi.model.ThreadInfo;
import com.pelvevik.autorun.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class NearbyPostAdapter extends BaseAdapter {
    private static final String TAG = NearbyPostAdapter.class.getSimpleName();

    private Context context;
    private List<PostInfo2> posts;
    private DisplayImageOptions displayOptions;

    /**
     * Derived state, written only by refreshAdState; it must be recomputed whenever adInfo,
     * adPosition or posts changes.
     */
    private boolean hasAd = false;
    private ItemInfo adInfo = null;
    /**
     * 1-based slot for the ad row; getAdIndex turns it into a 0-based list position.
     */
    private int adPosition = 0;
    /**
     * The single ad row is returned for the ad position every time, whatever convertView is
     * passed.
     */
    private View adView;

    private LayoutInflater inflater = null;

    private PostSource source = null;

    public NearbyPostAdapter(Context context,
                             List<PostInfo2> posts, PostSource source) {
        this.context = context;
        this.posts = posts;
        this.source = source;

        // adInfo is still null here, so hasAd always starts false.
        refreshAdState();

        // Loading, empty-URL and failed images all show the default drawable. Images are cached on
        // disk only, decoded as RGB_565 and downsampled by powers of two.
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.app_image_default) // 在ImageView加载过程中显示图片
                .showImageForEmptyUri(R.drawable.app_image_default)// image连接地址为空时
                .showImageOnFail(R.drawable.app_image_default) // image加载失败
                .cacheInMemory(false)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
    }

    private void refreshAdState() {
        Logger.e(TAG, "adInfo =" + this.adInfo + " ， adShowPos=" + this.adPosition);

        hasAd = false;
        if (this.adInfo != null) {
            // Example: with 5 posts, adPosition 1 to 6 is accepted, and 6 places the ad after the
            // last post. Either 0 or 7 hides it, and so does a null post list.
            if (this.adPosition > 0 && posts != null && this.adPosition <= posts.size()+1) {
                hasAd = true;
            }

        }
    }

    private int getAdIndex() {
        // Example: adPosition 3 gives list index 2.
        return adPosition-1;
    }

    private PostInfo2 getPost(int position) {
        if (this.getPostCount() > 0) {
            // Example: with adPosition 3 and 5 posts, rows 0 and 1 show posts 0 and 1, row 2 is
            // the ad, and rows 3 to 5 show posts 2 to 4. getView returns before this for the ad
            // row.
            if (hasAd && position >= getAdIndex()) {
                position--;
            }
            return posts.get(position);
        }

        return null;
    }

    private int getPostCount() {
        if (this.posts == null) {
            return 0;
        }

        return this.posts.size();
    }

    private void bindAdView(ViewGroup parent) {
        try {
            // The ad row is built only on the first call, so a later change to adInfo does not
            // rebind an existing adView.
            if (adView == null) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.listview_leida_tiezi_ad_item, parent, false);
                adView = itemView;
                ImageView imageView = (ImageView)itemView.findViewById(R.id.imageView);
                TextView textView = (TextView)itemView.findViewById(R.id.textView);

                ImageLoader.getInstance().displayImage(adInfo.img, imageView, displayOptions);

                // An empty ad name hides the caption entirely instead of showing blank text.
                if (TextUtils.isEmpty(adInfo.name)) {
                    textView.setVisibility(View.GONE);
                }
                else {
                    textView.setText(adInfo.name);
                    textView.setVisibility(View.VISIBLE);
                }

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // adInfo is read at click time. Only TYPE_THREE with a non-empty url opens
                        // anything, through an ACTION_VIEW intent on that URI.
                        if (adInfo != null) {
                            int type = adInfo.itemType;
                            String url = adInfo.url;
                            if (type == ItemInfo.ItemType.TYPE_THREE) { // 3: 打开链接
                                if (!TextUtils.isEmpty(url)) {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    context.startActivity(intent);
                                }

                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean isAdPosition(int pos) {
        return hasAd && pos == getAdIndex();
    }

    private boolean isAdEnabled() {
		return false;
    }

    @Override
    public int getCount() {
        int count = getPostCount();
        // The ad row adds one to the post count.
        if (hasAd) {
            count++;
        }

        return count;
    }

    @Override
    public Object getItem(int arg0) {
        // Rows are not exposed through getItem; the adapter looks posts up internally with
        // getPost.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        try {
            if (this.inflater == null) {
                this.inflater = LayoutInflater.from(context);
            }

            // The ad check comes before any holder handling, because the ad row never uses
            // convertView.
            if (isAdPosition(position)) {
                bindAdView(parent);
                return adView;
            }

            NearbyHolder holder;
            // adView has no tag, so if it is recycled into a post position it is replaced by a
            // freshly inflated row.
            if (convertView != null && convertView.getTag() != null) {
                holder = (NearbyHolder) convertView.getTag();

            } else {
                convertView = inflater.inflate(
                        R.layout.listview_nearby_item, parent, false);
                holder = new NearbyHolder(convertView);

                convertView.setTag(holder);
            }
            final PostInfo2 post = getPost(position);
            // post is null only when there are no posts; the row is then returned without binding.
            if (post != null) {
                setReadCount(post, holder.readNumView);
                if (post.isUserFlag()) {
                    holder.adminView.setVisibility(View.VISIBLE);
                } else {
                    holder.adminView.setVisibility(View.GONE);
                }
                holder.desView.setText(post.title);
                String nickName = post.getAuthorOrDefault(context);
                // Long nicknames are cut to their first 10 characters with no ellipsis; for
                // example, a 14-character name shows 10.
                if (nickName.length() > 10) {
                    nickName = nickName.substring(0, 10);
                }
                holder.nickView.setText(nickName);
                setTime(post, holder.timeView);
                if (TextUtils.isEmpty(post.plNum)) {
                    holder.commentNumView.setText("0");
                } else {
                    holder.commentNumView.setText(post.plNum);
                }

                // The listener is set again on every bind, so a recycled row opens the post it
                // currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TieZiDetailActivity.launch(context, post.mid);

                        NearbyAdapter.reportShare(context, post);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * index is the 1-based ad slot, checked by refreshAdState against the current post count.
     */
    public void setAd(ItemInfo info, int index) {
        if (!isAdEnabled()) {
            Logger.e(TAG, "后台控制不需要显示帖子广告");
            return;
        }

		this.adInfo = info;
		this.adPosition = index;

        refreshAdState();

    }

    public void setPosts(List<PostInfo2> posts) {
        // hasAd is not recomputed here, so it keeps the result checked against the previous list.
        this.posts = posts;
    }

    /**
     * Caches a row's six text views, looked up once when the row is inflated.
     */
    static class NearbyHolder {
        TextView readNumView;
        TextView adminView;
        TextView desView;
        TextView nickView;
        TextView timeView;
        TextView commentNumView;

        public NearbyHolder(View convertView) {
            readNumView = (TextView) convertView.findViewById(R.id.readNum);
            adminView = (TextView) convertView.findViewById(R.id.adminView);
            desView = (TextView) convertView.findViewById(R.id.nearby_des);
            nickView = (TextView) convertView.findViewById(R.id.nearby_nick);
            timeView = (TextView) convertView.findViewById(R.id.nearby_time);
            commentNumView = (TextView) convertView
                    .findViewById(R.id.nearby_comment_num);
        }
    }

    /**
     * Digit-only counts of 100000 or more are shown as num / 10000 + "w". For example, 250000
     * shows "25w". A digit string too long for an int fails to parse, leaving num at 0, so the raw
     * string is shown unchanged. Non-numeric or empty input shows "0".
     */
    private void setReadCount(PostInfo2 post, TextView readView) {
        if (readView == null) {
            return;
        }

        try {
            String readNum = post != null ? post.scanNum : null;
            if (!TextUtils.isEmpty(readNum) && TextUtils.isDigitsOnly(readNum)) {
                // 是数字
                int num = 0;
                try {
                    num = Integer.parseInt(readNum);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Values below the threshold show as given; for example, 99999 stays "99999".
                // Integer division truncates, so 259999 shows "25w".
                if (num >= 100000) {
                    String text = num / 10000 + "w";
                    readNum = text;
                }
            } else {
                //非数字
                readNum = "0";
            }

            readView.setText(readNum);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setTime(PostInfo2 post, TextView timeView) {
        if (post == null || timeView == null) {
            return;
        }

        try {
            // Formatting is done by NearbyAdapter.formatPostTime on modifyTime. If it throws, the
            // error is printed and the view keeps its earlier text.
            timeView.setText(NearbyAdapter.formatPostTime(context, post.modifyTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The owner implements this to supply a thread brief; the adapter keeps the instance it was
     * constructed with.
     */
    public interface PostSource {
        ThreadInfo getPostBrief();
    }


}
