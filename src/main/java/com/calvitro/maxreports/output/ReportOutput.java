/*
 * Picks the log destination once, at class load. With no log path from ReportInitPathFactory it
 * uses System.out; otherwise it opens the file and installs it as System.out. ReportLog reads the
 * level and the stream from here.
 */
package com.calvitro.maxreports.output;

import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ReportOutput
{
  public static final int LEVEL_OFF = 0;
  public static final int LEVEL_BASIC = 1;
  public static final int LEVEL_DETAIL = 3;
  public static final int LEVEL_DEBUG = 7;
  public static int logLevel = ReportInitPathFactory.logLevel;
  private static String logPath = ReportInitPathFactory.logFilePath;
  private static PrintStream logStream = logPath == null ? System.out : openLogFile(logPath);

  public static String getLogPath()
  {
    return logPath;
  }

  // Creates the log file if needed and redirects System.out to it.
  private static PrintStream openLogFile(String path)
  {
    try
    {
      File file = new File(path);
      if (!file.exists())
      {
        FileOutputStream out = new FileOutputStream(path);
        out.close();
      }
    }
    catch (Exception e)
    {
      // If the file cannot be created, System.out stays unchanged and the stored stream becomes
      // null.
      return null;
    }
    PrintStream previous = System.out;
    try
    {
      // FileOutputStream without append truncates the file, so each class load starts the log
      // empty.
      PrintStream stream = new PrintStream(new FileOutputStream(path));
      System.setOut(stream);
      return stream;
    }
    catch (Exception e)
    {
      System.setOut(previous);
      System.out.println(new StringBuffer().append("Error to Create File :").append(path).toString());
    }
    return null;
  }

  protected static PrintStream getStream()
  {
    return logStream;
  }

  protected void finalize()
  {
    // Runs only when an instance is garbage collected, and closes the stream only when a file path
    // was configured.
    if (logPath != null)
      try
      {
        logStream.close();
      }
      catch (Exception e)
      {
        System.out.println("Error to Close File!");
      }
  }
}
