/*
 * Loads the report application's settings from a properties file, checks that the two
 * configuration files it names exist in the configured directory, and pushes the directory and
 * file names into static fields of ReportPaths and MaxProjectManager before reloading them. Server
 * address settings from the same file go into LicenseChecker fields. startReportAppService is
 * separate: it creates a ReportRequest with an AutoRunListener and starts it.
 */
package com.calvitro.maxreport.servlet;

import com.calvitro.report.datasource.MaxProjectManager;
import com.calvitro.tokenizer.ReportRequest;
import com.calvitro.tokenizer.ReportPaths;
import com.calvitro.tokenizer.LicenseChecker;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ReportAppLauncher {
	/**
	 * Public and static so it can be reassigned before loading; a null or empty value falls back
	 * to the default name, opened relative to the working directory.
	 */
	public static String MaxReports_AppConfigFile = "sys_report_app.properties";
	public void loadMaxReportsAppConfig() throws Exception{
		InputStream inputStream = null;
		Properties p = new Properties();
		String propFile = "sys_report_app.properties";
		if (MaxReports_AppConfigFile!=null && MaxReports_AppConfigFile.length()>0){
			propFile = MaxReports_AppConfigFile;
		}
		try{
			inputStream =  new FileInputStream(propFile);
			p.load(inputStream);
		}catch (Exception e){
			System.err.println("Read sys_report_app.properties path error,please check it!");
			// The message is only logged; rethrowing lets the caller see the failure.
			throw e;

		}finally{
			try{
				if (inputStream!=null){
					inputStream.close();
				}
			}catch(Exception e){}
		}
		if (p!=null){
			String maxrptConf = "sys_report.properties";
			String prjsConf = "maxreportprojects.xml";
			String appConfPath = "";
			String path = p.getProperty("maxreportconfpath");
			if (path!=null){
				appConfPath = path;
			}
			// A missing key leaves an empty directory, so names resolve against the working
			// directory; otherwise a separator is appended, e.g. "conf" becomes "conf/" on Unix
			// and the file "conf/sys_report.properties".
			if (appConfPath!=null && appConfPath.length()>0){
				if (!appConfPath.endsWith(File.separator)){
					appConfPath+=File.separator;
				}
			}
			path = p.getProperty("maxreportconfig");
			if (path!=null){
				maxrptConf = path;
			}
			path = p.getProperty("maxprojectsconfig");
			if (path!=null){
				prjsConf = path;
			}
			// Each server setting overwrites its LicenseChecker field only when the key is
			// present.
			path = p.getProperty("reportserverip");
			if (path!=null){
				LicenseChecker.reportServerIp = path;
			}
			path = p.getProperty("reportserverport");
			if (path!=null){
				LicenseChecker.reportServerPort = path;
			}
			path = p.getProperty("reportservercontext");
			if (path!=null){
				LicenseChecker.reportServerContext = path;
			}
			// Both files are checked before ReportPaths or MaxProjectManager is touched, though
			// the LicenseChecker fields are already set by now.
			File file = new File(appConfPath+maxrptConf);
			if (!file.exists()){
				throw new Exception("file "+maxrptConf+" can not exists!");
			}
			file = new File(appConfPath+prjsConf);
			if (!file.exists()){
				throw new Exception("file "+prjsConf+" can not exists!");
			}
			String theConfPath = appConfPath;
			if (theConfPath!=null && theConfPath.length()>0){
				if (!theConfPath.endsWith(File.separator)){
					theConfPath+=File.separator;
				}
			}
			System.out.println(new StringBuffer().append(LicenseChecker.appName).append(" : Loading report project!").toString());
			ReportPaths mrpaths = null;
			// The prefix is set before getInstance() and the file name before reload(), so both
			// are in place when reload() runs.
			ReportPaths.reportPathPrefix = theConfPath;
			mrpaths = ReportPaths.getInstance();
			ReportPaths.reportConfigFile = maxrptConf;
			mrpaths.reload();
			ReportInitPathFactory.initPaths();
			MaxProjectManager.projectPath = theConfPath;
			MaxProjectManager.projectsPath = prjsConf;
			MaxProjectManager.multiProjects = mrpaths.isMaxReportsMultiProjects();
			MaxProjectManager.getInstance();
		}
	}
	
	private ReportRequest reportThread = null;
	public void startReportAppService(){
	    	System.out.println(new StringBuffer().append(LicenseChecker.appName).append(" : Starting autorun service.").toString());
        	AutoRunListener listener = new AutoRunListener();
        	// The ReportRequest is created once per launcher; later calls start the same instance
        	// again.
        	if (this.reportThread==null){
        		this.reportThread = new ReportRequest(listener);
        	}
        	this.reportThread.start();
	}
	
}
