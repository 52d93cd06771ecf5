/*
 * Reads a properties file to set up the report application, then starts its scheduler thread.
 * loadMaxReportsAppConfig copies server settings into static fields of ReportConfig2 and checks
 * that the report and projects files exist. It then passes the directory and file names to
 * ReportConfig and AutorunConfig and loads them. startReportAppService wraps an AutorunScheduler
 * in a TaskThread and starts it.
 */
package com.calvitro.autorun.service;

import com.calvitro.autorun.config.AutorunConfig;
import com.calvitro.autorun.model.ReportConfig;
import com.calvitro.autorun.model.ReportConfig2;
import com.calvitro.autorun.model.TaskThread;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

	public class AppConfigLoader {
		
		public static String MaxReports_AppConfigFile = "sys_report_app.properties";
	
		private TaskThread autorunThread = null;
		
		public AppConfigLoader(){}
	
		public void loadMaxReportsAppConfig() throws Exception{
		
			InputStream in = null;
			Properties config = new Properties();
			
			String appConifgFile = "sys_report_app.properties";
			// The public static override is used only when it is non-empty, and a relative name is
			// resolved against the process working directory.
			if(MaxReports_AppConfigFile!=null&&MaxReports_AppConfigFile.length()>0){
				appConifgFile = MaxReports_AppConfigFile;
			}
			
			try{
				in = new FileInputStream(appConifgFile);
				config.load(in);
			}
			catch(Exception e){
				// A missing or unreadable file only prints a message and returns normally, so no
				// static configuration is changed and the caller gets no exception.
				System.err.println("Read sys_report_app.properties path error,please check it!");
				return;
			}
			finally{
				try{
					if(in!=null){
						in.close();
					}
				}
				catch(Exception e){}
			}
			
			if(config!=null){
				String confpath = "";
				String reportconfig = "sys_report.properties";
				String maxreportprojects = "maxreportprojects.xml";
					
				String value = config.getProperty("maxreportconfpath");
				if(value!=null){
					confpath = value;
				}
					
				// Appends a separator so file names can be joined directly; with / as separator,
				// /opt/conf becomes /opt/conf/ and later /opt/conf/sys_report.properties, while an
				// empty path leaves names relative to the working directory.
				if(confpath!=null&&confpath.length()>0){
					if(!confpath.endsWith(File.separator)){
						confpath += File.separator;
					}
				}
					
				value = config.getProperty("maxreportconfig");
				if(value!=null){
					reportconfig = value;
				}
					
				value = config.getProperty("maxprojectsconfig");
				if(value!=null){
					maxreportprojects = value;
				}
				
				value = config.getProperty("reportserverip");
				if(value!=null){
					ReportConfig2.serverIp = value;
				}
				
				value = config.getProperty("reportserverport");
				if(value!=null){
					ReportConfig2.serverPort = value;
				}
				
				value = config.getProperty("reportservercontext");
				if(value!=null){
					ReportConfig2.serverContext = value;
				}
					
				// These existence checks run after the ReportConfig2 fields are already assigned,
				// so a thrown exception leaves those server settings in place.
				File file = new File(confpath+reportconfig);
					
				if(!file.exists()){
					throw new Exception("file "+reportconfig+" can not exists!");
				}
					
				file = new File(confpath+maxreportprojects);
					
				if(!file.exists()){
					throw new Exception("file "+maxreportprojects+" can not exists!");
				}
				
				String projectspath = confpath;
				if(projectspath!=null&&projectspath.length()>0){
					if(!projectspath.endsWith(File.separator)){
						projectspath += File.separator;
					}
				}
				
				System.out.println(ReportConfig2.appName+" : Loading report project!");
				
				// configPath is set before getInstance, configFileName after it but before
				// loadConfig, and ReportInitPathFactory.initPaths runs only after loadConfig
				// returns.
				ReportConfig.configPath = projectspath;
				ReportConfig rconfig = ReportConfig.getInstance();
				ReportConfig.configFileName = reportconfig;
				rconfig.loadConfig();
				ReportInitPathFactory.initPaths();
				
				AutorunConfig.projectsPath = projectspath;
				AutorunConfig.projectsConfigFile = maxreportprojects;
				AutorunConfig.multiProjects = rconfig.isMaxReportsMultiProjects();
				AutorunConfig.getInstance();
			}
		}
		
		public void startReportAppService(){
			
			System.out.println(ReportConfig2.appName+" : Starting autorun service.");
			
			AutorunScheduler as = new AutorunScheduler();
			
			// The TaskThread is created on the first call and reused afterwards, so a scheduler
			// built on a later call is never handed to it.
			if(this.autorunThread==null){
				this.autorunThread = new TaskThread(as);
			}
			this.autorunThread.start();
		}
	}
