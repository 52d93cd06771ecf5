/*
 * Reads a startup properties file and works out where the report configuration and projects files
 * are. It copies the server settings into ReportConstants, then writes the paths into static
 * fields of ReportConfig and ParamManager before this class's first ParamManager.getInstance()
 * call. startReportAppService wraps an AutorunReportScheduler in an AutorunService and starts it.
 * The scheduler reads ParamManager, so the config loading comes first.
 */
package com.calvitro.report.engine;

import com.calvitro.report.codec.ReportConstants;
import com.calvitro.report.codec.AutorunService;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ReportAppBootstrap
{
	public static String MaxReports_AppConfigFile = "sys_report_app.properties";
	private AutorunService autorunService = null;

	public ReportAppBootstrap()
	{
	}
	public void loadMaxReportsAppConfig() throws Exception
	{
		Properties pros = null;
		InputStream is = null;
		pros = new Properties();
		String fileName = "sys_report_app.properties";
		// The built-in name is used only when the static field is null or empty.
		if (MaxReports_AppConfigFile != null && MaxReports_AppConfigFile.length() > 0)
			fileName = MaxReports_AppConfigFile; 
		try
		{
			is = new FileInputStream(fileName);
			pros.load(is);
		}
		catch (Exception e)
		{
			System.err.println("Read sys_report_app.properties path error,please check it!");
			// If the startup file is missing or unreadable, a message is printed and the method
			// returns without throwing, so no later settings are applied. A missing config or
			// projects file, by contrast, throws.
			return ;
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (Exception e)
			{
				
			}
		}
		if (pros == null)
			return ;
		String configFile = "sys_report.properties";
		String projectsFile = "maxreportprojects.xml";
		String reportPath = "";
		String tm = pros.getProperty("maxreportconfpath");
		if (tm != null)
			reportPath = tm;
		// A separator is appended so the path joins directly with a file name; for example
		// "/opt/conf" plus "sys_report.properties" gives "/opt/conf/sys_report.properties". An
		// empty path leaves both files relative to the working directory.
		if (reportPath != null && reportPath.length() > 0)
		{
			if (!reportPath.endsWith(File.separator))
				reportPath = reportPath + File.separator;
		}
		tm = pros.getProperty("maxreportconfig");
		if (tm != null)
			configFile = tm;
		tm = pros.getProperty("maxprojectsconfig");
		if (tm != null)
			projectsFile = tm;
		
		tm = pros.getProperty("reportserverip");
		if (tm != null)
			ReportConstants.ipAddress = tm;
		tm = pros.getProperty("reportserverport");
		if (tm != null)
			ReportConstants.port = tm;
		tm = pros.getProperty("reportservercontext");
		// The reportservercontext property is stored in ReportConstants.defaultUser.
		if (tm != null)
			ReportConstants.defaultUser = tm;
		// sys_report.properties
		File f = new File(reportPath + configFile);
		// The two existence checks run before any static field of ReportConfig or ParamManager is
		// changed.
		if (!f.exists())
		{
			throw new Exception("file " + configFile + " can not exists!");
		}
		// maxreportprojects.xml
		f = new File(reportPath + projectsFile);
		if (!f.exists())
		{
			throw new Exception("file " + projectsFile + " can not exists!");
		}
		String reportHome = reportPath;
		if (reportHome != null && reportHome.length() > 0)
		{
			if (!reportHome.endsWith(File.separator))
				reportHome = reportHome + File.separator;
		}
		System.out.println(ReportConstants.productName + " : Loading report project!");
		// The prefix is set before getInstance and the file name before reload, so reload reads
		// the file from the new location.
		com.calvitro.report.codec.ReportConfig.reportPathPrefix = reportHome;
		com.calvitro.report.codec.ReportConfig rc = com.calvitro.report.codec.ReportConfig.getInstance();
		com.calvitro.report.codec.ReportConfig.reportConfigFile = configFile;
		rc.reload();
		ReportInitPathFactory.initPaths();
		com.calvitro.report.adapter.ParamManager.reportPathPrefix = reportHome;
		com.calvitro.report.adapter.ParamManager.multiProjects = projectsFile;
		// This value comes from the configuration just reloaded, so it depends on rc.reload()
		// having run.
		com.calvitro.report.adapter.ParamManager.maxProjectsFile = rc.isMaxReportsMultiProjects();
		com.calvitro.report.adapter.ParamManager.getInstance();
	}
	public void startReportAppService()
	{
		System.out.println(ReportConstants.productName + " : Starting autorun service.");
		AutorunReportScheduler listener = new AutorunReportScheduler();
		// The service is created once per bootstrap object, so calling this method again calls
		// start on the same service again.
		if (this.autorunService == null)
		{
			this.autorunService = new AutorunService(listener);
		}
		this.autorunService.start();
	}

}
