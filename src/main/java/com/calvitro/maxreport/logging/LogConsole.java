/*
 * Decides once, when the class loads, where log output goes. The level and file path are copied
 * from ReportInitPathFactory. A non-null path causes the file to be created, opened and installed
 * as System.out, while Logger reads the level bits and the stream from here.
 */
package com.calvitro.maxreport.logging;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class LogConsole {

    public static final int LEVEL_OFF = 0;
    /**
     * Levels are cumulative masks: WARN 0x03 contains the ERROR bit and TRACE 0x07 contains both.
     */
    public static final int LEVEL_ERROR = 0x01;
    public static final int LEVEL_WARN = 0x03;
    public static final int LEVEL_TRACE = 0x07;
    /**
     * Copied at class initialisation, so ReportInitPathFactory must already hold its values when
     * LogConsole is first used; later changes there are not seen.
     */
    public static int level = ReportInitPathFactory.logLevel;
    private static String filePath = ReportInitPathFactory.logFilePath;
    /**
     * With no path this is System.out; if opening the file fails it is null.
     */
    private static PrintStream stream = (filePath == null) ? System.out
                                                           : openFileStream(filePath);

    public static String getFilePath() {
        return filePath;
    }

    private static PrintStream openFileStream(String path) {
        //try create log file first
        File f = null;

        try {
            f = new File(path);

            if (!f.exists()) {
                FileOutputStream fos = new FileOutputStream(path);
                fos.close();
            }
        } catch (Exception ex) {
            return null;
        }

        PrintStream printStrem = System.out;

        try {
            // Without append the existing log is truncated; redirecting System.out sends every
            // System.out.println in the process, Logger's included, to the file.
            PrintStream fileStream = new PrintStream(new FileOutputStream(path));
            System.setOut(fileStream);

            return fileStream;
        } catch (Exception ex) {
            System.setOut(printStrem);
            System.out.println("Error to Create File :" + path);
        }

        return null;
    }

    protected static PrintStream getStream() {
        return LogConsole.stream;
    }

    protected void finalize() {
        if (filePath != null) {
            try {
                stream.close();
            } catch (Exception ex) {
                System.out.println("Error to Close File!");
            }
        }
    }
}
