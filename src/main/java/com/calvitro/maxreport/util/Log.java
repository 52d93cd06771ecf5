/*
 * Formats log messages as the application name, a timestamp and the text, and prints them to
 * standard output. Reading LogStream.level below initializes LogStream first, which may already
 * have redirected System.out to the log file.
 */
package com.calvitro.maxreport.util;

import com.calvitro.archive.AppInfo;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class Log {

    /**
     * 3 and 2 are DateFormat.SHORT for the date and MEDIUM for the time.
     */
    private static DateFormat dateFormat = DateFormat.getDateTimeInstance(
            3, 2);

    public static final boolean isErrorEnabled = (LogStream.level & 0x1) == 1
;

    /**
     * Each flag needs all of its mask bits set: level 3 gives 3 & 3 = 3, so warn is on, but 3 & 7
     * = 3, so info is off.
     */
    public static final boolean isWarnEnabled = (LogStream.level & 0x3) == 3
;

    public static final boolean isInfoEnabled = (LogStream.level & 0x7) == 7;

    public static void logMessage(String message) {

        message = new String(AppInfo.appName + " :" + dateFormat.format(new Date())
                + ":  " + message);

        print(message, true);
    }

    private static void print(String message, boolean printNewline) {
        if (printNewline) {
            System.out.println(message);
        } else {
            System.out.print(message);
        }
    }

    public static PrintStream getOutput() {
        return LogStream.getLogStream();
    }

}
