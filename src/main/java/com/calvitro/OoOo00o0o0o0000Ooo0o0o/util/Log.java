/*
 * Timestamped console logging: logMessage puts the application name and the current date and time
 * in front of each message and prints the result with a newline to standard output. The three
 * flags are read once from LogOutput's level mask when the class loads, and getStream hands out
 * LogOutput's stream.
 */
package com.calvitro.OoOo00o0o0o0000Ooo0o0o.util;

import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.AppConfig;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class Log {

	private static DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	/**
	 * Each flag is true only when every bit of its mask is set in logLevel, and it is computed
	 * just once, at class initialization.
	 */
	public static final boolean bit1Set = (LogOutput.logLevel & LogOutput.LEVEL_BIT1) ==
			LogOutput.LEVEL_BIT1;
	public static final boolean bit2Set = (LogOutput.logLevel & LogOutput.LEVEL_BIT2) ==
			LogOutput.LEVEL_BIT2;
	public static final boolean bit3Set = (LogOutput.logLevel & LogOutput.LEVEL_BIT3) ==
			LogOutput.LEVEL_BIT3;

	/******************** <Output Methods> ********************/

	/** Log output */
	public static void logMessage(String logString) {
		// The result is the app name, " :", the short date and medium time, ":  ", then the
		// message.
		logString = new String(AppConfig.appName + " :" +
				dateFormat.format(new Date()) + ":  " + logString);
		print(logString, true);
	}

	/** Print to standard output, with or without a trailing newline */
	private static void print(String logString , boolean newline) {
		if (newline) System.out.println(logString);
		else System.out.print(logString);
	}

	public static PrintStream getStream() {
		return LogOutput.getLogStream();
	}

	/******************** </Output Methods> ********************/

}
