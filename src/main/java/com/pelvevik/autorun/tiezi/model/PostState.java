/*
 * Keeps a URL, a page number and two timestamps in static fields shared across the process.
 */
package com.pelvevik.autorun.tiezi.model;

import com.pelvevik.autorun.tiezi.config.ConstValue2;

public class PostState
{
	public static String currentUrl;
	public static int pageNum;
	public static long lastTime;
	public static long startTime;

	/**
	 * Clears ConstValue2.currentUser and zeroes the numbers, but leaves currentUrl as it is.
	 */
	public static void reset()
	{
		ConstValue2.currentUser = null;
		pageNum = 0;
		lastTime = 0;
		startTime = 0;
	}
}
