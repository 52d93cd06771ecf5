package com.calvitro.maxreport.log;

import com.calvitro.tokenizer.LicenseChecker;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class Logger {

	  	private static DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM);
	  	
	  	public static final boolean levelBasicEnabled = ((LogFileOutput.logLevel & LogFileOutput.LEVEL_BASIC) == LogFileOutput.LEVEL_BASIC);
	    	
	  	public static final boolean infoEnabled = ((LogFileOutput.logLevel & LogFileOutput.LEVEL_STANDARD) == LogFileOutput.LEVEL_STANDARD);

	  	public static final boolean debugEnabled = ((LogFileOutput.logLevel & LogFileOutput.LEVEL_VERBOSE) == LogFileOutput.LEVEL_VERBOSE);

	  	public static final boolean enabled = infoEnabled;

	  	public static final boolean traceEnabled = debugEnabled;
		
	    public static synchronized void log(String message) {
	    	message = new String (LicenseChecker.appName + " :"+ dateFormat.format( new Date()) + ":  " +  message);
	        printMessage(message, true);
	    }
	    
	    public static void error(String message) {
	    	log(message);
	    }
	    
	    private static void printMessage(String message, boolean newLine) {
	        if (newLine) {
	        	System.out.println(message);
	        } else {
	        	System.out.print(message);
	        }
	    }
	    
	    
	    public static PrintStream getLogStream() {
	        return LogFileOutput.getLogStream();
	    }
	    
}
