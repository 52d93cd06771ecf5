/*
 * Writes messages prefixed with the product name and a timestamp to System.out. Reading
 * LogOutput.flags in the static fields initializes LogOutput, which may already have redirected
 * System.out to its log file.
 */
package com.calvitro.report.log;

import com.calvitro.csvtokens.ReportConfig;

import java.io.PrintStream;
import java.text.DateFormat;

public class MessageLog {
       /**
        * DateFormat is not thread-safe; only the synchronized log method uses it.
        */
       private static DateFormat dateFormat = DateFormat.getDateTimeInstance (
	    								DateFormat.SHORT,
	    								DateFormat.MEDIUM);

	public static final boolean lowBitSet = ((LogOutput.flags & LogOutput.FLAG_LOW)==LogOutput.FLAG_LOW);
	/**
	 * FLAG_MID is 3, so this needs both low bits: flags 3 gives true here, while threeBitsSet
	 * stays false.
	 */
	public static final boolean twoBitsSet = ((LogOutput.flags & LogOutput.FLAG_MID)==LogOutput.FLAG_MID);
	public static final boolean threeBitsSet = ((LogOutput.flags & LogOutput.FLAG_ALL)==LogOutput.FLAG_ALL);
 
    /**
     * logging with product name and timestamp, followed by a newline.
     */
    public static synchronized void log (String message) {        	
    	//add time stamp
    	message=new String(new StringBuffer().append(ReportConfig.productName)
    	.append(" :")
    	.append(dateFormat.format(new java.util.Date()))
    	.append(":  ")
    	.append(message).toString());    	
    	print (message,true);
    }
                	
    /**
     * print to System.out, optionally followed by a newline
     */
    private static void print (String str, boolean addNewline) {
	if (addNewline) {
	     System.out.println (str);
	} else {
	     System.out.print (str);
	}
    }
    
    /**
     * get log output stream.
     */
    public static PrintStream getOut() {
	// System.out when no log path is set, or null when the log file could not be opened.
	return LogOutput.getStream();
    }
}
