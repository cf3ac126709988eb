package com.zalsatec.AVPro.Video;

/**
 * Compares two AVPLog levels given as their numbers (1 Error to 5 Verbose): the result is above
 * zero when the first is the more verbose, zero when they are equal.
 */
public final class AVPLog$LogLevel$EnumUnboxingSharedUtility
{
	public static int compareTo( int level, int other )
	{
		return level - other;
	}
}
