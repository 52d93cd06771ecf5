/*
 * Loads the engine settings from a properties file and derives the config directory, the two
 * config file names and the report server address. It then checks that both files exist and passes
 * the paths, in order, to ProjectRegistry, ReportInitPathFactory and AutorunConfig.
 * startReportAppService wraps an AutorunDispatcher in an AutorunService and starts it. The load
 * step assigns AutorunConfig's static paths before calling getInstance, and the dispatcher later
 * reads its groups through that same accessor.
 */
package com.calvitro.maxreports.autorun;

import com.calvitro.maxreports.report.AutorunConfig;
import com.calvitro.maxreports.service.ReportServerConfig;
import com.calvitro.maxreports.service.ProjectRegistry;
import com.calvitro.maxreports.service.AutorunService;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * MAX-REPORTS引擎框架单独调度类
 */
public class MaxReportsConfigLoader {
  
  /**
   * 引擎配置文件名称
   */
  public static String MaxReports_AppConfigFile = "sys_report_app.properties";
  
  /**
   * 引擎自动调度器
   */
  private AutorunService autorunTask        = null;
  
 /**
  * 装载引擎配置文件
  * @throws Exception
  */
  public void loadMaxReportsAppConfig() throws Exception {

    InputStream configurationStream = null;
    Properties defaultProperties    = null;
    String     configFilePath       = null;
    
    defaultProperties = new Properties();
    // The literal is used only when the public static name is null or empty. A relative name
    // resolves against the process working directory.
    configFilePath    = "sys_report_app.properties";
    
    if ( MaxReports_AppConfigFile != null &&
         MaxReports_AppConfigFile.length() > 0 )
      configFilePath = MaxReports_AppConfigFile;    

    try {
      configurationStream = new FileInputStream( configFilePath );
      // Import the properties from the properties file.
      defaultProperties.load( configurationStream );
    } catch ( Exception error ) {
      // A missing or unreadable file prints a message and returns without throwing, so the caller
      // cannot tell it failed. The server settings keep whatever values they already had.
      System.err.println("Read sys_report_app.properties path error,please check it!");
      return;
    } finally {
      // Errors while closing are ignored so they cannot hide the outcome of the load.
      try {
        if ( configurationStream != null)
          configurationStream.close();
      }
      catch ( Exception close_error ) {}
    }    

    if ( defaultProperties != null ) {

      // These defaults apply when a key is absent. An empty directory makes both file names
      // resolve against the working directory.
      String  maxreportConfPath     = ""; //$NON-NLS-1$
      String  maxreportConfigFile   = "sys_report.properties"; //$NON-NLS-1$
      String  maxreportProjectFile  = "maxreportprojects.xml"; //$NON-NLS-1$
      String  propertyValue;
      File    PropFile;

      propertyValue = defaultProperties.getProperty("maxreportconfpath"); //$NON-NLS-1$
      if ( propertyValue != null ) {
        maxreportConfPath = propertyValue;
      }

      // Only non-empty values are normalised. For example, "conf" becomes "conf/" on Unix, so the
      // config file resolves to "conf/sys_report.properties".
      if ( maxreportConfPath != null &&
          maxreportConfPath.length() > 0 && ! (maxreportConfPath.endsWith(File.separator)) ) {
        maxreportConfPath = maxreportConfPath + File.separator;
      }      
      
      propertyValue = defaultProperties.getProperty("maxreportconfig"); //$NON-NLS-1$
      if ( propertyValue != null ) {
        maxreportConfigFile = propertyValue;
      }

      propertyValue = defaultProperties.getProperty("maxprojectsconfig"); //$NON-NLS-1$
      if ( propertyValue != null ) {
        maxreportProjectFile = propertyValue;
      } 
      
      // The IP, port and context are copied as raw strings into ReportServerConfig statics. The
      // port is not parsed here, and absent keys leave the earlier values in place.
      propertyValue = defaultProperties.getProperty("reportserverip"); //$NON-NLS-1$
      if ( propertyValue != null ) {
        ReportServerConfig.serverIp = propertyValue;
      }       
      
      propertyValue = defaultProperties.getProperty("reportserverport"); //$NON-NLS-1$
      if ( propertyValue != null ) {
        ReportServerConfig.serverPort = propertyValue;
      } 
      
      propertyValue = defaultProperties.getProperty("reportservercontext"); //$NON-NLS-1$
      if ( propertyValue != null ) {
        ReportServerConfig.serverContext = propertyValue;
      }       
      
      // This only checks that the file exists; it is not read here. The exception message names
      // the file but not the directory.
      PropFile = new File(maxreportConfPath + maxreportConfigFile );
      if (!PropFile.exists()) {
        throw new Exception( "file " + maxreportConfigFile + " can not exists!" );
      }
              
      PropFile = new File(maxreportConfPath + maxreportProjectFile);
      if (!PropFile.exists()) {
        throw new Exception( "file " + maxreportProjectFile + " can not exists!" );
      }                
        
      String projectConfigFilePath = maxreportConfPath;
      
      if ( projectConfigFilePath != null && 
          projectConfigFilePath.length() > 0 && 
          ! ( projectConfigFilePath.endsWith( File.separator ) ) ) {
        projectConfigFilePath = projectConfigFilePath + File.separator;
      }
      
      /** 加载报表项目信息 */
      System.out.println( "MaxReports : Loading report project!" ); //$NON-NLS-1$
      // Both registry statics are assigned before loadProjects runs.
      ProjectRegistry.projectPath  = projectConfigFilePath;
      ProjectRegistry projectInstance = ProjectRegistry.getInstance();
      ProjectRegistry.reportConfigFile = maxreportConfigFile;
      projectInstance.loadProjects();
      
      /** 初始化路径 */
      ReportInitPathFactory.initPaths();

      // multiProjects comes from the registry loaded just above, so the projects must be loaded
      // before these statics are set.
      AutorunConfig.projectPath        = projectConfigFilePath;
      AutorunConfig.projectsConfigFile = maxreportProjectFile;
      AutorunConfig.multiProjects      = projectInstance.isMaxReportsMultiProjects();
      
      /** 加载自动调度配置 */   
      AutorunConfig.getInstance();
    }
  }
 
  /**
   * 启动引擎自动调度程序
   */
  public void startReportAppService() {
    
    System.out.println( "MaxReports : Starting autorun service." );

    AutorunDispatcher maxreports_autorun_schedule = null;
    maxreports_autorun_schedule = new AutorunDispatcher();
     
    // The service is built only on the first call. Later calls still create a new dispatcher, but
    // they reuse the first service and call start on it again.
    if ( autorunTask == null ) {
      autorunTask = new AutorunService(maxreports_autorun_schedule);
    }
    
    autorunTask.start();
  }

}
