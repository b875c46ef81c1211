/*
 * Adapter for the nested reply list under one comment, a reduced copy of CommentListAdapter. Each
 * row shows the nickname, an admin badge, the time, and the content formatted as an HTML reply
 * line naming the replied-to nickname. CommentListAdapter creates one per comment, with no ad and
 * the parent comment passed in. A row click reports the reply together with the parent's id, so a
 * new reply is threaded under the top-level comment. The ad splicing follows the same rules as in
 * CommentListAdapter.
 */
package com.pelvevik.autorun.tiezi.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.autorun.R;
import com.pelvevik.autorun.tiezi.model.CommentInfo;
import com.pelvevik.autorun.tiezi.model.ItemInfo;
import com.pelvevik.autorun.util.Logger;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 精简版 adapter
 */
public class ReplyListAdapter extends BaseAdapter {
    /**
     * Uses CommentListAdapter's simple name, so log lines from both adapters share one tag.
     */
    private final static String logTag = CommentListAdapter.class.getSimpleName();
    /**
     * Has no vote, share or reply controls, and matches listview_comment_child_item.
     */
    static class ReplyViewHolder {
        TextView nameView;
        TextView adminView;

        TextView contentView;
        TextView timeView;

        public ReplyViewHolder(View v){
            nameView = (TextView)v.findViewById(R.id.comment_item_name);
            adminView = (TextView)v.findViewById(R.id.adminView);

            contentView = (TextView)v.findViewById(R.id.comment_item_content);
            timeView = (TextView)v.findViewById(R.id.comment_item_time);
        }
    }

    private Context context;

    private List<CommentInfo> comments;

    private boolean hasAd = false;
    private ItemInfo adInfo = null;
    private int adShowPos = 0;
    private int adPosition = -1;
    private View adView;

    private LayoutInflater inflater = null;
    public CommentListAdapter.CommentActionListener listener;

    /**
     * The top-level comment. A row click reads its commentId whenever a listener is set, so it
     * must be non-null in that case.
     */
    private CommentInfo parentComment = null;
    private DisplayImageOptions imageOptions;

    /**
     * comments must be non-null, because the log call reads its size. CommentListAdapter passes a
     * null ad and position 0, which leaves hasAd false.
     */
    public ReplyListAdapter(Context context, CommentInfo parent, List<CommentInfo> comments, ItemInfo adInfo, int adShowPos, CommentListAdapter.CommentActionListener listener) {
        this.context = context;
        this.parentComment = parent;
        this.comments = comments;
        this.adInfo = adInfo;
        this.adShowPos = adShowPos;
        this.listener = listener;
        refreshAdState();
        Logger.e(logTag, "初始化CommentListAdapter： " + this.comments.size());
        imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.app_image_default_corner)
                .showImageForEmptyUri(R.drawable.app_image_default_corner).showImageOnFail(R.drawable.app_image_default_corner)
                .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public int getCount() {
        if (hasAd) {
            return comments != null ? (comments.size() + 1) : 0;
        } else {
            return comments != null ? comments.size() : 0;
        }

    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    private void bindItem(View v, ReplyViewHolder holder, final CommentInfo comment) {
        try {
            holder.nameView.setText(comment.nickname);
            if (CommentInfo.hasUserFlag(comment)) {
                holder.adminView.setVisibility(View.VISIBLE);
            } else {
                holder.adminView.setVisibility(View.GONE);
            }

            // Both values are HTML-escaped before they go into the html_reply_content template, so
            // markup typed by users is shown as text by Html.fromHtml instead of being applied.
            // For example, "<b>" becomes "&lt;b&gt;".
            String formatContent = String.format(context.getString(R.string.html_reply_content), htmlText(comment.replyNick), htmlText(comment.content));
            holder.contentView.setText(Html.fromHtml(formatContent));

            String timeStr = NearbyAdapter.formatPostTime(context, comment.time);
            holder.timeView.setText(timeStr);

            // Replying from a reply row targets the parent comment's id and not the reply's own
            // id.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCommentClick(comment, parentComment.commentId, parentComment);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps null as null; any other string is escaped with TextUtils.htmlEncode.
     */
    private static String htmlText(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    /**
     * The ad is shown only when adInfo is set and adShowPos is between 1 and size + 1. adPosition
     * is adShowPos minus one.
     */
    private void refreshAdState() {
        Logger.e(logTag, "adInfo =" + adInfo + " ， adShowPos=" + adShowPos);
        if (adInfo != null && adShowPos > 0 && comments != null && adShowPos <= comments.size() + 1) {
            hasAd = true;
            adPosition = adShowPos - 1;
        } else {
            hasAd = false;
        }
    }


    /**
     * Inflates and loads the ad once and reuses the same view afterwards. A click opens the url
     * only for TYPE_THREE ads with a non-empty url.
     */
    private void createAdView(ViewGroup parent) {
        try {
            if (adView == null) {
                adView = LayoutInflater.from(context).inflate(R.layout.listview_comment_ad_item, parent, false);
                ImageView imageView = (ImageView) adView.findViewById(R.id.imageView);
                ImageLoader.getInstance().displayImage(adInfo.img, imageView, imageOptions);
                adView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ((null != adInfo) && (ItemInfo.ItemType.TYPE_THREE == adInfo.itemType) && !TextUtils.isEmpty(adInfo.url)) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(adInfo.url);
                            intent.setData(uri);
                            context.startActivity(intent);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the position directly to the comments index. Untagged convertViews, such as the ad
     * view, are not reused.
     */
    private View getCommentView(int position, View itemView, ViewGroup parent){
        try {
            ReplyViewHolder holder;
            if (itemView == null || itemView.getTag() == null) {
                itemView = inflater.inflate(R.layout.listview_comment_child_item, parent, false);
                holder = new ReplyViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                holder = (ReplyViewHolder)itemView.getTag();
            }
            if (holder != null) {
                bindItem(itemView, holder, comments.get(position));
            } else {
                Logger.e(logTag,"listview adapter getview = holder is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemView;
    }

    /**
     * Rows after adPosition read comments[position - 1]. For example, with adPosition 0, row 1
     * shows reply 0.
     */
    private View getAdModeView(int position, View itemView, ViewGroup parent){
        try {
            if (position == adPosition) {
                createAdView(parent);
                return adView;
            } else {
                ReplyViewHolder holder;
                if (itemView == null || itemView.getTag() == null) {
                    itemView = inflater.inflate(R.layout.listview_comment_child_item, parent, false);
                    holder = new ReplyViewHolder(itemView);
                    itemView.setTag(holder);
                } else {
                    holder = (ReplyViewHolder)itemView.getTag();
                }
                if (holder != null) {
                    CommentInfo comment;
                    if (position < adPosition) {
                        comment = comments.get(position);
                    } else {
                        comment = comments.get(position - 1);
                    }
                    bindItem(itemView, holder, comment);
                } else {
                    Logger.e(logTag,"listview adapter getview = holder is null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemView;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        try {
            // An empty reply list with no ad produces no view.
            if (comments.size() == 0 && !hasAd){
                return null;
            }
            // Created here on first use, before either row builder needs it.
            if (inflater == null){
                inflater = LayoutInflater.from(context);
            }
            if (hasAd) {
                itemView = getAdModeView(position, itemView, parent);
            } else {
                itemView = getCommentView(position, itemView, parent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return itemView;
    }

    public void reset() {
    }

    public boolean isAdAllowed(){
        // Always returns false, so setAdInfo never changes the ad fields.
        return false;
    }

    /**
     * When allowed, recomputes the ad state but does not refresh the list; the caller must call
     * notifyDataSetChanged.
     */
    public void setAdInfo(ItemInfo newAdInfo, int position) {
        if (isAdAllowed()) {
            this.adInfo = newAdInfo;
            this.adShowPos = position;
            refreshAdState();
        } else {
            Logger.e(logTag, "后台控制，不需要显示评论广告");
        }
    }
}
