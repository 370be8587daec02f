/*
 * Prints protocol messages to standard output, tagged with their level; log never tests debug
 * itself, so the level filter holds only where callers check debug(level) first.
 */
package com.norsavan.protocol.log;

/**
 * Console log of the protocol library. A message of a level is printed when Debug is on and the
 * level is at least Default_LogLevel.
 */
public class LogUtil {

	public static int Default_LogLevel = 0;

	public static boolean Debug = true;

	public static boolean debug(int level) {
		return Debug && level >= Default_LogLevel;
	}

	public static void log(String msg, int level) {
		System.out.println("[" + level + "] " + msg);
	}
}
