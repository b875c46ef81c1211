package com.pelvevik.autorun.tiezi.model;

import java.util.ArrayList;
import java.util.List;

public class PostItem implements PostDisplay
{
	public String tid;
	public String sid;
	public String forumId;
	public String text;
	public String baseText;
	public String title;
	public String fileName;
	public int count;
	public String label;
	public String flag;
	public long timestamp;
	public int index;
	public boolean selected;
	public int sortOrder;
	public String desc;
	public boolean paid;
	public int maxCount;
	public int maxIndex;

	/**
	 * Returns null for a null list or on failure, and an empty list when nothing is selected, so
	 * callers must handle both.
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
	 * A null list, or a failure during the loop, gives 0.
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
	 * Only paid items get a key, tid + "&" + forumId, e.g. "12&3"; unpaid items all share the
	 * empty string.
	 */
	@Override
	public String getUniqueKey()
	{
		if (isPaid())
		{
			return tid + "&" + forumId;
		}
		return "";
	}

	@Override
	public String getDownloadName(boolean fullName)
	{
		return fullName ? VideoInfo.withLevelSuffix(VideoInfo.isOneValue(flag), maxIndex, maxCount, text) : text;
	}

	@Override
	public String getLabel()
	{
		return label;
	}

	@Override
	public int getIndex()
	{
		return index;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public String getSubtitle(boolean withLevelSuffix)
	{
		return withLevelSuffix ? VideoInfo.appendLevelFrom1(VideoInfo.isOneValue(flag), maxIndex, maxCount, baseText) : baseText;
	}

	@Override
	public String getExtra()
	{
		return null;
	}

	@Override
	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public String getDisplayText(boolean withLabel)
	{
		return withLabel
				? VideoInfo.withLevelSuffixAlt(VideoInfo.isOneValue(flag), maxIndex, maxCount, text)
				: text;
	}

	/**
	 * Suffix needs flag to pass VideoInfo.isOneValue and 1 <= maxIndex <= maxCount; "f", maxIndex
	 * 2, maxCount 4 gives "f.2".
	 */
	@Override
	public String getFileNameByIndex(boolean byIndex)
	{
		if (byIndex && VideoInfo.isOneValue(flag) && maxCount > 0 && maxIndex > 0 && maxIndex <= maxCount)
		{
			return fileName + "." + maxIndex;
		}
		return fileName;
	}

	/**
	 * The parameter hides the field, so the field is read as this.flag.
	 */
	@Override
	public String getTextWithSuffix(boolean flag)
	{
		return flag ? VideoInfo.appendLevel(VideoInfo.isOneValue(this.flag), maxIndex, maxCount, baseText) : baseText;
	}

	@Override
	public int getMaxCount()
	{
		return maxCount;
	}

	@Override
	public boolean isSelectable()
	{
		return true;
	}

	@Override
	public int getCount()
	{
		return count;
	}

	@Override
	public void setMaxIndex(int maxIndex)
	{
		this.maxIndex = maxIndex;
	}

	@Override
	public int getMaxIndex()
	{
		return maxIndex;
	}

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
	 * Returns forumId as the author value.
	 */
	@Override
	public String getAuthor()
	{
		return forumId;
	}

	@Override
	public boolean isDeleted()
	{
		return false;
	}

	@Override
	public String getTid()
	{
		return tid;
	}

	@Override
	public String getDesc()
	{
		return desc;
	}

	@Override
	public int getSortOrder()
	{
		return 0;
	}

	@Override
	public boolean isPaid()
	{
		return paid;
	}

}
