package com.pelvevik.autorun.tiezi.model;

import java.util.Comparator;

public class TitleComparator implements Comparator
{
	public TitleComparator()
	{}

	/**
	 * Orders Attachment objects by time; any other argument type throws ClassCastException.
	 */
	@Override
	public int compare(Object o1, Object o2)
	{
		Attachment p1 = (Attachment) o1;
		Attachment p2 = (Attachment) o2;
		return p1.time.compareTo(p2.time);
	}
}
