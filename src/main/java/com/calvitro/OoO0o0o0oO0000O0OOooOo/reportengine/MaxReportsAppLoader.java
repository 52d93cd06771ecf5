/*
 * Loads the report application settings from a properties file and pushes them into static fields
 * of ReportConfig, ReportConfig2 and ReportManager. The settings are the engine config folder, the
 * engine and project file names, and the distribution server address. The loader checks that both
 * named files exist, assigns every static path and name, and only then calls
 * ReportManager.getInstance(). startReportAppService is a separate step that wraps a new
 * AutorunDispatcher in a PollThread and starts it.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.reportengine;

import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ReportManager;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.util.PollThread;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.util.ReportConfig;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.util.ReportConfig2;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class MaxReportsAppLoader {
   public static String MaxReports_AppConfigFile = "sys_report_app.properties";
   /**
    * Created on the first start and kept, so later starts call start() on this same object.
    */
   private PollThread autorunService = null;
   /**
    * 初始化应用资源，加载报表引擎配置和报表项目
    */
   public void loadMaxReportsAppConfig() throws Exception {
      Properties props = null;
      InputStream is = null;
      String conf_file = "sys_report_app.properties";
      props = new Properties();
      if (MaxReports_AppConfigFile != null && MaxReports_AppConfigFile.length() > 0) {
         conf_file = MaxReports_AppConfigFile;
      }
      // A missing or unreadable file ends the load after a stderr message, with no exception to
      // the caller and no static config changed.
      try {
         is = new FileInputStream(conf_file);
         props.load(is);
      } catch (Exception ex) {
         System.err.println("Read " + "sys_report_app.properties path error,please check it!");
         return;
      } finally {
         // Close errors are swallowed so they cannot mask the outcome of loading.
         try {
            if (is != null) {
               is.close();
            }
         } catch (Exception ex1) {
         }
      }

      if (props != null) {
         //加载报表引擎配置文件目录
         String reportconfigpath = "";
         String config_file = "sys_report.properties";
         String projects_config = "maxreportprojects.xml";
         String value = props.getProperty("maxreportconfpath");
         if (value != null) {
            reportconfigpath = value;
         }
         // A non-empty folder gets a trailing separator so it can be joined by plain
         // concatenation, e.g. "conf" becomes "conf/" and then "conf/sys_report.properties" on
         // Unix; an empty folder leaves names relative to the working directory.
         if (reportconfigpath != null && reportconfigpath.length() > 0 &&
             !reportconfigpath.endsWith(File.separator)) {
            reportconfigpath = reportconfigpath + File.separator;
         }
         //获取报表引擎配置文件名称
         value = props.getProperty("maxreportconfig");
         if (value != null) {
            config_file = value;
         }
         //获取报表项目配置文件名称
         value = props.getProperty("maxprojectsconfig");
         if (value != null) {
            projects_config = value;
         }
         //加载报表分发服务IP地址
         value = props.getProperty("reportserverip");
         // Each server setting is overwritten only when its key is present; otherwise ReportConfig
         // keeps its current value.
         if (value != null) {
            ReportConfig.serverIp = value;
         }
         //加载报表分发服务端口
         value = props.getProperty("reportserverport");
         if (value != null) {
            ReportConfig.serverPort = value;
         }
         //加载报表分发服务配置
         value = props.getProperty("reportservercontext");
         if (value != null) {
            ReportConfig.serverContext = value;
         }

         // Both files must exist before any engine or manager field is set, but the server
         // settings above are already applied when this throws.
         File file = new File(reportconfigpath + config_file);
         if (!file.exists()) {
            throw new Exception("file " + config_file + " can not exists!");
         }
         file = new File(reportconfigpath + projects_config);
         if (!file.exists()) {
            throw new Exception("file " + projects_config + " can not exists!");
         }

         String rptpath = reportconfigpath;
         if (rptpath != null && rptpath.length() > 0 && !rptpath.endsWith(File.separator)) {
            rptpath += File.separator;
         }
         System.out.println(ReportConfig.productName + " : Loading report project!");
         //加载报表项目
         ReportConfig2.pathPrefix = rptpath;
         ReportConfig2 rptconfig = ReportConfig2.getInstance();
         ReportConfig2.configFileName = config_file;
         rptconfig.reloadConfig();
         ReportInitPathFactory.initPaths();
         ReportManager.pathPrefix = rptpath;
         ReportManager.projectsConfigFileName = projects_config;
         ReportManager.multiProjects = rptconfig.isMaxReportsMultiProjects();
         //初始化报表管理器
         ReportManager.getInstance();
      }

   }

   /**
    * 启动技术任务调度服务
    */
   public void startReportAppService() {
      System.out.println(ReportConfig.productName + " : Starting autorun service.");
      // A new dispatcher is built on every call, but it is used only when no PollThread exists
      // yet.
      AutorunDispatcher autorunjob = new AutorunDispatcher();
      if (autorunService == null) {
         autorunService = new PollThread(autorunjob);
      }
      autorunService.start();
   }

}
