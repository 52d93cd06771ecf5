/*
 * Loads the report application's startup configuration and brings up the project layers. It reads
 * a properties file named by a public static field, relative to the working directory. From it, it
 * resolves a config directory and two file names, each with a default, and copies server ip, port
 * and context into AppConfig. It then checks that both files exist before setting up
 * ProjectManager, the path factory and ProjectCache, in that order. startReportAppService is a
 * separate step that starts the autorun service.
 */
package com.calvitro.report.servlet;

import com.calvitro.report.project.ProjectCache;
import com.calvitro.core.common.AutoRunRequest;
import com.calvitro.core.common.ProjectManager;
import com.calvitro.core.common.AppConfig;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 报表应用装载器
 */
public class ReportAppLoader {
  public static String MaxReports_AppConfigFile = "sys_report_app.properties";
  private AutoRunRequest  reportService = null;
  //
  // 构造函数
  //
  public ReportAppLoader() {
  }
  //
  // 读取MaxReports应用配置
  //
  public void loadMaxReportsAppConfig() throws Exception{
    InputStream input = null;
    Properties props = new Properties();
    String value = null;
    String confPath = null;
    String projectsConfigFileName = null;
    String configFileName = null;
    //
    // 读取properties配置文件
    //
    String propertyFileName= MaxReports_AppConfigFile;
    // The field is public and can be reassigned, so a null or empty value falls back to the
    // default name.
    if(propertyFileName==null||propertyFileName.length()==0)
    	propertyFileName = "sys_report_app.properties"; //default file
    try{
      input = new FileInputStream(propertyFileName);
      props.load(input);
    }
    catch(Exception e){
      System.err.println("Read sys_report_app.properties path error,please check it!");
      return;
    }
    finally{
      try{
        if(input!=null)
          input.close();
      }
      catch(Exception e){}
    }
    if(props==null)
      return;
    configFileName = "sys_report.properties";
    projectsConfigFileName = "maxreportprojects.xml";
    confPath = "";
    value = props.getProperty("maxreportconfpath");
    if(value!=null)
      confPath = value;
    // Adds a trailing separator so concatenation works: "conf" becomes "conf/" and resolves
    // "conf/sys_report.properties". An empty path stays empty, so the files resolve against the
    // working directory.
    if(confPath!=null&&confPath.length()>0&&!confPath.endsWith(File.separator)){
      confPath = confPath + File.separator;
    }
    value = props.getProperty("maxreportconfig");
    if(value!=null)
      configFileName = value;
    value = props.getProperty("maxprojectsconfig");
    if(value!=null)
      projectsConfigFileName = value;

    value = props.getProperty("reportserverip");
    if(value!=null)
      AppConfig.reportServerIp = value;
    value = props.getProperty("reportserverport");
    if(value!=null)
      AppConfig.reportServerPort = value;
    value = props.getProperty("reportservercontext");
    if(value!=null)
      AppConfig.reportServerContext = value;

    // Unlike the properties-file read, a missing config or projects file throws.
    File file = new File(confPath+configFileName);
    if(!file.exists()){
      throw new Exception("file "+configFileName+" can not exists!");
    }
    file = new File(confPath+projectsConfigFileName);
    if(!file.exists()){
      throw new Exception("file "+projectsConfigFileName+" can not exists!");
    }
    String projectsPath = confPath;
    if(projectsPath!=null&&projectsPath.length()>0&&!projectsPath.endsWith(File.separator)){
      projectsPath = projectsPath+File.separator;
    }
    System.out.println(AppConfig.appName+" : Loading report project!");
    // ProjectManager's static path and config name are assigned before initialize() runs. The path
    // factory is set up only after the manager is initialized.
    ProjectManager.projectsPath = projectsPath;
    ProjectManager manager = ProjectManager.getInstance();
    ProjectManager.configFileName = configFileName;
    manager.initialize();
    ReportInitPathFactory.initPaths();
    //
    // 装入project
    //
    ProjectCache.projectsPath = projectsPath;
    ProjectCache.projectsConfigFile = projectsConfigFileName;
    ProjectCache.multiProjects = manager.isMaxReportsMultiProjects();
    ProjectCache.getInstance();
  }
  //
  // 开启Report应用服务
  //
  public void startReportAppService(){
    System.out.println(AppConfig.appName+" : Starting autorun service.");
    AutoRunStarter starter = new AutoRunStarter();
    // Created only on the first call, so later calls call start() again on the same
    // AutoRunRequest.
    if(reportService==null)
      reportService = new AutoRunRequest(starter);
    reportService.start();
  }

}
