/*
 * Models a comment or a reply parsed from JSON, plus the UI state used while its replies are
 * loaded and shown. fromJson builds a top-level comment and recursively builds its replies,
 * wrapping each non-empty batch in a ReplyGroup. Later batches go to the front with
 * addReplyGroupFirst or to the back with addReplyGroup. getHindex and getLindex read the paging
 * bounds from the first and last groups. flattenReplies merges every group into one list in group
 * order, and notifyAdapter rebuilds that list before telling the attached adapter to refresh.
 */
package com.pelvevik.autorun.tiezi.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvevik.autorun.tiezi.adapter.ReplyListAdapter;
import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;

public class CommentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String NICK_FIELD = "nick";
    private static final String VOTE_NUM = "zan_num";
    private static final String PLATFORM_FIELD = "plat";
    private static final String REPLY_NUM = "reply_num";
    private static final String HAS_CAI = "hcai";
    private static final String REPLY_ID_FIELD = "reply_id";
    private static final String CAI_NUM = "cai_num";
    private static final String USER_FLAG_FIELD = "user_flag";
    private static final String USERID_FIELD = "uid";
    private static final String COUNT = "count";
    private static final String REPLY_NICK_FIELD = "reply_nick";
    private static final String LINDEX = "lindex";
    private static final String TAG = "CommentInfo";
    private static final String ZAN = "zan";
    private static final String HAS_ZAN = "hzan";
    private static final String CAI = "cai";
    private static final String HINDEX = "hindex";
    private static final String COMMENT_ID_FIELD = "id";
    private static final String TIME_FIELD = "time";
    private static final String REPLY_DATA = "reply_data";
    private static final String CONTENT_FIELD = "txt";

    public boolean repliesShown = false;
    public boolean isReply;
    public ReplyListAdapter adapter;
    public String commentId;
    public String platform;
    public String userId;
    public String nickname;
    public String content;
    public String time;
    public int userFlag;
    public String replyId;
    public String replyNick;
    /**
     * The reply count and vote fields stay null on replies, because fromJson fills them only when
     * isReply is false; getZanNum and getCaiNum show empty values as "0".
     */
    public String replyNum;
    public String zanNum;
    public String hasZanFlag;
    public String caiNum;
    public String hasCaiFlag;
    public List<CommentInfo> flatReplies;// 展开后的子回复列表
    public boolean voting = false;
    public long lastVoteTime = 0;
    /**
     * Goes up by one on each call to either add method; resetReplies does not change it.
     */
    public int groupCount = 0;
    public boolean noMoreReplies = false;
    public boolean loadingReplies = false;
    /**
     * Created lazily by the add methods, so it stays null for a comment with no parsed replies;
     * the null-aware getters below return 0 or false in that case.
     */
    private List<ReplyGroup> replyGroups = null;

    public CommentInfo(boolean isReply) {
        this.isReply = isReply;
    }

    /**
     * A null comment or an empty platform gives false, and the match against "and" is exact and
     * case-sensitive; isIos below works the same way with "ios".
     */
    public static boolean isAndroid(CommentInfo commentbean) {
        if (commentbean == null) {
            return false;
        }
        return !TextUtils.isEmpty(commentbean.platform) && commentbean.platform.equals("and");
    }

    public static boolean isIos(CommentInfo commentbean) {
        if (commentbean == null) {
            return false;
        }
        return !TextUtils.isEmpty(commentbean.platform) && commentbean.platform.equals("ios");
    }

    /**
     * Only a userFlag of exactly 1 counts; a missing comment gives false.
     */
    public static boolean hasUserFlag(CommentInfo commentbean) {
        if (commentbean == null) {
            return false;
        }
        return 1 == commentbean.userFlag;
    }

    /**
     * Returns null when json is null or when any step throws, so one bad field drops the whole
     * comment. With isReply true only the shared fields are read; otherwise reply_data, reply_num,
     * zan and cai are parsed as well.
     */
    public static CommentInfo fromJson(JSONObject json, boolean isReply) {
        CommentInfo comment = null;
        if (json != null) {
            try {
                comment = new CommentInfo(isReply);
                comment.commentId = JsonUtils.getString(COMMENT_ID_FIELD, json);
                comment.userId = JsonUtils.getString(USERID_FIELD, json);
                comment.nickname = JsonUtils.getString(NICK_FIELD, json);
                comment.content = JsonUtils.getString(CONTENT_FIELD, json);
                comment.time = JsonUtils.getString(TIME_FIELD, json);
                comment.userFlag = JsonUtils.getInt(USER_FLAG_FIELD, json);
                comment.replyId = JsonUtils.getString(REPLY_ID_FIELD, json);
                comment.replyNick = JsonUtils.getString(REPLY_NICK_FIELD, json);
                comment.platform = JsonUtils.getString(PLATFORM_FIELD, json);
                Logger.info(TAG, "评论commentbean.uid : " + comment.userId + " nickname: " + comment.nickname + " commentbean.content: " + comment.content + " time: " + comment.time + " commentbean.reply_id: " + comment.replyId + " reply_nick: " + comment.replyNick + " commentbean.plat: " + comment.platform);

                if (!isReply) {
                    // The reply block is an object under reply_data that holds count, hindex,
                    // lindex and, again under the key reply_data, the array of replies.
                    JSONObject replyJson = JsonUtils.getJSONObject(REPLY_DATA, json);
                    int count = JsonUtils.getInt(COUNT, replyJson);
                    int hIndex = JsonUtils.getInt(HINDEX, replyJson);
                    int lIndex = JsonUtils.getInt(LINDEX, replyJson);

                    JSONArray array = JsonUtils.getJSONArray(REPLY_DATA, replyJson);
                    if (array != null) {
                        List<CommentInfo> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            // Replies are parsed with isReply true, so they never carry nested
                            // replies or vote counts; a reply that fails to parse comes back null
                            // and is skipped.
                            CommentInfo item = CommentInfo.fromJson(obj, true);
                            if (item != null) {
                                list.add(item);
                            }
                        }
                        // One fetched batch becomes one group, which carries the count and paging
                        // bounds from this response.
                        if (list.size() > 0) {
                            ReplyGroup replyGroup = new ReplyGroup(list);
                            replyGroup.count = count;
                            replyGroup.hIndex = hIndex;
                            replyGroup.lIndex = lIndex;
                            comment.addReplyGroup(replyGroup);
                        } else if ((count > 0 && hIndex == -1 && lIndex == -1) || (count == 0 && hIndex == -1 && lIndex == -1)) {
                            comment.noMoreReplies = true;
                        }
                    }

                    comment.replyNum = JsonUtils.getString(REPLY_NUM, json);

                    JSONObject zanJson = JsonUtils.getJSONObject(ZAN, json);
                    comment.zanNum = JsonUtils.getString(VOTE_NUM, zanJson);
                    comment.hasZanFlag = JsonUtils.getString(HAS_ZAN, zanJson);

                    JSONObject caiJson = JsonUtils.getJSONObject(CAI, json);
                    comment.caiNum = JsonUtils.getString(CAI_NUM, caiJson);
                    comment.hasCaiFlag = JsonUtils.getString(HAS_CAI, caiJson);
                }
            } catch (Exception e) {
                e.printStackTrace();
                comment = null;
            }
        }
        return comment;
    }

    /**
     * Prepends the group, so getHindex, which reads the first group, now returns this group's
     * hIndex; the list is created on first use, as in addReplyGroup.
     */
    public synchronized void addReplyGroupFirst(int position, ReplyGroup replyGroup) {
        if (replyGroups == null) {
            replyGroups = new ArrayList<>();
        }
        replyGroups.add(0, replyGroup);
        groupCount++;
    }

    /**
     * Appends the group at the end, so getLindex, which reads the last group, now returns this
     * group's lIndex.
     */
    public synchronized void addReplyGroup(ReplyGroup replyGroup) {
        if (replyGroups == null) {
            replyGroups = new ArrayList<>();
        }
        replyGroups.add(replyGroups.size(), replyGroup);
        groupCount++;
    }

    /**
     * Clears only the flattened list and the exhausted flag; replyGroups and groupCount are kept,
     * so a later flattenReplies refills the list from the same groups.
     */
    public void resetReplies() {
        if (flatReplies != null) {
            flatReplies.clear();
        }
        noMoreReplies = false;
    }

    /**
     * A null or empty count is shown as "0".
     */
    public String getCaiNum() {
        if (TextUtils.isEmpty(caiNum)) {
            return "0";
        } else {
            return caiNum;
        }
    }

    /**
     * Clears and refills the same list instance rather than replacing it, so anyone holding an
     * earlier returned reference sees the new contents. Items come out group by group in list
     * order: groups [r3, r4] then [r1, r2] flatten to r3, r4, r1, r2. Any exception is printed,
     * and the list built so far is returned.
     */
    public List<CommentInfo> flattenReplies() {
        try {
            if (flatReplies == null) {
                flatReplies = new ArrayList<>();
            } else {
                flatReplies.clear();
            }

            int count = replyGroups.size();
            for (int i = 0; i < count; i++) {
                ReplyGroup replyGroup = replyGroups.get(i);
                List<CommentInfo> tempList = replyGroup.items;
                flatReplies.addAll(tempList);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return flatReplies;
    }

    /**
     * Gives the hIndex of the first group, or 0 when there are no groups.
     */
    public int getHindex() {
        if (replyGroups != null && replyGroups.size() > 0) {
            ReplyGroup replyGroup = replyGroups.get(0);
            return replyGroup.hIndex;
        }
        return 0;
    }

    /**
     * Gives the lIndex of the last group, or 0 when there are no groups.
     */
    public int getLindex() {
        if (replyGroups != null && replyGroups.size() > 0) {
            ReplyGroup replyGroup = replyGroups.get(replyGroups.size() - 1);
            return replyGroup.lIndex;
        }
        return 0;
    }

    public int getReplyGroupCount() {
        if (replyGroups == null) {
            return 0;
        } else {
            return replyGroups.size();
        }
    }

    public String getZanNum() {
        if (TextUtils.isEmpty(zanNum)) {
            return "0";
        } else {
            return zanNum;
        }
    }

    public boolean hasReplyGroups() {
        if (replyGroups == null || replyGroups.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Only the exact string "1" counts as set; null, "0" or any other value is false, and hasZan
     * below uses the same rule.
     */
    public boolean hasCai() {
        if ("1".equals(hasCaiFlag)) {
            return true;
        }
        return false;
    }

    public boolean hasZan() {
        if ("1".equals(hasZanFlag)) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no adapter is attached; otherwise the flat list is rebuilt first, so the
     * adapter sees the current groups when it redraws.
     */
    public void notifyAdapter() {
        if (adapter != null) {
            flattenReplies();
            adapter.notifyDataSetChanged();
        }
    }
}
