/*
 * Declares what a list entry exposes for display and download: identity and text getters, variants
 * that take a withLevelSuffix flag, counters, level-keyed selection and availability checks, and
 * index setters. PostItem implements it by returning its own fields under these names.
 */
package com.pelvevik.autorun.tiezi.model;

public interface PostDisplay
{
	String getUniqueKey();
	String getDesc();
	String getTitle();
	String getAuthor();
	String getTid();
	String getSubtitle(boolean withLevelSuffix);
	int getSortOrder();
	String getLabel();
	String getDisplayText(boolean withLevelSuffix);
	String getFileNameByIndex(boolean withLevelSuffix);
	String getTextWithSuffix(boolean withLevelSuffix);
	String getDownloadName(boolean withLevelSuffix);
	String getExtra();
	int getStatus();
	void setIndex(int curLevel);
	int getIndex();
	void setMaxIndex(int curLevel);
	int getMaxIndex();
	int getMaxCount();
	String getSummary();
	String getRawType();
	int getCount();
	boolean isSelected(int level);
	boolean isPaid();
	boolean isAvailable(int level);
	boolean isSelectable();
	int getLevel();
	boolean isDeleted();
}
