/*
 * Bootstraps the report application from a properties file. loadMaxReportsAppConfig reads that
 * file and writes server settings into SoftdogConfig statics. It then checks that the project
 * config and the projects XML exist under one directory, and initialises AppConfig, the report
 * paths and ConverterRegistry in that sequence. startReportAppService then wraps a ReportJob in a
 * PollingThread and starts it. All configuration is handed on through static fields of other
 * classes rather than through return values.
 */
package com.calvitro.maxreport.config;

import com.calvitro.licensing.core.AppConfig;
import com.calvitro.licensing.core.SoftdogConfig;
import com.calvitro.licensing.core.PollingThread;
import com.calvitro.maxreport.projects.ConverterRegistry;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class MaxReportsApp {
    /**
     * Public and static, so callers can point the loader at another file before loading; if it is
     * null or empty, the built-in default name is used instead.
     */
    public static String MaxReports_AppConfigFile="sys_report_app.properties";
	
    /**
     * Created on the first start and kept, so later starts reuse the same PollingThread.
     */
    private PollingThread autoRunService = null;

    public void loadMaxReportsAppConfig() throws Exception {

        InputStream propsFileInputStream = null;
        Properties props = new Properties();

        String fileName="sys_report_app.properties";

        if (MaxReports_AppConfigFile!=null && MaxReports_AppConfigFile.length()>0 )
        	fileName=MaxReports_AppConfigFile;

        try {
        	// A relative name resolves against the working directory; a missing or unreadable file
        	// only prints to stderr and returns without throwing, leaving every static untouched.
        	propsFileInputStream = new FileInputStream(fileName);
            props.load(propsFileInputStream);
        } catch (Exception e) {
            System.err.println("Read sys_report_app.properties path error,please check it!");
            return;
        } finally {
            try {
                if(propsFileInputStream != null)
                	propsFileInputStream.close();
            } catch (Exception ex) {
                ;
            }
        }
        
        if(props==null)
        	return;

		String projectConfigFileName = "sys_report.properties";
		String ProjectsXMLFileName = "maxreportprojects.xml";

		String ROOT_CONFPATH = "";

		// Each property is optional and the defaults above stay when it is absent; an empty
		// maxreportconfpath leaves both file names resolved against the working directory.
		String tmp = props.getProperty("maxreportconfpath");
		if (tmp != null)
			ROOT_CONFPATH = tmp;

		// Example: maxreportconfpath=conf becomes conf/ where the separator is /, so the checks
		// below look for conf/sys_report.properties and conf/maxreportprojects.xml.
		if (ROOT_CONFPATH != null && ROOT_CONFPATH.length() > 0 && !ROOT_CONFPATH.endsWith(File.separator))
			ROOT_CONFPATH += File.separator;


		tmp = props.getProperty("maxreportconfig");
		if (tmp != null) {
			projectConfigFileName = tmp;
		}

		tmp = props.getProperty("maxprojectsconfig");
		if (tmp != null) {
			ProjectsXMLFileName = tmp;
		}

		tmp = props.getProperty("reportserverip");

		if (tmp != null) {
			// These overrides change process-wide SoftdogConfig statics; reportservercontext is
			// stored in productCode.
			SoftdogConfig.localHost = tmp;
		}
		
		tmp = props.getProperty("reportserverport");

		if (tmp != null) {
			SoftdogConfig.serverPort = tmp;
		}
		
		tmp = props.getProperty("reportservercontext");

		if (tmp != null) {
			SoftdogConfig.productCode = tmp;
		}
		
		// Both files must exist before any initialisation runs; otherwise an Exception is thrown
		// after SoftdogConfig has already been changed but before AppConfig or ConverterRegistry
		// are touched.
		File f = new File(ROOT_CONFPATH + projectConfigFileName);

		if (!f.exists()) {
			throw new Exception("file " + projectConfigFileName + " can not exists!");
		}

		f = new File(ROOT_CONFPATH + ProjectsXMLFileName);

		if (!f.exists()) {
			throw new Exception("file " + ProjectsXMLFileName + " can not exists!");
		}

		// ROOT_CONFPATH already ends with the separator when non-empty, so currentPath normally
		// equals it.
		String currentPath = ROOT_CONFPATH;

		if (currentPath != null && currentPath.length() > 0 && !currentPath.endsWith(File.separator))
			currentPath += File.separator;

		System.out.println(SoftdogConfig.productName + " : Loading report project!");

		AppConfig.projectPath = currentPath;

		 AppConfig appConfig = AppConfig.getInstance();
		 
		 // Assigned after getInstance() but before init(), so the name is in place when init()
		 // runs.
		 AppConfig.configFileName = projectConfigFileName;
		 
		 appConfig.init();
	        
		 ReportInitPathFactory.initPaths();
		 
		 // ConverterRegistry's statics are filled before getInstance(), including the
		 // multi-project flag read from the just-initialised AppConfig.
		 ConverterRegistry.projectPath = currentPath;
		 ConverterRegistry.projectsFileName = ProjectsXMLFileName;
		 ConverterRegistry.multiProjects=appConfig.isMaxReportsMultiProjects();
		 
		 ConverterRegistry.getInstance(); //初始化工程管理
    }

    public void startReportAppService() {
        System.out.println(SoftdogConfig.productName + " : Starting autorun service.");
        
        // A new ReportJob is built on every call but is only used when no PollingThread exists
        // yet.
        ReportJob job = new ReportJob();
        if(autoRunService == null)
        	autoRunService = new PollingThread(job);
        
        autoRunService.start();
    }
}
