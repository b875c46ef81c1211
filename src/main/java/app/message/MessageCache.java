package app.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvevik.autorun.network.ApiConfig;

import java.util.HashSet;
import java.util.Set;

/**
 * 公告/私信的已读状态. "Saw" holds ids the user opened, "NoSaw" ids fetched while unread; a message
 * counts as unread while its id is in NoSaw and not in Saw. Private newest ids are kept per user.
 */
public class MessageCache {
    private static final String PREF_NAME = "message_cache";
    private static final String PUBLIC = "public";
    private static final String PRIVATE = "private";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static Set<String> ids(Context context, String key) {
        return new HashSet<String>(prefs(context).getStringSet(key, new HashSet<String>()));
    }

    private static synchronized void add(Context context, String key, String id) {
        Set<String> set = ids(context, key);
        if (set.add(id)) {
            prefs(context).edit().putStringSet(key, set).apply();
        }
    }

    private static boolean hasNoSaw(Context context, String type) {
        Set<String> noSaw = ids(context, type + "_nosaw");
        noSaw.removeAll(ids(context, type + "_saw"));
        return !noSaw.isEmpty();
    }

    private static boolean newestUnread(Context context, String type, int newestId) {
        return newestId > 0 && !ids(context, type + "_saw").contains(String.valueOf(newestId));
    }

    private static String privateNewestKey(String uid) {
        return "private_newest_id_" + uid;
    }

    public static void addPublicSaw(Context context, String id) {
        add(context, "public_saw", id);
    }

    public static void addPrivateSaw(Context context, String id) {
        add(context, "private_saw", id);
    }

    public static void addPublicNoSaw(Context context, String id) {
        add(context, "public_nosaw", id);
    }

    public static void addPrivateNoSaw(Context context, String id) {
        add(context, "private_nosaw", id);
    }

    public static boolean containsPublicSaw(Context context, String id) {
        return ids(context, "public_saw").contains(id);
    }

    public static boolean containsPrivateSaw(Context context, String id) {
        return ids(context, "private_saw").contains(id);
    }

    public static boolean containsPublicNoSaw(Context context, String id) {
        return ids(context, "public_nosaw").contains(id);
    }

    public static boolean containsPrivateNoSaw(Context context, String id) {
        return ids(context, "private_nosaw").contains(id);
    }

    public static void clearPublicNoSaw(Context context) {
        prefs(context).edit().remove("public_nosaw").apply();
    }

    public static void clearPrivateNoSaw(Context context) {
        prefs(context).edit().remove("private_nosaw").apply();
    }

    /** Any fetched public message still unread (message tab dot). */
    public static boolean hasNoSawPublicMessage(Context context) {
        return hasNoSaw(context, PUBLIC);
    }

    public static boolean hasNoSawPrivateMessage(Context context) {
        return hasNoSaw(context, PRIVATE);
    }

    /** The newest public message is unread (personal-centre dot). */
    public static boolean hasUnreadPublicMessage(Context context) {
        return newestUnread(context, PUBLIC, getPublicNewestId(context));
    }

    public static boolean hasUnreadPrivateMessage(Context context) {
        return newestUnread(context, PRIVATE, getPrivateNewestId(context, ApiConfig.getCurrentTermId()));
    }

    public static int getPublicNewestId(Context context) {
        return prefs(context).getInt("public_newest_id", 0);
    }

    public static int getPrivateNewestId(Context context, String uid) {
        return prefs(context).getInt(privateNewestKey(uid), 0);
    }

    public static void saveNewestPublicMessage(Context context, NoticeMessage msg) {
        prefs(context).edit().putInt("public_newest_id", msg.id).apply();
    }

    public static void saveNewestPrivateMessage(Context context, NoticeMessage msg) {
        prefs(context).edit().putInt(privateNewestKey(ApiConfig.getCurrentTermId()), msg.id).apply();
    }

    /** Time of the last fetch that brought only new messages. */
    public static void savePublicNewestTime(Context context) {
        prefs(context).edit().putLong("public_newest_time", System.currentTimeMillis()).apply();
    }

    public static void savePrivateNewestTime(Context context) {
        prefs(context).edit().putLong("private_newest_time", System.currentTimeMillis()).apply();
    }
}
