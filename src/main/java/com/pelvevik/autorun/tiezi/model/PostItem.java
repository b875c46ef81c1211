/*
 * Adapts an entry to PostDisplay by returning its own fields under the interface names: getTitle
 * gives vImg, getIndex and setIndex use playTime, and getMaxIndex and setMaxIndex use curLevel.
 * The withLevelSuffix variants pass flag, curLevel and totalLevel to VideoInfo static helpers. Two
 * static helpers filter and count the items whose selected field is set.
 */
package com.pelvevik.autorun.tiezi.model;

import java.util.ArrayList;
import java.util.List;

public class PostItem implements PostDisplay
{
	public String beFp;
	public String historyKey;
	public String beQj;
	public String downloadUrl;
	public String videoId;
	public String vImg;
	public String fileName;
	public int playMode;
	public String hImg;
	public String flag;
	public long timestamp;
	public int playTime;
	public boolean selected;
	public int sortOrder;
	public String fileSize;
	public boolean online;
	public int totalLevel;
	public int curLevel;

	/**
	 * Returns a new list that is empty when nothing is selected, and null when items is null or
	 * iterating throws.
	 */
	public static List<PostItem> filterSelected(List<PostItem> items)
	{
		try
		{
			if (items != null)
			{
				List<PostItem> result = new ArrayList<PostItem>();
				for (PostItem item : items)
				{
					if (item.selected)
					{
						result.add(item);
					}
				}
				return result;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * A null list, or an exception while iterating, gives 0.
	 */
	public static int countSelected(List<PostItem> items)
	{
		int n = 0;
		try
		{
			if (items != null)
			{
				for (PostItem item : items)
				{
					if (item.selected)
					{
						n++;
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			n = 0;
		}
		return n;
	}

	public boolean isPinned()
	{
		return "1".equals(flag);
	}

	/**
	 * Only online items get a key, beFp + "&" + beQj, e.g. "12&3"; local items all share the
	 * empty string.
	 */
	@Override
	public String getUniqueKey()
	{
		if (isPaid())
		{
			return beFp + "&" + beQj;
		}
		return "";
	}

	@Override
	public String getDownloadName(boolean withLevelSuffix)
	{
		return withLevelSuffix ? VideoInfo.withLevelSuffix(VideoInfo.isOneValue(flag), curLevel, totalLevel, downloadUrl) : downloadUrl;
	}

	@Override
	public String getLabel()
	{
		return hImg;
	}

	@Override
	public int getIndex()
	{
		return playTime;
	}

	@Override
	public String getTitle()
	{
		return vImg;
	}

	@Override
	public String getSubtitle(boolean withLevelSuffix)
	{
		return withLevelSuffix ? VideoInfo.appendLevelFrom1(VideoInfo.isOneValue(flag), curLevel, totalLevel, videoId) : videoId;
	}

	@Override
	public String getExtra()
	{
		return null;
	}

	@Override
	public void setIndex(int playTime)
	{
		this.playTime = playTime;
	}

	@Override
	public String getDisplayText(boolean withLevelSuffix)
	{
		return withLevelSuffix
				? VideoInfo.withLevelSuffixAlt(VideoInfo.isOneValue(flag), curLevel, totalLevel, downloadUrl)
				: downloadUrl;
	}

	/**
	 * Suffix needs flag to pass VideoInfo.isOneValue and 1 <= curLevel <= totalLevel; "f",
	 * curLevel 2, totalLevel 4 gives "f.2".
	 */
	@Override
	public String getFileNameByIndex(boolean withLevelSuffix)
	{
		if (withLevelSuffix && VideoInfo.isOneValue(flag) && totalLevel > 0 && curLevel > 0 && curLevel <= totalLevel)
		{
			return fileName + "." + curLevel;
		}
		return fileName;
	}

	@Override
	public String getTextWithSuffix(boolean withLevelSuffix)
	{
		return withLevelSuffix ? VideoInfo.appendLevel(VideoInfo.isOneValue(this.flag), curLevel, totalLevel, videoId) : videoId;
	}

	@Override
	public int getMaxCount()
	{
		return totalLevel;
	}

	@Override
	public boolean isSelectable()
	{
		return true;
	}

	@Override
	public int getCount()
	{
		return playMode;
	}

	/**
	 * Writes curLevel, which each withLevelSuffix method reads, so set it before asking for a
	 * level-specific name.
	 */
	@Override
	public void setMaxIndex(int curLevel)
	{
		this.curLevel = curLevel;
	}

	@Override
	public int getMaxIndex()
	{
		return curLevel;
	}

	/**
	 * Ignores both level and the selected field; the static helpers read selected directly.
	 */
	@Override
	public boolean isSelected(int level)
	{
		return false;
	}

	@Override
	public int getStatus()
	{
		return -1;
	}

	@Override
	public boolean isAvailable(int level)
	{
		return false;
	}

	@Override
	public String getSummary()
	{
		return null;
	}

	@Override
	public String getRawType()
	{
		return flag;
	}

	/**
	 * Returns sortOrder, while getSortOrder always returns 0.
	 */
	@Override
	public int getLevel()
	{
		return sortOrder;
	}

	/**
	 * Returns beQj as the author value.
	 */
	@Override
	public String getAuthor()
	{
		return beQj;
	}

	@Override
	public boolean isDeleted()
	{
		return false;
	}

	@Override
	public String getTid()
	{
		return beFp;
	}

	@Override
	public String getDesc()
	{
		return fileSize;
	}

	@Override
	public int getSortOrder()
	{
		return 0;
	}

	/**
	 * Follows online, which also decides whether getUniqueKey builds a key.
	 */
	@Override
	public boolean isPaid()
	{
		return online;
	}

}
