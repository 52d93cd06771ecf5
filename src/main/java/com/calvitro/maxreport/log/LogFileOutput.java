/*
 * Sets up a shared log stream when the class loads, taking the level and file path from
 * ReportInitPathFactory. With no path, logs go to System.out. Otherwise the file is created if
 * absent, opened for writing from its start, and installed as System.out, so later console output
 * also lands in the file. If opening fails, the stream is null.
 */
package com.calvitro.maxreport.log;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class LogFileOutput {

	public static final int LEVEL_OFF      = 0;
	public static final int LEVEL_BASIC    = 1;
	public static final int LEVEL_STANDARD = 3;
	public static final int LEVEL_VERBOSE  = 7;	
	
	public static int logLevel  =  ReportInitPathFactory.logLevel;
	
	private static String logFilePath = ReportInitPathFactory.logFilePath;
	
	public static String getLogFilePath(){
		return logFilePath;
	}
	
	/**
	 * Must stay declared after logFilePath, because static initializers run in order and the path
	 * would still be null above it.
	 */
	private static PrintStream logStream = (logFilePath == null) ? System.out : openLogFile(logFilePath);
	
    private static PrintStream openLogFile(String fileName) {
        try {
        	File file = new File(fileName);
            if (!file.exists()) {
    			FileOutputStream fileOut = new FileOutputStream(fileName);
    			fileOut.close();
            }
        } catch (Exception ex) {
            return null;
        }
        
        PrintStream originalOut = System.out;
        try {
           PrintStream newPrintStream =
      		 new PrintStream(new FileOutputStream(fileName));
           System.setOut(newPrintStream);
           return newPrintStream;
        } catch (Exception ex2) {
           System.setOut(originalOut);
           System.out.println("Error to Create File :"+fileName);
           return null;
        }       
    }		
	
	
    protected static PrintStream getLogStream() {
        return logStream;
    }
	
    /**
     * Closes the shared static stream when an instance is finalized; if the stream is null, the
     * close throws and only an error message is printed.
     */
    protected void finalize() {

        if (logFilePath != null) {
            try {
                logStream.close();	
            } catch (Exception ex2) {
                System.out.println("Error to Close File!");
             }
        }    	
    	
    }

}
