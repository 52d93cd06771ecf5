/*
 * Prefixes each message with the product name and a short date with medium time, then prints it to
 * System.out, which LogConsole may have redirected to a file.
 */
package com.calvitro.maxreport.logging;

import com.calvitro.licensing.core.SoftdogConfig;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class Logger {

	private static DateFormat dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.SHORT, DateFormat.MEDIUM);

    /**
     * Example: level 0x03 makes error (3&1 is 1) and warn (3&3 is 3) true but trace false, since
     * 3&7 is 3, not 7; the flags are fixed when Logger loads.
     */
    public static final boolean errorEnabled = (LogConsole.level & LogConsole.LEVEL_ERROR) == LogConsole.LEVEL_ERROR;
    public static final boolean warnEnabled = (LogConsole.level & LogConsole.LEVEL_WARN) == LogConsole.LEVEL_WARN;
    public static final boolean traceEnabled = (LogConsole.level & LogConsole.LEVEL_TRACE) == LogConsole.LEVEL_TRACE;

    public static void log(String message) {
        message = new String(SoftdogConfig.productName + " :" +
                             dateFormat.format(new Date()) + ":  " + message);
        write(message, true);
    }

    /**
     * The flag picks println or print; log always passes true, so every message ends with a line
     * break.
     */
    private static void write(String message,boolean write) {
    	if (write)
    		System.out.println(message);
    	else 
    		System.out.print(message);
    }

    public static PrintStream getStream() {
        return LogConsole.getStream();
    }
}
