/*
 * Feeds a list view with comment rows and, optionally, one ad row spliced in at a 1-based
 * position. The constructor calls refreshAdState to set hasAd and adPosition; getView then routes
 * each position through either getCommentView or getAdModeView. Row views keep their child views
 * in a CommentViewHolder stored as the view's tag. bindItem fills in a row and wires its clicks:
 * the row click goes to the listener, the agree and disagree votes go to CommentVoteApi, and the
 * reply area is handled by bindReplies. bindReplies attaches a ReplyListAdapter that is cached on
 * each CommentInfo. Every notifyDataSetChanged also reports to the listener, and both
 * reply-collapse paths use it.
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
import android.widget.Toast;

import com.pelvevik.autorun.LoginActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.config.CommentLoader;
import com.pelvevik.autorun.tiezi.config.CommentVoteApi;
import com.pelvevik.autorun.tiezi.model.CommentInfo;
import com.pelvevik.autorun.tiezi.model.ItemInfo;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.AllShowListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentListAdapter extends BaseAdapter {
    private final static String logTag = CommentListAdapter.class.getSimpleName();

    /**
     * Holds a row's child views, looked up once when the row is inflated and stored as the view's
     * tag, so recycled rows skip findViewById. The fields fall into three groups: identity and
     * text, vote and share, and the reply area.
     */
    static class CommentViewHolder {
        TextView nameView;
        TextView adminView;
        TextView contentView;
        TextView timeView;

        TextView zanView;
        TextView caiView;
        View shareView;

        View replyView;
        TextView replyNumView;
        AllShowListView childListView;
        View hasMoreView;
        TextView loadMoreView;
        TextView packUpView;

        /**
         * Expects a view inflated from commentlistitem. A missing id leaves its field null, and
         * the later call on it throws inside bindItem's try, which stops binding the rest of that
         * row.
         */
        public CommentViewHolder(View v){
            nameView = (TextView)v.findViewById(R.id.comment_item_name);
            adminView = (TextView)v.findViewById(R.id.adminView);
            timeView = (TextView)v.findViewById(R.id.comment_item_time);

            zanView = (TextView) v.findViewById(R.id.zan);
            caiView = (TextView) v.findViewById(R.id.cai);
            contentView = (TextView)v.findViewById(R.id.comment_item_content);
            shareView = v.findViewById(R.id.share);
            replyView = v.findViewById(R.id.reply);
            replyNumView = (TextView)v.findViewById(R.id.replyNumView);
            childListView = (AllShowListView)v.findViewById(R.id.childListView);
            hasMoreView = v.findViewById(R.id.hasMore);
            loadMoreView = (TextView)v.findViewById(R.id.loadMore);
            packUpView = (TextView)v.findViewById(R.id.packUp);
        }
    }

    private Context context;

    /**
     * Kept by reference and read on every getCount and getView call, so changes made by the owner
     * appear after notifyDataSetChanged.
     */
    private List<CommentInfo> comments;

    /**
     * hasAd and adPosition are derived from adInfo and adShowPos by refreshAdState. adShowPos is
     * 1-based, while adPosition is the 0-based row index of the ad.
     */
    private boolean hasAd = false;
    private ItemInfo adInfo = null;
    private int adShowPos = 0;
    private int adPosition = -1;
    /**
     * Built once by createAdView and returned for the ad row on every call.
     */
    private View adView;
    /**
     * Shows the default corner drawable while loading, for an empty URI and on failure. Images are
     * cached on disk only and decoded as RGB_565.
     */
    private DisplayImageOptions imageOptions;

    /**
     * Created lazily in getView, so the row builders depend on getView having run first.
     */
    private LayoutInflater inflater = null;
    /**
     * May be null. The row click and notifyDataSetChanged check it, and it is also passed on to
     * CommentVoteApi and to each ReplyListAdapter.
     */
    public CommentActionListener listener;

    /**
     * onCommentClick gets the clicked comment, the id being replied to and the top-level comment.
     * A top-level row passes the same comment in all three roles. This class calls only
     * onCommentClick and onDataSetChanged directly.
     */
    public interface CommentActionListener{
        void onCommentClick(CommentInfo item, String replyId, CommentInfo parent);
        void onDataSetChanged();
        boolean isLoadingComments();
        void onReplyResult(boolean sucess, boolean voted, String code, String errMsg);
    }

    /**
     * comments must be non-null, because the log call below reads its size.
     */
    public CommentListAdapter(Context context, List<CommentInfo> comments, ItemInfo adInfo, int adShowPos, CommentActionListener listener) {
        this.context = context;
        this.comments = comments;
        this.adInfo = adInfo;
        this.adShowPos = adShowPos;
        this.listener = listener;
        // Must run before the first getCount so the row count already includes the ad when valid
        // ad arguments are passed.
        refreshAdState();
        Logger.e(logTag, "初始化CommentListAdapter： " + this.comments.size());
        imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.app_image_default_corner)
                .showImageForEmptyUri(R.drawable.app_image_default_corner).showImageOnFail(R.drawable.app_image_default_corner)
                .cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Adds one row for the ad. For example, 3 comments with an ad give 4 rows. A null list gives 0
     * either way.
     */
    public int getCount() {
        if (hasAd) {
            return comments != null ? (comments.size() + 1) : 0;
        } else {
            return comments != null ? comments.size() : 0;
        }

    }

    /**
     * getItem always returns null and getItemId always returns 0, so row data is reached only
     * through getView.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Rows are recycled, so every visibility and click listener is set on each call, in both
     * branches, leaving no state from the comment the row showed before.
     */
    private void bindItem(View v, final CommentViewHolder holder, final CommentInfo comment) {
        try {
            holder.nameView.setText(comment.nickname);
            if (CommentInfo.hasUserFlag(comment)) {
                holder.adminView.setVisibility(View.VISIBLE);
            } else {
                holder.adminView.setVisibility(View.GONE);
            }
            holder.contentView.setText(comment.content);
            String timeStr = NearbyAdapter.formatPostTime(context, comment.time);
            holder.timeView.setText(timeStr);
            // Builds the label text followed by the count, for example the agree string, a space,
            // then 5.
            holder.zanView.setText(context.getString(R.string.agree) + " " + comment.getZanNum());
            holder.caiView.setText(context.getString(R.string.disagree) + " " + comment.getCaiNum());
            // A null or empty replyNum shows as "0".
            setTextOrZero(holder.replyNumView, comment.replyNum);
            bindReplies(comment,holder);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        listener.onCommentClick(comment, comment.commentId, comment);
                    }
                }
            });
            // Checks run in this order: login, then network, then the throttle. A user who is not
            // logged in gets the login screen, and neither a toast nor a request is produced.
            holder.zanView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!ApiConfig.isCurrentTermReady()) {
                            LoginActivity.launchLoginWithOptions(context, false, false, true);
                            return;
                        }
                        if (!NetUtil.isNetworkAvailable(context)) {
                            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A vote is refused with a tip if the last action on this comment was
                        // under 1500 ms ago, or if voting is still set. voting is set before
                        // each request and is never cleared in this class. For example, a click
                        // 1000 ms after lastVoteTime is refused.
                        if ((System.currentTimeMillis() - comment.lastVoteTime < 1500) || (comment.voting)) {//限制 动作间隔在1.5秒钟以上，否则提示
                            Toast.makeText(context, R.string.postmsg_tips12, Toast.LENGTH_SHORT).show();
                        }else {
                            // lastVoteTime is stamped before the request is sent, so a second quick
                            // click is refused even while the first request is still running.
                            comment.lastVoteTime = System.currentTimeMillis();
                            // Voting again on an already agreed comment sends -1 to withdraw it;
                            // otherwise +1 is sent.
                            if (comment.hasZan()) {//点过赞，再点则取消
                                comment.voting = true;
                                CommentVoteApi.asyncZan(comment, -1, "pinglun", listener, context);
                            } else if (comment.hasZan()) {
                                return;
                            } else {//没点过赞，点一下则点赞
                                comment.voting = true;
                                CommentVoteApi.asyncZan(comment, 1, "pinglun", listener, context);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Mirrors the agree handler and uses the same lastVoteTime and voting fields, so an
            // agree followed quickly by a disagree on the same comment is throttled too.
            holder.caiView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (!ApiConfig.isCurrentTermReady()) {
                            LoginActivity.launchLoginWithOptions(context, false, false, true);
                            return;
                        }
                        if (!NetUtil.isNetworkAvailable(context)) {
                            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if ((System.currentTimeMillis() - comment.lastVoteTime < 1500) || (comment.voting)) {//限制 动作间隔在1.5秒钟以上，否则提示
                            Toast.makeText(context, R.string.postmsg_tips12, Toast.LENGTH_SHORT).show();
                        }else {
                            comment.lastVoteTime = System.currentTimeMillis();
                            // Voting again on an already disagreed comment sends -1 to withdraw
                            // it; otherwise +1 is sent.
                            if (comment.hasCai()) {//点过踩，再点则取消
                                comment.voting = true;
                                CommentVoteApi.asyncCai(comment, -1, "pinglun", listener, context);
                            } else if (comment.hasCai()) {
                                return;
                            } else {//没点过踩，点一下则踩
                                comment.voting = true;
                                CommentVoteApi.asyncCai(comment, 1, "pinglun", listener, context);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The ad is shown only when adInfo is set and adShowPos is between 1 and size + 1. For
     * example, with 3 comments adShowPos 4 gives adPosition 3, the last row, while adShowPos 5 or
     * 0 gives no ad.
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
     * Inflates the ad row and starts its image load only the first time; later calls keep the same
     * view. parent supplies layout params only, because the view is not attached to it.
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
                        // Opens the URL with ACTION_VIEW only for TYPE_THREE items that have a
                        // non-empty url. Any other ad does nothing on click.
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
     * The reply adapter is created once per comment and stored on the CommentInfo, so it survives
     * row recycling. flattenReplies is called only at that creation.
     */
    private void bindReplies(final CommentInfo comment, final CommentViewHolder holder) {
        try {
            if (comment.hasReplyGroups()) {
                if (comment.adapter == null) {
                    comment.adapter = new ReplyListAdapter(this.context, comment, comment.flattenReplies(), null, 0, listener);
                }
                holder.childListView.setAdapter(comment.adapter);
                // repliesShown decides whether this comment's replies are shown. noMoreReplies
                // takes priority over loadingReplies. While loadingReplies is set, the load-more
                // button is disabled.
                if (comment.repliesShown) {
                    holder.childListView.setVisibility(View.VISIBLE);
                    holder.hasMoreView.setVisibility(View.VISIBLE);
                    if (comment.noMoreReplies) {
                        holder.loadMoreView.setEnabled(false);
                        holder.loadMoreView.setText(R.string.no_more_reply);
                    } else if (comment.loadingReplies) {
                        holder.loadMoreView.setEnabled(false);
                        holder.loadMoreView.setText(R.string.pull_to_refresh_loading);
                    } else {
                        holder.loadMoreView.setEnabled(true);
                        holder.loadMoreView.setText(R.string.load_more_reply);
                    }
                } else {
                    holder.childListView.setVisibility(View.GONE);
                    holder.hasMoreView.setVisibility(View.GONE);
                }
                // Replaced on every bind, so the toggle always acts on the comment currently shown
                // in this row.
                holder.replyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Changes visibility right away, then refreshes the adapter so the stored
                        // repliesShown state is applied and reported to the listener.
                        if (comment.repliesShown) {
                            comment.repliesShown = false;
                            holder.childListView.setVisibility(View.GONE);
                            holder.hasMoreView.setVisibility(View.GONE);
                        } else {
                            comment.repliesShown = true;
                            holder.childListView.setVisibility(View.VISIBLE);
                            holder.hasMoreView.setVisibility(View.VISIBLE);
                        }
                        notifyDataSetChanged();
                    }
                });
                holder.loadMoreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (comment.loadingReplies) {
                            Logger.e(logTag, "已经在加载子评论了");
                        } else {
                            Logger.e(logTag, "加载子评论");
                            // loadingReplies is set before loadChildComments and blocks further
                            // clicks. Nothing in this class resets it.
                            comment.loadingReplies = true;
                            holder.loadMoreView.setEnabled(false);
                            holder.loadMoreView.setText(R.string.pull_to_refresh_loading);
                            CommentLoader.getInstance().loadChildComments(comment);
                        }
                    }
                });
                // Only clears repliesShown. The views are hidden when the refresh rebinds the row
                // through the branch above.
                holder.packUpView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            comment.repliesShown = false;
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // Hides the reply area and disables the reply button, because the recycled row may
                // have come from a comment that had replies.
                holder.childListView.setVisibility(View.GONE);
                holder.hasMoreView.setVisibility(View.GONE);
                holder.replyView.setOnClickListener(null);
                holder.replyView.setClickable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The position is used directly as the comments index. A convertView with no tag, such as the
     * ad view, is not reused, and a fresh row is inflated instead.
     */
    private View getCommentView(int position, View itemView, ViewGroup parent){
        try {
            CommentViewHolder holder;
            if (itemView == null || itemView.getTag() == null) {
                itemView = inflater.inflate(R.layout.commentlistitem, parent, false);
                holder = new CommentViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                holder = (CommentViewHolder)itemView.getTag();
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
     * The ad row returns the shared adView whatever convertView is given. Other positions are
     * built like plain comment rows.
     */
    private View getAdModeView(int position, View itemView, ViewGroup parent){
        try {
            if (position == adPosition) {
                createAdView(parent);
                return adView;
            } else {
                CommentViewHolder holder;
                if (itemView == null || itemView.getTag() == null) {
                    itemView = inflater.inflate(R.layout.commentlistitem, parent, false);
                    holder = new CommentViewHolder(itemView);
                    itemView.setTag(holder);
                } else {
                    holder = (CommentViewHolder)itemView.getTag();
                }
                if (holder != null) {
                    CommentInfo comment;
                    // Rows after the ad shift back by one. For example, with adPosition 1, row 0
                    // is comment 0, row 1 is the ad and row 2 is comment 1.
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


    /**
     * Shows "0" for a null or empty value and ignores a null view.
     */
    private void setTextOrZero(TextView tv, String val) {
        try {
            if (tv != null) {
                tv.setText(TextUtils.isEmpty(val) ? "0" : val);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        try {
            // With no comments and no ad there is nothing to bind.
            if (comments.size() == 0 && !hasAd){
                return null;
            }
            if (inflater == null){
                inflater = LayoutInflater.from(context);
            }
            // hasAd chooses the row-mapping mode, and getCount uses the same flag, so the two stay
            // consistent.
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

    /**
     * Always returns false here, so setAdInfo never changes the ad; only the constructor arguments
     * can enable it.
     */
    public boolean isAdAllowed(){
        return false;
    }

    /**
     * When allowed, replaces the ad and recomputes its position but does not refresh the list
     * itself. adView is kept, so an ad view that was already built keeps its old image.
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

    /**
     * Runs the base refresh first and then tells the listener, so the host reacts after the list
     * has been invalidated.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (listener != null){
            listener.onDataSetChanged();
        }
    }
}
