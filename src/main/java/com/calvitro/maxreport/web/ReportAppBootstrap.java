/*
 * Reads a properties file named by MaxReports_AppConfigFile, takes from it a configuration
 * directory, two file names and report server connection values, checks that both files exist in
 * that directory, and then sets up ReportConfig, ReportInitPathFactory and ReportManager through
 * their static fields. startReportAppService then starts an AutoRunService whose ReportAutoRunner
 * listener walks the projects that ReportManager holds, so loading comes first.
 */
package com.calvitro.maxreport.web;

import com.calvitro.maxreport.model2.ReportManager;
import com.calvitro.archive.ReportConfig;
import com.calvitro.archive.AutoRunService;
import com.calvitro.archive.AppInfo;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ReportAppBootstrap {
	/**
	 * Public and mutable, so it can be replaced before loadMaxReportsAppConfig runs; a null or
	 * empty value falls back to the default name.
	 */
	public static String MaxReports_AppConfigFile = "sys_report_app.properties";

	private AutoRunService autoRunService = null;
	
	public void loadMaxReportsAppConfig() throws Exception{
		InputStream in = null;
		Properties props = new Properties();
		String configfile = MaxReports_AppConfigFile;
		if (configfile == null || configfile.length() <= 0){
			configfile = "sys_report_app.properties";
		}
		try {
			in = new FileInputStream(configfile);
			props.load(in);
		} catch (Exception e) {
			// On any read failure the method prints a message and returns without throwing, so
			// none of the settings below are applied.
			System.err.println("Read sys_report_app.properties path error,please check it!");
			return;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e1) {}
		}
		if (props != null) {
			String maxreportconfig = "sys_report.properties";
			String maxprojectsconfig = "maxreportprojects.xml";
			String maxreportconfpath = "";

			String tmp = props.getProperty("maxreportconfpath");
			if (tmp != null) maxreportconfpath = tmp;
			// Example: "conf" becomes "conf/" on Unix, giving "conf/sys_report.properties" below;
			// an empty value leaves both names relative to the working directory.
			if (maxreportconfpath != null && maxreportconfpath.length() > 0){
				if (!maxreportconfpath.endsWith(File.separator)){
					maxreportconfpath += File.separator;
				}
			}
			// Keys absent from the file keep the defaults set above.
			tmp = props.getProperty("maxreportconfig");
			if (tmp != null) maxreportconfig = tmp;
			
			tmp = props.getProperty("maxprojectsconfig");
			if (tmp != null) maxprojectsconfig = tmp;
			//report server connection settings
			tmp = props.getProperty("reportserverip");
			// AppInfo server fields are overwritten only when the key is present.
			if (tmp != null) AppInfo.serverIp = tmp;
			tmp = props.getProperty("reportserverport");
			if (tmp != null) AppInfo.serverPort = tmp;
			tmp = props.getProperty("reportservercontext");
			if (tmp != null) AppInfo.serverContext = tmp;
			
			File f = new File(maxreportconfpath + maxreportconfig);
			// A missing file aborts with an exception before ReportConfig or ReportManager are
			// touched, though AppInfo values are already set.
			if (!f.exists()) throw new Exception("file " + maxreportconfig + " can not exists!");
			f = new File(maxreportconfpath + maxprojectsconfig);
			if (!f.exists()) throw new Exception("file " + maxprojectsconfig + " can not exists!");
			
			String pathPrefix = maxreportconfpath;
			if (pathPrefix != null && pathPrefix.length() > 0){
				if (!pathPrefix.endsWith(File.separator)){
					pathPrefix += File.separator;
				}
			}

			System.out.println(AppInfo.appName + " : Loading report project!");
			// Each static field is assigned ahead of the call that follows it: pathPrefix and
			// defaultConfigPath before load(), and the ReportManager fields before getInstance().
			ReportConfig.pathPrefix = pathPrefix;
			ReportConfig config = ReportConfig.getInstance();
			ReportConfig.defaultConfigPath = maxreportconfig;
			config.load();
			ReportInitPathFactory.initPaths();
			ReportManager.pathPrefix = pathPrefix;
			ReportManager.projectsFileName = maxprojectsconfig;
			// The multi-project flag comes from the configuration just loaded, so config.load()
			// must run before this line.
			ReportManager.multiProjects = config.isMaxReportsMultiProjects();	
			// The returned instance is not kept.
			ReportManager.getInstance();
		}
	}

	public void startReportAppService() {
		System.out.println(AppInfo.appName + " : Starting autorun service.");
		ReportAutoRunner listener = new ReportAutoRunner();
		// Only the first call creates the service; later calls start the same service again, and
		// the listener built on those calls goes unused.
		if(autoRunService == null){
			autoRunService = new AutoRunService(listener);
		}
		autoRunService.start();
	}
}
