/*
 * Starts the reporting engine when the container initializes the servlet and answers POSTed XML
 * through the shared ReportState singleton. init copies servlet init parameters into static fields
 * of SystemInfo, ReportConfig and ProjectManager before loading config, initializing the path
 * factory and creating the project manager. It then optionally loads the license and starts the
 * autorun service, and finally sets up the report environment and boots. processRequest buffers
 * the whole body, passes it to ReportState under a lock and writes back the resulting XML, and
 * destroy stops autorun if it was started.
 */
package com.calvitro.maxreport.app;

import com.calvitro.maxreport.core.AutorunService;
import com.calvitro.maxreport.core.ReportConfig;
import com.calvitro.maxreport.core.SystemInfo;
import com.calvitro.maxreport.project.ProjectManager;
import com.calvitro.maxreport.project.ReportState;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportServlet extends HttpServlet{

	//===========================================================
	//字段
	//===========================================================
	
	/**
	 * 报表自动运行服务
	 */
	private AutorunService autorunService = null;
	
	/**
	 * 报表环境状态       
	 */
	private ReportState reportState = ReportState.getInstance();	
	
	/**
	 * 系统配置文件路径
	 */
	protected String configPath = "/WEB-INF/sys_report.properties";
	/**
	 * 授权文件路径
	 */
	protected String licensePath = "/WEB-INF/maxreportslic.lic";
	
	/**
	 * 项目配置文件路径
	 */
	protected String projectsPath = "/WEB-INF/maxreportprojects.xml";
	
	//===========================================================
	//方法
	//===========================================================
        
	/**
	 * 初始化servlet
	 */
	public void init()
			throws ServletException{
		System.out.println(
				SystemInfo.systemName
				+
				" : Reading web parameter,initializeing system"
				);
		
		//获取系统配置文件路径
		String initValue = getServletConfig().getInitParameter("maxreportconfig") ;
		// Each init parameter overrides its default only when present; an empty string still
		// replaces the default.
		if(initValue != null  ) configPath = initValue;
	
		//获取配置的项目文件路径
		initValue = getServletConfig().getInitParameter("maxprojectsconfig");
		if(initValue != null) this.projectsPath = initValue ;
        
		//获取服务器ip
		initValue = getServletConfig().getInitParameter("reportserverip");
		if(initValue != null) SystemInfo.serverIp = initValue;
		
		//获取服务器port
		initValue = getServletConfig().getInitParameter("reportserverport");
		if(initValue != null) SystemInfo.serverPort = initValue;
        
		//获取服务器context
		initValue = getServletConfig().getInitParameter("reportservercontext");
		if(initValue != null) SystemInfo.serverContext = initValue;

		//获取web应用根目录的实际路径，并以分隔符结尾
		String realPath = getServletContext().getRealPath("/");
		// getRealPath can return null, in which case realPath stays null. Otherwise a separator is
		// appended, so on Unix "/opt/app" becomes "/opt/app/".
		if(realPath != null && realPath.length() > 0 && !realPath.endsWith(File.separator)){
			realPath = realPath + File.separator;
		}

		//是否自动运行报表
		initValue = getServletConfig().getInitParameter("autorunservice");
		boolean autorunValue = true;//默认自动运行
		if(initValue != null && initValue.length() > 0){
			// A missing or empty parameter keeps autorun on. Any other value except "true" (in any
			// case), such as "yes", turns it off.
			autorunValue = initValue.equalsIgnoreCase("True");
		}
		
		System.out.println(
				SystemInfo.systemName
				+
				" : Loading report project!"
				);
		
		//保存部署路径
		ReportConfig.deployPath = realPath;
	
		//加载配置
		ReportConfig config = ReportConfig.getInstance();
		// The static deployPath and configPath are assigned before load() is called, so the call
		// sees the overridden values.
		ReportConfig.configPath = this.configPath;
		config.load();		
		//初始化 路径管理器。
		ReportInitPathFactory.initialize();
			
		//启动项目变量管理器
		//加载项目文件
		ProjectManager.deployPath = realPath;
		ProjectManager.projectsConfigPath = this.projectsPath;
		ProjectManager.multiProjects = config.isMaxReportsMultiProjects();
		// The static fields above are set first; getInstance is called only for the side effect of
		// creating the manager, and its result is discarded.
		ProjectManager.getInstance();
        
             	
		//自动运行服务：部署路径可用时，按需加载授权文件并启动自动运行服务
		if(autorunValue){
			System.out.println(
					SystemInfo.systemName
					+
					" : Starting autorun service."
					);
		
			// checked is false only when realPath is null. Then autorun is skipped, but
			// initEnvironment and boot below still run.
			boolean checked = (realPath != null) ;
		
			if(!checked){
				System.out.println(
						SystemInfo.systemName
						+
						" : Can not get the path of the report,autorun service was stoped!"
						);
			}
			else{	
				if(SystemInfo.isLicenseEnabled()){
					//拼接内容后加载授权文件
					reportState.requestData = "";
					// Concatenates segmentValues in index order into requestData before the
					// license is loaded. The loop length comes from segmentKeys.
					for(int i=0;i<SystemInfo.segmentKeys.length;i++){
						reportState.requestData = reportState.requestData + SystemInfo.segmentValues[i];
					}
					reportState.loadLicense(licensePath);
				}
				
				
				 AutorunReportStarter launchWatch = new AutorunReportStarter();
				// An existing service is reused if init runs again on this instance.
				if(autorunService == null){
					autorunService = new AutorunService(launchWatch);
				}
		
				autorunService.start();
			}		
		}	
		//设置报表环境
		reportState.initEnvironment();
		//引导
		ReportBootstrap bootstrap = new ReportBootstrap();
		bootstrap.boot();		
	}
	
	public void doGet(
			HttpServletRequest request,
			HttpServletResponse response
			){}
		
	public void doPost(
			HttpServletRequest request,
			HttpServletResponse response
			){
			
		processRequest(request,response);
	}
	
	public void processRequest(
			HttpServletRequest request,
			HttpServletResponse response
			){
		try{
			ServletOutputStream out = response.getOutputStream();
			ByteArrayOutputStream input = new ByteArrayOutputStream();
			ServletInputStream in = request.getInputStream();
			byte[] b = new byte[1024];
			for(int len=0;(len = in.read(b)) != -1;)
				input.write(b,0,len);
			String xml ="";
			try{
				xml = input.toString();
				// The singleton is shared by all requests, so the lock keeps one request's data,
				// parsing and response building from interleaving with another's. processed is
				// reset to false each time.
				synchronized(reportState){
					reportState.processed = false;
					reportState.requestData =xml;
					xml = transformRequest(xml);
				}
			}
			catch(Exception e){
				// If parsing or response building throws, the original request body is echoed back
				// unchanged.
				xml = input.toString();
			}
			
			if(xml != null){
				// Both toString and getBytes use the platform default charset.
				out.write(xml.getBytes());
			}
		}
		catch(IOException e){
		}
	}
	
	/**
	 * 接收xml，分析并返回处理结果xml
	 * @param xml 发送的xml
	 * @return 处理结果xml
	 * @exception Exception 分析时发生错误
	 */
	private String transformRequest(String xml)throws Exception{
		
		reportState.parseRequest(xml);		
		String returnXml = reportState.buildResponse();
		return returnXml;
	}
	
	/**
	 * 销毁servlet
	 */
	public void destroy(){
		// The service exists only if autorun was enabled and realPath was available during init.
		if(autorunService != null) autorunService.shutdown();
	}


}
