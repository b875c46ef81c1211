/*
 * String constants for an up vote, a down vote and no vote, plus change and keyword fields.
 */
package com.pelvevik.autorun.tiezi.model;

public class VoteType {
    public static final String UP = "up";
    public static final String DOWN = "down";
    public static final String NONE = "no";
    public String change;
    public String keyword;
}
