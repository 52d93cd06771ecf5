/*
 * Reads an application properties file, resolves the report configuration directory and file
 * names, and copies server settings into ReportSettings. It then sets up ReportProject, report
 * paths and ParamDecryptorFactory in that order, passing settings through static fields that each
 * step reads. startReportAppService separately runs a ReportAutoRunner through a PeriodicWorker.
 */
package com.calvitro.app.autorun;

import com.calvitro.app.model.ParamDecryptorFactory;
import com.calvitro.app.config.PeriodicWorker;
import com.calvitro.app.config.ReportProject;
import com.calvitro.app.config.ReportSettings;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 系统的报表配置工程配置文件加载实现类
 */
public class MaxReportsConfigLoader {

	/**
	 * Public and static, so other code can point loading at another properties file; a null or
	 * empty value falls back to the default name.
	 */
	public static String MaxReports_AppConfigFile = "sys_report_app.properties";
	private PeriodicWorker autorunService = null;

    public void loadMaxReportsAppConfig() throws Exception{

        InputStream fi = null;
        Properties props = new Properties();

        String initPro = "sys_report_app.properties";
        if(this.MaxReports_AppConfigFile!=null && this.MaxReports_AppConfigFile.length()>0)
            initPro = this.MaxReports_AppConfigFile;

        // A missing or unreadable properties file is only reported on stderr, and the method
        // returns without changing any settings, while the missing config files below throw
        // instead.
        try {

            fi = new FileInputStream(initPro);
            props.load(fi);

        } catch (Exception ex) {
            System.err.println("Read sys_report_app.properties path error,please check it!");
            return;
        }finally{
            try{
                if(fi!=null)fi.close();
            }catch(Exception ex0){}
        }

        if(props!=null){

           String maxrepcfg = "sys_report.properties";
           String maxprjcfg = "maxreportprojects.xml";
           String maxConfPath = "";

           String appconfpath = props.getProperty("maxreportconfpath");
           if(appconfpath!=null) maxConfPath = appconfpath;
           // Adds a trailing separator so file names can be appended directly, for example conf
           // becomes conf/ where the separator is a slash; an empty path leaves names relative to
           // the working directory.
           if(maxConfPath!=null&&maxConfPath.length()>0
           &&!maxConfPath.endsWith(File.separator)) maxConfPath += File.separator;

           appconfpath = props.getProperty("maxreportconfig");
           if(appconfpath!=null) maxrepcfg = appconfpath;
           appconfpath = props.getProperty("maxprojectsconfig");
           if(appconfpath!=null) maxprjcfg = appconfpath;
           // Server settings are overwritten only when their key is present, so absent keys keep
           // the current ReportSettings values.
           appconfpath = props.getProperty("reportserverip");
           if(appconfpath!=null) ReportSettings.reportServerIp = appconfpath;
           appconfpath = props.getProperty("reportserverport");
           if(appconfpath!=null) ReportSettings.reportServerPort = appconfpath;
           appconfpath = props.getProperty("reportservercontext");
           if(appconfpath!=null) ReportSettings.reportServerContext = appconfpath;
           File fcf = new File(maxConfPath+maxrepcfg);

           // Both config files must exist before any project state is touched; otherwise the
           // exception names the missing file.
           if(!fcf.exists()){
              throw new Exception("file "+maxrepcfg+" can not exists!");
           }
           fcf = new File(maxConfPath+maxprjcfg);
           if(!fcf.exists()){
              throw new Exception("file "+maxprjcfg+" can not exists!");
           }

           String prjpath = maxConfPath;
           if(prjpath!=null&&prjpath.length()>0
           &&!prjpath.endsWith(File.separator)) prjpath += File.separator;

           System.out.println(ReportSettings.appName+" : Loading report project!");
           // projectPath is set before getInstance and configFileName before loadReports, so both
           // are in place when the reports are loaded.
           com.calvitro.app.config.ReportProject.projectPath = prjpath;
           ReportProject pj = ReportProject.getInstance();
           ReportProject.configFileName = maxrepcfg;
           pj.loadReports();

           ReportInitPathFactory.initPaths();
           // These static fields are set before the factory instance is fetched, and the
           // multi-project flag comes from the reports just loaded, so this block must follow
           // loadReports.
           ParamDecryptorFactory.projectPath = prjpath;
           ParamDecryptorFactory.projectsConfigFile = maxprjcfg;
           ParamDecryptorFactory.multiProjects = pj.isMaxReportsMultiProjects();

           ParamDecryptorFactory management = ParamDecryptorFactory.getInstance();
        }
    }

    public void startReportAppService(){

         System.out.println(ReportSettings.appName+" : Starting autorun service.");

	     ReportAutoRunner reportAutorun = new ReportAutoRunner();
	     // The worker is created only once per loader, yet a new runner is built on each call; a
	     // later call starts the existing worker, which keeps its first runner.
	     if(autorunService==null)
	     autorunService = new PeriodicWorker(reportAutorun);

	     autorunService.start();
    }
}
