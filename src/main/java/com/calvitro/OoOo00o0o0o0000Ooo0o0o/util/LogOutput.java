package com.calvitro.OoOo00o0o0o0000Ooo0o0o.util;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class LogOutput {

	public static final int LEVEL_NONE = 0x00000000;
	public static final int LEVEL_BIT1 = 0x00000001;
	public static final int LEVEL_BIT2 = 0x00000003;
	public static final int LEVEL_BIT3 = 0x00000007;					
	public static int logLevel = ReportInitPathFactory.logLevel;
	private static String logPath = ReportInitPathFactory.logPath; 
										// Path to log file, or null for std out
	private static PrintStream logStream = (logPath == null) ? 
						System.out : openLogFile(logPath);

	public static String getLogPath() {
		return logPath;
	}

	/** Create the log file and redirect std out to it; null on failure */
	private static PrintStream openLogFile(String logPath) {
		try {
			File file = new File(logPath);
			if(!file.exists()) {
				/* First create a file */
				FileOutputStream creatFile = new FileOutputStream(logPath);
				creatFile.close();
			} 
		} catch(Exception e) {
			return null;
		}
		/* Secondly re_direct out put stream to the file */
		PrintStream rePrint;
		PrintStream oldPrint = System.out;
		try {
			rePrint = new PrintStream(new FileOutputStream(logPath));
			System.setOut(rePrint);
			return (rePrint);
		} catch (Exception e) {
			System.setOut(oldPrint);
			System.out.println("Error to Create File :" + logPath);
			return null;
		}
	}

	protected static PrintStream getLogStream() {
		return logStream;
	}
	
	protected void finalize() {
		if (logPath != null) {
			try {
				logStream.close();
			}
			catch (Exception e) {
				System.out.println("Error to Close File!");
			}
		}
	}

}
