/*
 * Holds score-related values in static fields shared across the process, starting as empty strings
 * and 0. setScoreInfo replaces all six together and logs them, while setScore changes only the
 * score.
 */
package com.pelvevik.autorun.tiezi.model;

import com.pelvevik.autorun.util.Logger;

public class ScoreInfo
{
	public static final String scoreInfoKey = "vrclient_scoreinfo";
	private static String zanVal = "";
	private static String score = "";
	private static String exp = "";
	private static String level = "";
	private static String lTitle = "";
	public static long extime = 0;

	public static String getExp()
	{
		return exp;
	}

	public static long getExtime()
	{
		return extime;
	}

	public static String getLevel()
	{
		return level;
	}

	public static String getLTitle()
	{
		return lTitle;
	}

	public static String getScore()
	{
		return score;
	}

	public static String getZanVal()
	{
		return zanVal;
	}

	public static void setScoreInfo(String zanVald, String scored, String expd, String leveld, String lTitled, long extimed)
	{
		zanVal = zanVald;
		score = scored;
		exp = expd;
		level = leveld;
		lTitle = lTitled;
		extime = extimed;
		Logger.log("", "setScore zanval " + zanVal + " score: " + score + " exp: " + exp + " level: " + level + " ltitle: " + lTitle + " extime: " + extime);
	}

	/**
	 * Leaves zanVal, exp, level, lTitle and extime untouched, so they may still come from an
	 * earlier setScoreInfo call.
	 */
	public static void setScore(String scored)
	{
		score = scored;
		Logger.print("", "ScoreInfo setScores : " + score);
	}
}
