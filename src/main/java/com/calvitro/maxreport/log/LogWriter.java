package com.calvitro.maxreport.log;

import com.calvitro.maxreport.common.LogLabel;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class LogWriter {

	  	private static DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM);
	  	
	  	public static final boolean levelBasicEnabled = ((LogFileOutput.logLevel & LogFileOutput.LEVEL_BASIC) == LogFileOutput.LEVEL_BASIC);
	    	
	  	public static final boolean levelStandardEnabled = ((LogFileOutput.logLevel & LogFileOutput.LEVEL_STANDARD) == LogFileOutput.LEVEL_STANDARD);

	  	public static final boolean levelVerboseEnabled = ((LogFileOutput.logLevel & LogFileOutput.LEVEL_VERBOSE) == LogFileOutput.LEVEL_VERBOSE);
		
	    public static void logMessage(String message) {
	    	message = new String (LogLabel.label + " :"+ dateFormat.format( new Date()) + ":  " +  message);
	        printMessage(message, true);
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
