/*
 * Writes timestamped lines to System.out and exposes level flags derived from
 * ReportOutput.logLevel. ReportOutput may redirect System.out to a file, so these lines follow
 * that redirection.
 */
package com.calvitro.maxreports.output;

import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Date;

public class ReportLog
{
  private static DateFormat dateFormat = DateFormat.getDateTimeInstance(3, 2);
  /**
   * Each flag needs every bit of its level, so logLevel 3 enables basic and detail but not debug,
   * because 3 & 7 is 3. The flags are final and keep the level read when this class loads.
   */
  public static final boolean basicEnabled = (ReportOutput.logLevel & 0x1) == 1;
  public static final boolean detailEnabled = (ReportOutput.logLevel & 0x3) == 3;
  public static final boolean debugEnabled = (ReportOutput.logLevel & 0x7) == 7;

  public static void logReport(String message)
  {
    message = new String(new StringBuffer().append("MaxReports :").append(dateFormat.format(new Date())).append(":  ").append(message).toString());
    writeLine(message, true);
  }

  private static void writeLine(String message, boolean newLine)
  {
    if (newLine)
      System.out.println(message);
    else
      System.out.print(message);
  }

  public static PrintStream getStream()
  {
    return ReportOutput.getStream();
  }
}
