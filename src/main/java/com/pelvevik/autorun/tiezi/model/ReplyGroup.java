/*
 * One batch of replies, with the count and hIndex/lIndex paging values returned alongside it.
 */
package com.pelvevik.autorun.tiezi.model;

import java.util.List;

public class ReplyGroup {
    public List<CommentInfo> items;
    public int count;
    public int hIndex;
    public int lIndex;

    public ReplyGroup(List<CommentInfo> items) {
        this.items = items;
    }
}
