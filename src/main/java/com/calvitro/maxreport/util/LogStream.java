/*
 * Holds the process-wide log level and output stream, both read once from ReportInitPathFactory
 * when the class loads. With a log path set, the file is opened and System.out is redirected to
 * it, so plain println calls elsewhere also land in the file.
 */
package com.calvitro.maxreport.util;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class LogStream {

    public static final int LEVEL_NONE = 0;

    public static final int LEVEL_ERROR = 1;

    public static final int LEVEL_WARN = 3;

    public static final int LEVEL_INFO = 7;

    public static int level = ReportInitPathFactory.logLevel;

    /**
     * A null path keeps logging on the console.
     */
    private static String logPath = ReportInitPathFactory.logPath;

    private static PrintStream logStream = null;

    static {
        // Becomes null when opening the file fails, so getLogStream callers can receive null.
        logStream = (logPath != null) ? openLogFile(logPath) : System.out;
    }

    public static String getLogPath() {
        return logPath;
    }

    private static PrintStream openLogFile(String logPath) {
        PrintStream logStream = null;
        File logFile = null;

        try {
            logFile = new File(logPath);
            // Creates an empty file first, so a bad path fails here and returns null without
            // touching System.out.
            if (!logFile.exists()) {
                FileOutputStream fos = new FileOutputStream(logPath);
                fos.close();
            }
        } catch (Exception e) {
            return null;
        }

        PrintStream oldSystemOut = System.out;

        try {
            // This truncates any existing content, because the stream is not opened in append
            // mode.
            logStream = new PrintStream(new FileOutputStream(logPath));
            System.setOut(logStream);
        } catch (Exception e) {
            // Restores the console so the error message below is visible.
            System.setOut(oldSystemOut);
            System.out.println("Error to Create File :" + logPath);
            return null;
        }

        return logStream;
    }

    protected static PrintStream getLogStream() {
        return logStream;
    }

    /**
     * Runs only if an instance is created and collected; the static stream itself is shared by all
     * callers.
     */
    protected void finalize() {
        if (logPath != null) {
            try {
                logStream.close();
            } catch (Exception e) {
                System.out.println("Error to Close File!");
            }
        }
    }

}
