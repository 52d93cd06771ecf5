/*
 * Reads the application properties file and resolves the configuration directory and file names
 * from it. Server host, port and context go into static ReportConfig fields. The runtime and
 * project manager are then set up through static path fields that are assigned before their
 * getInstance calls. startReportAppService runs an AutorunTaskRunner inside a PollingThread, and
 * that runner walks the projects of the same MaxProjectManager singleton.
 */
package com.calvitro.maxreport.service;

import com.calvitro.csvtokens.MaxReportRuntime;
import com.calvitro.csvtokens.PollingThread;
import com.calvitro.csvtokens.ReportConfig;
import com.calvitro.report.model.MaxProjectManager;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * <p>应用程序报表服务启动类</p>
 * 
 * 
 */
public class MaxReportsConfigLoader {

	/**
	 * 应用程序配置文件名称
	 */
	public static String MaxReports_AppConfigFile = "sys_report_app.properties";

	/**
	 * Built only while still null, so repeated calls to startReportAppService call start on this
	 * same stored instance.
	 */
	private PollingThread autorunThread = null;

	// 构造函数
	public MaxReportsConfigLoader() {
	}

	/**
	 * <p>
	 * 读取应用程序配置文件数据
	 * </p>
	 */
	public void loadMaxReportsAppConfig() throws Exception {

		InputStream inputStream = null;

		Properties props = new Properties();

		String configPath = "sys_report_app.properties";

		// The public static field overrides the default name, while a null or empty value keeps
		// sys_report_app.properties; a relative path is opened against the working directory.
		if (MaxReports_AppConfigFile != null
				&& MaxReports_AppConfigFile.length() > 0) {
			configPath = MaxReports_AppConfigFile;
		}

		// A missing or unreadable properties file is reported on stderr, and the method returns
		// without throwing, so none of the settings below are applied.
		try {
			inputStream = new FileInputStream(configPath);
			props.load(inputStream);

		} catch (Exception ex) {
			System.err
					.println("Read sys_report_app.properties path error,please check it!");
			return;
		} finally {
			// The stream is closed on every path, and failures while closing are ignored.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
		}

		if (props != null) {
			String reportConfig = "sys_report.properties";
			String projectsConfig = "maxreportprojects.xml";
			String confPath = "";

			String value = props.getProperty("maxreportconfpath");
			if (value != null) {
				confPath = value;
			}

			// Appends a separator so that names can be concatenated, e.g. conf becomes conf/ on
			// Unix and conf/sys_report.properties is checked; an empty path resolves both files
			// against the working directory.
			if (confPath != null && confPath.length() > 0) {
				if (!confPath.endsWith(File.separator)) {
					confPath += File.separator;
				}
			}

			value = props.getProperty("maxreportconfig");
			if (value != null) {
				reportConfig = value;
			}

			value = props.getProperty("maxprojectsconfig");
			if (value != null) {
				projectsConfig = value;
			}

			value = props.getProperty("reportserverip");
			if (value != null) {
				ReportConfig.serverHost = value;
			}

			value = props.getProperty("reportserverport");
			if (value != null) {
				ReportConfig.serverPort = value;
			}

			value = props.getProperty("reportservercontext");
			if (value != null) {
				ReportConfig.productCode = value;
			}

			// 检查配置文件
			File file = new File(confPath + reportConfig);

			// Both files must exist before the runtime and manager are set up; a missing one
			// throws with its name, although the ReportConfig server fields above are already
			// assigned.
			if (!file.exists()) {
				throw new Exception("file " + reportConfig + " can not exists!");
			}

			file = new File(confPath + projectsConfig);
			if (!file.exists()) {
				throw new Exception("file " + projectsConfig
						+ " can not exists!");
			}
			// 加载配置
			String basePath = confPath;

			if (basePath != null && basePath.length() > 0) {
				if (!basePath.endsWith(File.separator)) {
					basePath += File.separator;
				}
			}

			// 加载项目配置文件
			System.out.println(ReportConfig.productName
					+ " : Loading report project!");

			// 设置运行时基本路径
			MaxReportRuntime.basePath = basePath;

			// The static basePath is set before getInstance and reportConfigName before
			// initRuntime, and initReportPaths runs only after the runtime is initialised.
			MaxReportRuntime runTime = MaxReportRuntime.getInstance();
			MaxReportRuntime.reportConfigName = reportConfig;

			runTime.initRuntime();
			ReportInitPathFactory.initReportPaths();

			// 设置管理器基本路径
			MaxProjectManager.basePath = basePath;
			// All three static manager settings, including the multi-project flag read from the
			// runtime, are in place before getInstance is called.
			MaxProjectManager.projectsConfig = projectsConfig;
			MaxProjectManager.multiProjects = runTime.isMaxReportsMultiProjects();
			MaxProjectManager.getInstance();

		}

	}

	/**
	 * <p>启动自动运行服务线程</p>
	 */
	public void startReportAppService() {

		System.out.println(ReportConfig.productName
				+ " : Starting autorun service.");

		// A new handler is created on each call but is used only when the thread is first built.
		AutorunTaskRunner autorunTaskRunner = new AutorunTaskRunner();
		if (autorunThread == null) {
			autorunThread = new PollingThread(autorunTaskRunner);
		}
		autorunThread.start();

	}

}
