package com.pelvevik.autorun.tiezi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevik.autorun.BaseSwipeBackActivity;
import com.pelvevik.autorun.ImageDetailActivity;
import com.pelvevik.app.VideoPlayerActivity;
import com.pelvevik.autorun.R;
import com.pelvevik.autorun.listener.MessageCallback;
import com.pelvevik.autorun.listener.MessageHandler;
import com.pelvevik.autorun.model.UserInfo;
import com.pelvevik.autorun.network.ApiClient;
import com.pelvevik.autorun.network.ApiConfig;
import com.pelvevik.autorun.tiezi.adapter.CommentListAdapter;
import com.pelvevik.autorun.tiezi.adapter.NearbyAdapter;
import com.pelvevik.autorun.tiezi.adapter.PostImageGridAdapter;
import com.pelvevik.autorun.tiezi.config.CommentLoader;
import com.pelvevik.autorun.tiezi.config.ConstValue2;
import com.pelvevik.autorun.tiezi.model.CommentInfo;
import com.pelvevik.autorun.tiezi.model.PostInfo2;
import com.pelvevik.autorun.tiezi.model.PostState;
import com.pelvevik.autorun.tiezi.model.VideoInfo;
import com.pelvevik.autorun.tiezi.view.CommentEditWindow;
import com.pelvevik.autorun.tiezi.view.PlayQueueDialog;
import com.pelvevik.autorun.tiezi.view.SavePicWindow;
import com.pelvevik.autorun.util.Logger;
import com.pelvevik.autorun.util.NetUtil;
import com.pelvevik.autorun.view.AllShowGridView;
import com.pelvevik.autorun.view.AllShowListView;
import com.pelvevik.autorun.view.CommonLoadAnimView;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.imagepicker.model.ImageItem;

/**
 * 帖子详情: the post (get_share.php by mid) with its pictures, and its comments page by page
 * (pinglun_new.php without text; ret{count, hindex, lindex, list}, the next page starts at the
 * last page's lindex). Comments and replies are written in CommentEditWindow, voted on in
 * CommentListAdapter; the post can be reported through ComplaintActivity. A video post (ftype vrld)
 * plays in VideoPlayerActivity once get_access_token_new.php hands out its token, after the play
 * queue (3047) when the video is busy.
 */
public class TieZiDetailActivity extends BaseSwipeBackActivity implements View.OnClickListener, MessageCallback,
        CommentListAdapter.CommentActionListener {

    private static final String TAG = TieZiDetailActivity.class.getSimpleName();
    private static final String EXTRA_MID = "Mid";
    private final int MSG_POST_LOADED = 1;
    private final int MSG_POST_FAILED = 2;
    private final int MSG_COMMENTS_LOADED = 3;
    private final int MSG_COMMENTS_FAILED = 4;
    private final int MSG_PLAY_TOKEN = 5;

    private String mid;
    private PostInfo2 post;
    private final List<CommentInfo> comments = new ArrayList<>();
    private CommentListAdapter commentAdapter;
    private int totalCount = 0;
    private int nextIndex = 0;
    private int requestedIndex = 0;
    /**
     * Set while a comment page is being fetched; vote results wait for that page's refresh.
     */
    private boolean loadingComments = false;
    private CommentEditWindow editWindow;
    private Handler handler = new MessageHandler(this);
    private CommonLoadAnimView loadAnimView;
    private TextView titleView, authorView, timeView, desView, loadMoreView;
    private AllShowGridView imageGrid;

    private final CommentEditWindow.CommentCallback editCallback = new CommentEditWindow.CommentCallback() {
        @Override
        public void refresh() {
            loadComments(true);
        }

        /**
         * -1 until the post is shown, which makes the window refuse to send.
         */
        @Override
        public int getPindex() {
            return post == null ? -1 : 0;
        }
    };

    private final PlayQueueDialog.PlayQueueListener queueListener = new PlayQueueDialog.PlayQueueListener() {
        @Override
        public void onDownload() {
        }

        @Override
        public void onClose() {
        }

        @Override
        public void onPlay() {
            playVideo();
        }
    };

    public static void launch(Context context, String postMid) {
        try {
            Intent intent = new Intent(context, TieZiDetailActivity.class);
            intent.putExtra(EXTRA_MID, postMid);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tiezi_detail);
        mid = getIntent().getStringExtra(EXTRA_MID);
        if (TextUtils.isEmpty(mid)) {
            finish();
            return;
        }
        initViews();
        CommentLoader.start(this, new CommentLoader.CommentCallback() {
            @Override
            public boolean isVisible() {
                return !isFinishing();
            }

            @Override
            public boolean isDetached() {
                return isFinishing();
            }

            @Override
            public void onFinished() {
                commentAdapter.notifyDataSetChanged();
            }
        });
        loadPost();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.head_title)).setText(R.string.tiezi_detail);
        TextView complaintView = (TextView) findViewById(R.id.head_button);
        complaintView.setText(R.string.tiezi_complaint);
        int[] clickIds = {R.id.head_back, R.id.head_button, R.id.loadMore, R.id.writeComment, R.id.playView};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }
        titleView = (TextView) findViewById(R.id.titleView);
        authorView = (TextView) findViewById(R.id.authorView);
        timeView = (TextView) findViewById(R.id.timeView);
        desView = (TextView) findViewById(R.id.desView);
        loadMoreView = (TextView) findViewById(R.id.loadMore);
        imageGrid = (AllShowGridView) findViewById(R.id.imageGrid);
        loadAnimView = (CommonLoadAnimView) findViewById(R.id.common_loadview);
        loadAnimView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPost();
            }
        });
        commentAdapter = new CommentListAdapter(this, comments, null, 0, this);
        ((AllShowListView) findViewById(R.id.commentList)).setAdapter(commentAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back:
                finish();
                break;
            case R.id.head_button:
                ComplaintActivity.start(this, mid);
                break;
            case R.id.loadMore:
                loadComments(false);
                break;
            case R.id.writeComment:
                if (post != null) {
                    showEditWindow(null, null, null);
                }
                break;
            case R.id.playView:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handler.obtainMessage(MSG_PLAY_TOKEN, ApiClient.getAccessToken(mid, "play", getApplicationContext())).sendToTarget();
                    }
                }).start();
                break;
        }
    }

    /**
     * The shared window is rebuilt for this screen, so it posts to this post and calls back here.
     */
    private void showEditWindow(CommentInfo replyTarget, String replyPid, CommentInfo parent) {
        if (editWindow == null) {
            if (CommentEditWindow.getInstance() != null) {
                CommentEditWindow.getInstance().release();
            }
            editWindow = CommentEditWindow.createInstance(this, editCallback);
            editWindow.setPostId(mid);
        }
        editWindow.setReplyTarget(replyTarget);
        editWindow.showEditWindow(replyPid, parent);
    }

    /**
     * Signed like the other forum requests: token, spid, plat and _ts besides the given values.
     */
    private String buildUrl(String baseUrl, Map<String, String> params) {
        params.put("spid", ApiConfig.getChannelId(getApplicationContext()));
        params.put("plat", ApiConfig.PLATFORM_TAG);
        params.put("_ts", String.valueOf(System.currentTimeMillis()));
        params.put("token", ApiConfig.getCurrentTermToken());
        return baseUrl + NetUtil.buildQuery(params, null) + "&_sign=" + NetUtil.signParams(params, ConstValue2.signKey, "#");
    }

    private void loadPost() {
        loadAnimView.showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage(MSG_POST_FAILED);
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("mid", mid);
                    String data = NetUtil.decodeResponse(NetUtil.httpGet(buildUrl(ConstValue2.shareInfoUrl, params)));
                    Logger.e(TAG, "post data=" + data);
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        PostInfo2 info = "200".equals(json.optString("code"))
                                ? PostInfo2.fromJson(TAG, json.optJSONObject("ret")) : null;
                        if (info != null) {
                            message.what = MSG_POST_LOADED;
                            message.obj = info;
                        } else {
                            message.obj = json.optString("msg");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(message);
            }
        }).start();
    }

    /**
     * fromStart reloads the first page (after a new comment); otherwise the next page is appended.
     */
    private void loadComments(final boolean fromStart) {
        if (loadingComments) {
            return;
        }
        loadingComments = true;
        loadMoreView.setText(R.string.pull_to_refresh_loading);
        requestedIndex = fromStart ? 0 : nextIndex;
        final int pindex = requestedIndex;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage(MSG_COMMENTS_FAILED);
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("mid", mid);
                    params.put("pindex", String.valueOf(pindex));
                    String data = NetUtil.decodeResponse(NetUtil.httpGet(buildUrl(ConstValue2.commentUrl, params)));
                    if (data != null) {
                        JSONObject json = new JSONObject(data);
                        String code = json.optString("code");
                        if ("200".equals(code)) {
                            JSONObject ret = json.getJSONObject("ret");
                            JSONArray array = ret.optJSONArray("list");
                            List<CommentInfo> page = new ArrayList<>();
                            for (int i = 0; array != null && i < array.length(); i++) {
                                CommentInfo comment = CommentInfo.fromJson(array.optJSONObject(i), false);
                                if (comment != null) {
                                    page.add(comment);
                                }
                            }
                            message.what = MSG_COMMENTS_LOADED;
                            message.obj = page;
                            message.arg1 = ret.optInt("count");
                            message.arg2 = ret.optInt("lindex", -1);
                        } else {
                            message.obj = json.optString("msg");
                            UserInfo.loginIfNeeded(TieZiDetailActivity.this, code, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.sendMessage(message);
            }
        }).start();
    }

    @Override
    public void handleMessage(Message msg) {
        if (NetUtil.isActivityFinished(this)) {
            return;
        }
        switch (msg.what) {
            case MSG_POST_LOADED:
                loadAnimView.stopLoading();
                showPost((PostInfo2) msg.obj);
                loadComments(true);
                break;
            case MSG_POST_FAILED:
                loadAnimView.showFailView();
                showError(msg.obj);
                break;
            case MSG_COMMENTS_LOADED: {
                loadingComments = false;
                List<CommentInfo> page = (List<CommentInfo>) msg.obj;
                // The first page replaces the list, later pages are appended.
                if (requestedIndex == 0) {
                    comments.clear();
                }
                comments.addAll(page);
                totalCount = msg.arg1;
                nextIndex = msg.arg2;
                commentAdapter.notifyDataSetChanged();
                updateLoadMore(!page.isEmpty() && nextIndex > 0 && comments.size() < totalCount);
                break;
            }
            case MSG_PLAY_TOKEN:
                onPlayToken((String) msg.obj);
                break;
            case MSG_COMMENTS_FAILED:
                loadingComments = false;
                updateLoadMore(true);
                showError(msg.obj);
                break;
        }
    }

    private void onPlayToken(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String code = json.optString("code");
            if ("200".equals(code)) {
                PostState.currentUrl = new JSONObject(json.getString("ret")).optString("access_token");
                playVideo();
            } else if (TieZiCodes.code3047.equals(code)) {
                int position = new JSONObject(json.getString("ret")).optInt("sort_pos");
                new PlayQueueDialog(this, queueListener).showWindow(position, mid, "video");
            } else if (!UserInfo.loginIfNeeded(this, code, true)) {
                showError(json.optString("msg"));
            }
        } catch (Exception e) {
            showError(null);
        }
    }

    /**
     * The post as the player's item: its mid keys the token and the play history, fpUrl holds the
     * file size (saved with the history).
     */
    private void playVideo() {
        try {
            VideoInfo video = VideoInfo.fromJson(new JSONObject().put("id", mid).put("name", post.title)
                    .put("be_fp", post.beFp).put("be_qj", post.beQj));
            video.playUrl = post.downUrls.isEmpty() ? "" : post.downUrls.get(0);
            video.fpUrl = post.fileSize;
            VideoPlayerActivity.startNetPlayActivity(this, video, 0, Collections.singletonList(video));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateLoadMore(boolean hasMore) {
        loadMoreView.setText(R.string.more);
        loadMoreView.setVisibility(hasMore ? View.VISIBLE : View.GONE);
    }

    private void showError(Object serverMsg) {
        String err = serverMsg instanceof String ? (String) serverMsg : null;
        Toast.makeText(getApplicationContext(), TextUtils.isEmpty(err) ? getString(R.string.load_data_fail) : err,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Pictures sit three to a row; a tap opens the picture, a long press offers to save it.
     */
    private void showPost(PostInfo2 info) {
        post = info;
        titleView.setText(info.title);
        authorView.setText(info.getAuthorOrDefault(this));
        timeView.setText(NearbyAdapter.formatPostTime(this, info.modifyTime));
        desView.setText(info.description);
        findViewById(R.id.playView).setVisibility("vrld".equals(info.fileType) ? View.VISIBLE : View.GONE);
        final List<String> urls = info.imageUrls;
        List<ImageItem> items = new ArrayList<>();
        for (String url : urls) {
            ImageItem item = new ImageItem();
            item.setOriginalPath(url);
            items.add(item);
        }
        PostImageGridAdapter imageAdapter = new PostImageGridAdapter(this, items,
                getResources().getDisplayMetrics().widthPixels / 3);
        imageAdapter.setNeedPay(false);
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setVisibility(urls.isEmpty() ? View.GONE : View.VISIBLE);
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageDetailActivity.start(TieZiDetailActivity.this, urls.get(position));
            }
        });
        imageGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                SavePicWindow window = new SavePicWindow(TieZiDetailActivity.this, view);
                window.setUrl(urls.get(position));
                window.showWindow();
                return true;
            }
        });
    }

    @Override
    public void onCommentClick(CommentInfo item, String replyId, CommentInfo parent) {
        showEditWindow(item, replyId, parent);
    }

    @Override
    public void onDataSetChanged() {
    }

    @Override
    public boolean isLoadingComments() {
        return loadingComments;
    }

    /**
     * Called from the vote thread; the second flag tells whether the vote went through.
     */
    @Override
    public void onReplyResult(boolean sucess, final boolean voted, final String code, final String errMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (voted) {
                    commentAdapter.notifyDataSetChanged();
                } else if (!UserInfo.loginIfNeeded(TieZiDetailActivity.this, code, true) && !TextUtils.isEmpty(errMsg)) {
                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editWindow != null && editWindow == CommentEditWindow.getInstance()) {
            editWindow.release();
        }
        CommentLoader.release();
    }
}
