/*
 * Holds a post's id, title, author nick and time parsed from JSON, and supplies a fallback display
 * name when the nick is empty.
 */
package com.pelvevik.autorun.tiezi.model;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import com.pelvevik.autorun.util.JsonUtils;

public class PostInfo {

    public String mid;
    public String title;
    public String nick;
    public String time;

    /**
     * Returns null for null json or when reading any field throws.
     */
    public static PostInfo fromJson(String socName, JSONObject json) {
        PostInfo post = null;
        if (json != null) {
            try {
                post = new PostInfo();
                post.mid = JsonUtils.getString("mid", json);
                post.title = JsonUtils.getString("title", json);
                post.nick = JsonUtils.getString("nick", json);
                post.time = JsonUtils.getString("time", json);
            } catch (Exception e) {
                e.printStackTrace();
                post = null;
            }
        }
        return post;
    }

    /**
     * A null or empty nick falls back to the text from PostInfo2.getUserNameEmpty for the given
     * context.
     */
    public String getNickOrDefault(Context context) {
        if (TextUtils.isEmpty(nick)) {
            return PostInfo2.getUserNameEmpty(context);
        }
        return nick;
    }
}
