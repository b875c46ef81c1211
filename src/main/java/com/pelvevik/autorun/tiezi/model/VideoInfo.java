/*
 * Models a video entry parsed from JSON and exposes it through the PostDisplay interface, mapping
 * the interface getters onto its own fields. The static helpers build level-specific names: when
 * the vip flag is "1" and the level is in range, they insert or append ".N" to a play URL, an id
 * or a file name, and some variants skip level 1. Download selections are checked against
 * costLevel and against the downloadedLevels map, whose keys are the levels already downloaded.
 * The parsers here do not set curLevel, maxLevel, costLevel or vipLevel, so these must be filled
 * in before the level helpers give suffixes.
 */
package com.pelvevik.autorun.tiezi.model;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;
import com.pelvevik.autorun.util.Logger;

public class VideoInfo implements PostDisplay {

    public static final String ONE = "1";
    public static final String M3U8_EXT = ".m3u8";
    public static final String MP4_EXT = ".mp4";
    public static final String DOT = ".";
    public static final int NO_LEVEL = -1;
    public static final String BLUEVR_PREFIX = "bluevr:";
    private static String LOG_TAG = "com.pelvevik.autorun.tiezi.f.h";
    public String videoId;
    public String name;
    public String shortName;
    public String title;
    public String hImg, vImg, vScore, v3d, vPx;
    public String beFp, beQj, imgDesc, imgDesc2;
    public String scoreText;
    public String levelText;
    /**
     * hasLevels, getLevelCount and the trial-level equivalents treat a null list and an empty list
     * the same way.
     */
    public List<VideoLevel> levels;
    public List<VideoLevel> trialLevels;
    public int minLevel;
    public int maxLevel;
    /**
     * curLevel is exposed through getMaxIndex and set by setMaxIndex; maxLevel is the upper bound
     * that every level helper checks.
     */
    public int curLevel;

    /**
     * Read and written through getIndex and setIndex.
     */
    public int selectLevel;
    public String tag;
    public String sourceName;
    public String sourceUrl;
    public String vipFlag;
    public String subtitle;
    public String freeFlag;
    public String playUrl;
    public String trialName;
    public int sizeLevel;
    /**
     * Levels at or above costLevel count as needing payment in the download checks, and
     * isAvailable uses the same threshold.
     */
    public int costLevel;
    public int trialLevel;
    /**
     * When the vip flag is "1", isSelected returns true for indexes at or above this level.
     */
    public int vipLevel;
    public String fpUrl;
    public int playCount;
    public String extra;

    public String coverUrl;
    public int sortOrder;
    public String sortText;
    public String sortKey;
    public String hasDownloadFlagText;
    public boolean hasDownloadFlag;
    /**
     * Only the keys are read in this class: a key that is present means that level has been
     * downloaded.
     */
    public Map<Integer, Integer> downloadedLevels = new HashMap<Integer, Integer>();

    /**
     * Returns null for null json or on any exception. Only identity, image and display fields are
     * read; levels, prices and URLs are left unset.
     */
    public static VideoInfo fromJson(JSONObject json) {
        VideoInfo item = null;
        if (json != null) {
            try {
                item = new VideoInfo();
                item.videoId = JsonUtils.getString("id", json);
                item.name = JsonUtils.getString("name", json);
                item.shortName = JsonUtils.getString("sname", json);
                item.hImg = JsonUtils.getString("h_img", json);
                item.vImg = JsonUtils.getString("v_img", json);
                item.vScore = JsonUtils.getString("v_score", json);
                item.v3d = JsonUtils.getString("v_3d", json);
                item.vPx = JsonUtils.getString("v_px", json);
                item.beFp = JsonUtils.getString("be_fp", json);
                item.beQj = JsonUtils.getString("be_qj", json);
                item.imgDesc = JsonUtils.getString("img_desc", json);
                item.imgDesc2 = JsonUtils.getString("img_desc2", json);

                JSONObject videoJson;
                // att is JSON text; empty values, "[]" and the literal "null" are skipped so no
                // parse is attempted, and scoreText and levelText stay null.
                String video_att = JsonUtils.getString("att", json, "");
                Logger.debug(LOG_TAG, "video_att : " + video_att);
                if (!TextUtils.isEmpty(video_att) && video_att.compareTo("[]") != 0 && !video_att.equals("null")) {
                    videoJson = new JSONObject(video_att);
                    item.scoreText = JsonUtils.getString("score", videoJson, "");
                    item.levelText = JsonUtils.getString("level", videoJson, "");
                    Logger.debug(LOG_TAG, "video_score : " + item.scoreText + " level: " + item.levelText);
                }
            } catch (Exception e) {
                e.printStackTrace();
                item = null;
            }
        }
        return item;
    }

    /**
     * Same as fromJson except that the id comes from v_id. With null json it returns an empty
     * VideoInfo rather than null, while an exception still yields null.
     */
    public static VideoInfo fromRecommendJson(JSONObject json) {
        VideoInfo item = new VideoInfo();
        if (json != null) {
            try {
                item = new VideoInfo();
                item.videoId = JsonUtils.getString("v_id", json);
                item.name = JsonUtils.getString("name", json);
                item.shortName = JsonUtils.getString("sname", json);
                item.hImg = JsonUtils.getString("h_img", json);
                item.vImg = JsonUtils.getString("v_img", json);
                item.vScore = JsonUtils.getString("v_score", json);
                item.v3d = JsonUtils.getString("v_3d", json);
                item.vPx = JsonUtils.getString("v_px", json);
                item.beFp = JsonUtils.getString("be_fp", json);
                item.beQj = JsonUtils.getString("be_qj", json);
                item.imgDesc = JsonUtils.getString("img_desc", json);
                item.imgDesc2 = JsonUtils.getString("img_desc2", json);

                JSONObject videoJson;
                String video_att = JsonUtils.getString("att", json, "");
                Logger.debug(LOG_TAG, "recom video_att : " + video_att);
                if (!TextUtils.isEmpty(video_att) && video_att.compareTo("[]") != 0 && !video_att.equals("null")) {
                    videoJson = new JSONObject(video_att);
                    item.scoreText = JsonUtils.getString("score", videoJson, "");
                    item.levelText = JsonUtils.getString("level", videoJson, "");
                    Logger.debug(LOG_TAG, "recom video_score : " + item.scoreText + " level: " + item.levelText);
                }
            } catch (Exception e) {
                e.printStackTrace();
                item = null;
            }
        }
        return item;
    }

    /**
     * Inserts the level before the extension for vip entries with 1 < curLevel ≤ maxLevel. For
     * example, "movie.mp4" at level 2 of 3 becomes "movie.2.mp4", and level 1 is left unchanged. A
     * URL without a dot makes substring throw; the exception is caught before reassignment, so the
     * original URL is returned.
     */
    public static String withLevelSuffix(boolean vip, int curLevel, int maxLevel, String playUrl) {
        try {
            if (vip && maxLevel > 0 && curLevel > 1 && curLevel <= maxLevel && !TextUtils.isEmpty(playUrl)) {
                String ext = playUrl.substring(playUrl.lastIndexOf("."));
                playUrl = playUrl.substring(0, playUrl.lastIndexOf(".")) + "." + curLevel + ext;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playUrl;
    }

    /**
     * Appends ".N" for vip entries with 1 ≤ curLevel ≤ maxLevel, so level 1 gets a suffix too: id
     * "abc" at level 1 of 3 becomes "abc.1". Otherwise the id is returned as given.
     */
    public static String appendLevel(boolean vip, int curLevel, int maxLevel, String videoId) {
        if (vip && maxLevel > 0 && curLevel > 0 && curLevel <= maxLevel && !TextUtils.isEmpty(videoId)) {
            videoId = videoId + "." + curLevel;
        }
        return videoId;
    }

    /**
     * Returns curLevel when it lies in 1..maxLevel and 0 otherwise; for example, (4, 3) and (2, 0)
     * both give 0.
     */
    public static int validLevel(int curLevel, int maxLevel) {
        if (maxLevel > 0 && curLevel > 0 && curLevel <= maxLevel) {
            return curLevel;
        }
        return 0;
    }

    /**
     * Same rule and result as withLevelSuffix; getDisplayText calls this one.
     */
    public static String withLevelSuffixAlt(boolean vip, int curLevel, int maxLevel, String playUrl) {
        try {
            if (vip && maxLevel > 0 && curLevel > 1 && curLevel <= maxLevel && !TextUtils.isEmpty(playUrl)) {
                String ext = playUrl.substring(playUrl.lastIndexOf("."));
                playUrl = playUrl.substring(0, playUrl.lastIndexOf(".")) + "." + curLevel + ext;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playUrl;
    }

    /**
     * Same rule as appendLevel, with level 1 included.
     */
    public static String appendLevelAlt(boolean vip, int curLevel, int maxLevel, String videoId) {
        if (vip && maxLevel > 0 && curLevel > 0 && curLevel <= maxLevel && !TextUtils.isEmpty(videoId)) {
            videoId = videoId + "." + curLevel;
        }
        return videoId;
    }

    /**
     * Like appendLevel but only from level 2 upward: "abc" at level 1 stays "abc", and at level 2
     * it becomes "abc.2".
     */
    public static String appendLevelFrom1(boolean vip, int curLevel, int maxLevel, String videoId) {
        if (vip && maxLevel > 0 && curLevel > 1 && curLevel <= maxLevel && !TextUtils.isEmpty(videoId)) {
            videoId = videoId + "." + curLevel;
        }
        return videoId;
    }

    /**
     * Exact match on "1"; null gives false.
     */
    public static boolean isFlagOne(String vip) {
        if ("1".equals(vip)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isOneValue(String str) {
        return ONE.equals(str);
    }

    /**
     * INVISIBLE keeps the view's space in the layout, so the surrounding layout does not shift
     * when the text is empty.
     */
    public static void setTextOrHide(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    public static boolean isBluevrUrl(String url) {
        return url == null || url.startsWith(BLUEVR_PREFIX);
    }

    /**
     * Returns the id, with a ".N" suffix from level 2 upward when showCount is set.
     */
    @Override
    public String getSubtitle(boolean showCount) {
        if (showCount) {
            return VideoInfo.appendLevelFrom1(VideoInfo.isOneValue(vipFlag), curLevel, maxLevel, videoId);
        }
        return videoId;
    }

    /**
     * The title and label return the vertical and horizontal image fields respectively.
     */
    @Override
    public String getTitle() {
        return vImg;
    }

    @Override
    public String getLabel() {
        return hImg;
    }

    /**
     * Joins beFp and beQj with "&"; a null field shows up as the text "null" through string
     * concatenation.
     */
    @Override
    public String getUniqueKey() {
        return beFp + "&" + beQj;
    }

    /**
     * Returns the play URL, level-suffixed as in withLevelSuffix when showCount is set, so level 1
     * gets no suffix.
     */
    @Override
    public String getDownloadName(boolean showCount) {
        if (showCount) {
            return VideoInfo.withLevelSuffix(VideoInfo.isOneValue(vipFlag), curLevel, maxLevel, playUrl);
        } else {
            return playUrl;
        }
    }

    /**
     * Unlike getDownloadName, this suffixes from level 1 upward: name "ep" at level 1 of 2 gives
     * "ep.1".
     */
    @Override
    public String getFileNameByIndex(boolean showCount) {
        String fileName = name;
        if (showCount && VideoInfo.isOneValue(vipFlag) && maxLevel > 0 && curLevel > 0 && curLevel <= maxLevel) {
            fileName += "." + curLevel;
        }
        return fileName;
    }

    @Override
    public String getTid() {
        return beFp;
    }

    /**
     * Uses appendLevel, so level 1 is suffixed here, while getSubtitle and getVideoId leave it
     * off.
     */
    @Override
    public String getTextWithSuffix(boolean suffix) {
        if (suffix) {
            return VideoInfo.appendLevel(VideoInfo.isOneValue(vipFlag), curLevel, maxLevel, videoId);
        }
        return videoId;
    }

    @Override
    public String getDesc() {
        return fpUrl;
    }

    @Override
    public String getSummary() {
        return shortName;
    }

    /**
     * Reports the entry as deleted exactly when freeFlag is "1".
     */
    @Override
    public boolean isDeleted() {
        if ("1".equals(freeFlag)) {
            return true;
        }
        return false;
    }

    /**
     * Reports playCount as the level.
     */
    @Override
    public int getLevel() {
        return playCount;
    }

    /**
     * Picks a random trial level on every call, so repeated calls can return different "levelId
     * cost" text; without trial levels it returns trialName.
     */
    @Override
    public String getExtra() {
        if (trialLevels != null && trialLevels.size() > 0) {
            Random random = new Random();
            int index = random.nextInt(trialLevels.size());
            VideoLevel level = trialLevels.get(index);
            return level.levelId + " " + level.cost;
        } else {
            return trialName;
        }
    }

    @Override
    public String getAuthor() {
        return beQj;
    }

    public boolean hasTrialLevels() {
        if (trialLevels != null && trialLevels.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasLevels() {
        if (levels != null && levels.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public String getVideoId(boolean suffix) {
        if (suffix) {
            return VideoInfo.appendLevelFrom1(VideoInfo.isOneValue(vipFlag), curLevel, maxLevel, videoId);
        }
        return videoId;
    }

    public int getTrialCount() {
        if (hasTrialLevels()) {
            return trialLevels.size();
        }
        return 0;
    }

    public int getLevelCount() {
        if (hasLevels()) {
            return levels.size();
        }
        return 0;
    }

    /**
     * Counts selected levels that are at or above costLevel and not yet in downloadedLevels;
     * levels below costLevel are never counted. For example, costLevel 3, selection {1, 3, 4} and
     * downloaded {3} give 1, since only level 4 qualifies. An exception inside the loop leaves the
     * count reached so far.
     */
    public int countUnpaidDownloads(Map<Integer, Integer> hashMap) {
        Logger.debug(LOG_TAG, "getselectDownNoCost selectMap.size：" + hashMap.size());
        int count = 0;
        try {
            Set<Map.Entry<Integer, Integer>> set = hashMap.entrySet();
            for (Map.Entry<Integer, Integer> entry : set) {
                int keyIntLevel = entry.getKey();
                Logger.debug(LOG_TAG, "getselectDownNoCost 选择下载的level：" + keyIntLevel);
                if (keyIntLevel >= costLevel) {
                    if (!downloadedLevels.containsKey(keyIntLevel)) {
                        count++;
                    }
                }
            }
            Logger.debug(LOG_TAG, "getselectDownNoCost count：" + count);
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Empty, null and "0" all mean no score; hasLevelText applies the same rule to levelText.
     */
    public boolean hasScore() {
        if (!TextUtils.isEmpty(scoreText) && !scoreText.equals("0")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasLevelText() {
        if (!TextUtils.isEmpty(levelText) && !levelText.equals("0")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasTrialLevelList() {
        if (trialLevels != null && trialLevels.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    // 判断，选择下载的剧集是不是都下载过了
    public boolean isAllPaid(Map<Integer, Integer> hashMap) {
        // Walks the selection and returns true as soon as every entry has been counted as either
        // below costLevel or already downloaded. The first level at or above costLevel that is not
        // downloaded stops the walk with false, and an empty map also gives false. Example:
        // costLevel 3, selection {1, 4}, downloaded {4}: level 1 counts as below cost and level 4
        // as downloaded, reaching 2 of 2, so the result is true.
        Logger.debug(LOG_TAG, "selectDownIsAllCost selectMap.size：" + hashMap.size());
        int paidCount = 0;
        int unpaidCount = 0;
        Set<Map.Entry<Integer, Integer>> set = hashMap.entrySet();
        for (Map.Entry<Integer, Integer> entry : set) {
            int keyIntLevel = entry.getKey();
            Logger.debug(LOG_TAG, "selectDownIsAllCost 选择下载的level：" + keyIntLevel);
            if (keyIntLevel < costLevel) {
                Logger.debug(LOG_TAG, "selectDownIsAllCost 选择下载的level不在积分范围内");
                unpaidCount++;
                if (paidCount + unpaidCount == hashMap.size()) {
                    return true;
                }
            } else if (downloadedLevels.containsKey(keyIntLevel)) {
                paidCount++;
                if (paidCount + unpaidCount == hashMap.size()) {
                    return true;
                }
            } else {
                break;
            }
        }
        return false;
    }

    // 该剧集是否已经下载过
    public boolean isDownloaded(int curLevel) {
        // Checks the parameter, which shadows the curLevel field; an empty map gives false.
        try {
            if (downloadedLevels.size() > 0) {
                if (downloadedLevels.containsKey(curLevel)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int getStatus() {
        return sortOrder;
    }

    @Override
    public int getIndex() {
        return selectLevel;
    }

    @Override
    public void setIndex(int index) {
        selectLevel = index;
    }

    /**
     * getMaxIndex and setMaxIndex read and write curLevel, while getMaxCount returns maxLevel.
     */
    @Override
    public int getMaxIndex() {
        return curLevel;
    }

    @Override
    public int getMaxCount() {
        return maxLevel;
    }

    /**
     * For this type, isPaid always reports true, isSelectable always false and getCount always 0.
     */
    @Override
    public boolean isPaid() {
        return true;
    }

    @Override
    public String getRawType() {
        return vipFlag;
    }

    /**
     * True for vip entries when costLevel is positive and index ≥ costLevel; for example,
     * costLevel 5 makes indexes 5 and above available, while costLevel 0 makes none available.
     */
    @Override
    public boolean isAvailable(int index) {
        if (isOneValue(vipFlag) && costLevel > 0 && index >= costLevel) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same test as isAvailable, but against vipLevel.
     */
    @Override
    public boolean isSelected(int index) {
        if (isOneValue(vipFlag) && vipLevel > 0 && index >= vipLevel) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public String getDisplayText(boolean rawType) {
        if (rawType) {
            return VideoInfo.withLevelSuffixAlt(VideoInfo.isOneValue(vipFlag), curLevel, maxLevel, playUrl);
        } else {
            return playUrl;
        }
    }

    /**
     * For vip entries, scoreText is parsed as an integer. A non-numeric score such as "8.5" throws
     * NumberFormatException, which is caught, and 0 is returned, as it is for non-vip entries.
     */
    @Override
    public int getSortOrder() {
        try {
            if (isOneValue(vipFlag) && !TextUtils.isEmpty(scoreText)) {
                return Integer.parseInt(scoreText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public void setMaxIndex(int curLevel) {
        Logger.info("NetVideoInfo", "setCurLevel=" + curLevel);
        this.curLevel = curLevel;
    }

    /**
     * One selectable level, with id, display name, cost and URL all held as strings; getExtra
     * prints the id and the cost.
     */
    public static class VideoLevel {
        public String levelId;
        public String levelName;
        public String cost;
        public String levelUrl;
    }
}
