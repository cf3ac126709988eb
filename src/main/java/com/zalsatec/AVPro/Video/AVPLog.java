/*
 * Filters and writes the library's log messages. Each public level method passes its level to
 * Print, which drops the message when that level is more verbose than s_iLogLevel; otherwise Print
 * prefixes the level name and writes the message at the matching android.util.Log priority. The
 * pattern overloads run MessageFormat before the level check, so they format even messages that
 * end up dropped.
 */
package com.zalsatec.AVPro.Video;

import android.util.Log;

import java.text.MessageFormat;

/**
 * Logging for the library: every message goes to android.util.Log under the tag "AVProVideo" when
 * its level is at or below the current level. A message alone is printed as it is; a pattern with
 * arguments is formatted with MessageFormat.
 */
public final class AVPLog
{
	// Levels as numbers, in the order of CompareLogLevels
	static final int LogLevel_Error = 1;
	static final int LogLevel_Warning = 2;
	static final int LogLevel_Info = 3;
	static final int LogLevel_Debug = 4;
	static final int LogLevel_Verbose = 5;

	/**
	 * Indexed by the level number, so slot 0 is unused and a level outside 0 to 5 throws an index
	 * exception in BuildLogMessage.
	 */
	private static final String[] s_LevelNames = { "", "Error", "Warning", "Info", "Debug", "Verbose" };

	/**
	 * With this default, Error, Warning and Info are printed, and Debug and Verbose are dropped
	 * until the level is raised.
	 */
	static int s_iLogLevel = LogLevel_Info;

	/**
	 * Compares two levels given as their numbers (1 Error to 5 Verbose): the result is above zero
	 * when the first is the more verbose, zero when they are equal.
	 */
	public static int CompareLogLevels( int level, int other )
	{
		return level - other;
	}

	public static String BuildLogMessage( String message, int level )
	{
		// For example, message "open" at level 2 gives "[Warning] open".
		return "[" + s_LevelNames[level] + "] " + message;
	}

	private static void Print( int level, String message )
	{
		// With the default level 3, a Debug message gives 3 - 4 < 0 and is dropped, while a
		// Warning gives 3 - 2 > 0 and is printed.
		if( CompareLogLevels( s_iLogLevel, level ) < 0 )
		{
			return;
		}
		// Any level number other than 1 to 4 is written at VERBOSE priority.
		Log.println( ( level == LogLevel_Error ) ? Log.ERROR : ( level == LogLevel_Warning ) ? Log.WARN : ( level == LogLevel_Info ) ? Log.INFO : ( level == LogLevel_Debug ) ? Log.DEBUG : Log.VERBOSE,
					 "AVProVideo", BuildLogMessage( message, level ) );
	}

	public static void Verbose( String message ) { Print( LogLevel_Verbose, message ); }
	public static void Verbose( String pattern, Object... args ) { Print( LogLevel_Verbose, MessageFormat.format( pattern, args ) ); }
	public static void Debug( String message ) { Print( LogLevel_Debug, message ); }
	public static void Debug( String pattern, Object... args ) { Print( LogLevel_Debug, MessageFormat.format( pattern, args ) ); }
	public static void Info( String message ) { Print( LogLevel_Info, message ); }
	public static void Info( String pattern, Object... args ) { Print( LogLevel_Info, MessageFormat.format( pattern, args ) ); }
	public static void Error( String message ) { Print( LogLevel_Error, message ); }
	public static void Error( String pattern, Object... args ) { Print( LogLevel_Error, MessageFormat.format( pattern, args ) ); }
}
