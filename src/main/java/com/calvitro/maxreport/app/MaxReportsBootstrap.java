/*
 * Reads the application properties file, resolves the configuration directory and the two
 * configuration file names, copies report server settings into LogLabel, then sets the static
 * fields of ProjectConfig and MultiProjectConfig before building their instances.
 * loadMaxReportsAppConfig must run before startReportAppService, which creates one AutorunService
 * around an AutorunReportStarter and starts it.
 */
package com.calvitro.maxreport.app;

import com.calvitro.maxreport.core.AutorunService;
import com.calvitro.maxreport.core.LogLabel;
import com.calvitro.maxreport.core.ProjectConfig;
import com.calvitro.maxreport.project.MultiProjectConfig;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class MaxReportsBootstrap {

  /**
   * Properties file read by loadMaxReportsAppConfig; when null or empty the default
   * sys_report_app.properties is used instead.
   */
  public static  String MaxReports_AppConfigFile="sys_report_app.properties";
  private AutorunService autorunService=null;

  public MaxReportsBootstrap() {
  }

  public void loadMaxReportsAppConfig()throws Exception{
    InputStream in=null;

    Properties p=new Properties();

    String filename="sys_report_app.properties";

    if (MaxReports_AppConfigFile !=null && MaxReports_AppConfigFile.length() >0){
      filename = MaxReports_AppConfigFile;
    }
    try{
      in = new FileInputStream(filename);
      p.load(in);
    }catch(Exception e){
      // A missing or unreadable file is only reported on stderr and the method returns normally,
      // leaving every setting untouched.
      System.err.println("Read sys_report_app.properties path error,please check it!");
      return;// 非法的路径将忽略
    }finally{
      try{
        if (in !=null) in.close();
      }catch(Exception e){}
    }

    if (p == null) return;

    String conf_filename="sys_report.properties";
    String projfile_name="maxreportprojects.xml";
    String mxl_path="";

    String s=p.getProperty("maxreportconfpath");
    if (s!=null) mxl_path = s;

    // Adds a trailing separator so names can be appended, e.g. "/opt/conf" becomes "/opt/conf/";
    // an empty path leaves both files relative to the working directory.
    if (mxl_path!=null && mxl_path.length() >0){
      if (!mxl_path.endsWith(File.separator)){
        mxl_path +=File.separator;
      }
    }

    s=p.getProperty("maxreportconfig");
    if (s!=null) conf_filename = s;
    s=p.getProperty("maxprojectsconfig");
    if (s!=null) projfile_name = s;

    // Each server setting overwrites the LogLabel static only when its key is present.
    s=p.getProperty("reportserverip");
    if (s!=null) LogLabel.reportServerIp = s;
    s=p.getProperty("reportserverport");
    if (s!=null) LogLabel.reportServerPort = s;
    s=p.getProperty("reportservercontext");
    if (s!=null) LogLabel.reportServerContext = s;

    File file =  new File(mxl_path+conf_filename);
    // Both files must exist before any configuration object is touched; otherwise an exception
    // stops loading.
    if (!file.exists()) throw new Exception("file "+conf_filename+" can not exists!");

    file =  new File(mxl_path+projfile_name);
    if (!file.exists()) throw new Exception("file "+projfile_name+" can not exists!");

    String cur_pathname = mxl_path;

    if ((cur_pathname != null) && (cur_pathname.length() > 0)) {
      if (!cur_pathname.endsWith(File.separator)) {
        cur_pathname += File.separator;
      }
    }

    System.out.println(LogLabel.prefix+" : Loading report project!");

    // The order matters: projectPath is set before getInstance, and reportConfigName before
    // loadConfig reads it.
    ProjectConfig.projectPath = cur_pathname;
    ProjectConfig m = ProjectConfig.getInstance();
    ProjectConfig.reportConfigName = conf_filename;
    m.loadConfig();
    //初始化类
    ReportInitPathFactory.initialize();
    //初始化工程列表
    MultiProjectConfig.projectPath = cur_pathname;
    // These statics are set before MultiProjectConfig.getInstance, and multiProjects comes from
    // the loaded ProjectConfig, so this block must follow loadConfig.
    MultiProjectConfig.projectName = projfile_name;
    MultiProjectConfig.multiProjects = m.isMaxReportsMultiProjects();
    MultiProjectConfig.getInstance();

  }

  public void startReportAppService(){
    System.out.println(LogLabel.prefix+" : Starting autorun service.");
    AutorunReportStarter arr= new AutorunReportStarter();
    // The service is created once and reused; each call starts it again.
    if (autorunService ==null){
      autorunService = new AutorunService(arr);
    }
    autorunService.start();
  }


}
