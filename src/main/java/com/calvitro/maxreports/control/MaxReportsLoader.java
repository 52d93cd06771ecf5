/*
 * Loads the report application's settings from a properties file and copies the server address,
 * port and context into AppConfig static fields. It checks that the report config and projects
 * files exist in the configured directory, then points ReportConfig and ReportManager at that
 * directory and file names before triggering their loading. A separate method starts a
 * HeartbeatThread that runs an AutoRunTask.
 */
package com.calvitro.maxreports.control;

import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.AppConfig;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.HeartbeatThread;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.ReportConfig;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ReportManager;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class MaxReportsLoader
{
  /**
   * Public and static so callers can choose another file before loading; a null or empty value
   * falls back to the default name.
   */
  public static String MaxReports_AppConfigFile = "sys_report_app.properties";
  private HeartbeatThread autoRunService = null;

  public void loadMaxReportsAppConfig()
    throws Exception
  {
    InputStream inputStream = null;
    Properties props = new Properties();
    String configFile = "sys_report_app.properties";
    if ((MaxReports_AppConfigFile != null) && (MaxReports_AppConfigFile.length() > 0))
    {
      configFile = MaxReports_AppConfigFile;
    }
    try {
      // A relative name resolves against the process working directory.
      inputStream = new FileInputStream(configFile);
      props.load(inputStream);
    } catch (Exception e) {
      System.err
        .println("Read sys_report_app.properties path error,please check it!");
      // The error is printed and the original exception rethrown; the finally block still closes
      // the stream.
      throw e;
    } finally {
      try {
        if (inputStream != null)
          inputStream.close();
      }
      catch (Exception ignored)
      {
      }
    }
    if (props != null)
    {
      String reportConfigName = "sys_report.properties";
      String projectsConfigName = "maxreportprojects.xml";
      String confPath = "";

      String value = props.getProperty("maxreportconfpath");
      if (value != null) {
        confPath = value;
      }

      // Adds a trailing separator so names can be appended, e.g. "conf" becomes "conf/" on Unix,
      // giving "conf/sys_report.properties"; an empty path stays empty, so the files resolve
      // against the working directory.
      if ((confPath != null) && (confPath.length() > 0) && 
        (!confPath.endsWith(File.separator))) {
        confPath = confPath + File.separator;
      }

      value = props.getProperty("maxreportconfig");
      if (value != null) {
        reportConfigName = value;
      }

      value = props.getProperty("maxprojectsconfig");
      if (value != null) {
        projectsConfigName = value;
      }

      value = props.getProperty("reportserverip");
      if (value != null) {
        AppConfig.hostAddress = value;
      }

      value = props.getProperty("reportserverport");
      if (value != null) {
        AppConfig.serverPort = value;
      }

      value = props.getProperty("reportservercontext");
      if (value != null) {
        AppConfig.contextPath = value;
      }

      // Both files are checked before ReportConfig or ReportManager are changed, although
      // AppConfig fields were already overwritten above.
      File file = new File(confPath + reportConfigName);
      if (!file.exists()) {
        throw new Exception("file " + reportConfigName + " can not exists!");
      }
      file = new File(confPath + projectsConfigName);
      if (!file.exists()) {
        throw new Exception("file " + projectsConfigName + 
          " can not exists!");
      }

      String dirWithSeparator = confPath;
      if ((dirWithSeparator != null) && (dirWithSeparator.length() > 0) && 
        (!dirWithSeparator.endsWith(File.separator))) {
        dirWithSeparator = dirWithSeparator + File.separator;
      }
      System.out.println(AppConfig.appName + 
        " : Loading report project!");
      // The directory and file name must be set before reload() so the reload reads the chosen
      // file.
      ReportConfig.outputDir = dirWithSeparator;
      ReportConfig reportConfig = ReportConfig.getInstance();

      ReportConfig.defaultConfigFileName = reportConfigName;
      reportConfig.reload();
      ReportInitPathFactory.initPaths();

      ReportManager.outputDir = dirWithSeparator;
      ReportManager.projectsConfigFileName = projectsConfigName;
      // Read from the freshly reloaded config, so these assignments must follow reload().
      ReportManager.multiProjects = reportConfig.isMaxReportsMultiProjects();
      ReportManager.getInstance();
    }
  }

  public void startReportAppService() {
    System.out.println(AppConfig.appName + " : Starting autorun service.");
    AutoRunTask autoRunTask = new AutoRunTask();
    // The thread is created only once; a fresh AutoRunTask is built on every call, but only the
    // first one is passed to the thread.
    if (this.autoRunService == null) {
      this.autoRunService = new HeartbeatThread(autoRunTask);
    }
    this.autoRunService.start();
  }
}
