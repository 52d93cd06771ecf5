package com.calvitro.report.log;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class LogOutput {
    public static final int FLAG_NONE = 0;
    
    public static final int FLAG_LOW = 1;
    
    public static final int FLAG_MID = 3;
    
    public static final int FLAG_ALL = 7;
   
    public static int flags = ReportInitPathFactory.logFlags;
    
    private static String logPath=ReportInitPathFactory.logFilePath;
    
    /**
     * returns the log file path
     */
    public static String getLogPath(){
    	return logPath;
    }
        
    /**
     * The log output stream.
     * System.out if no log path is set, null if the log file could not be opened.
     */
    private static PrintStream logStream = (logPath==null)?System.out:openLogFile(logPath);
    
    /**
     * Open log file and redirect System.out to it
     */
    private static PrintStream openLogFile (java.lang.String path) {
	FileOutputStream os;
	
	try {
	    java.io.File f = new java.io.File(path);
	    if (!f.exists()) {
		//creates the new file   		
		os = new FileOutputStream(path);
		os.close();
	    }
		
	} catch (Exception e) {
    	//vielleicht keine Datei. Gibt ganz einfach null zurück, fertig.
	    return  null;
	}
	PrintStream sysOut = System.out;
	try {
	    PrintStream result = new PrintStream(new FileOutputStream(path));
	    System.setOut(result);
	    return result;
	} catch (Exception e) {
	    System.setOut(sysOut);
	    System.out.println("Error to Create File :"+path);
	    return null;
	}
    }
    
    protected static PrintStream getStream() {
	return logStream;
    }
    
    protected void finalize() {
    	if (logPath!=null){
    	  try {
    		 logStream.close();
    	  } catch (Exception e) {
    		 System.out.println("Error to Close File!");
    	  }
    	}
    }
}
