/*
 * Reads init parameters into static settings on AppConfig, ProjectManager and ProjectCache, loads
 * the report projects, may start an autorun service, and then launches a Bootstrapper. For each
 * POST, the body is read in full and run through the shared ReportProcessor under a lock, and the
 * result is written back. If processing throws, the original body is sent back instead. The static
 * paths are assigned before loadProjects and ProjectCache.getInstance run, and destroy shuts down
 * the autorun service if one exists.
 */
package com.calvitro.report.servlet;

import com.calvitro.report.project.ProjectCache;
import com.calvitro.report.project.ReportProcessor;
import com.calvitro.core.common.AutoRunRequest;
import com.calvitro.core.common.ProjectManager;
import com.calvitro.core.common.AppConfig;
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

public class ReportServlet extends HttpServlet {

    /**
     * Created in init only when autorun is enabled and realPath is non-null; otherwise it stays
     * null, which destroy checks for.
     */
    private AutoRunRequest autorunService=null;
    //Report process
    private ReportProcessor reportProcessor=ReportProcessor.getInstance();
    //Config files path
    protected String configPath="/WEB-INF/sys_report.properties";
    /**
     * Defaults used when no init parameter overrides them; licensePath has no override parameter
     * at all.
     */
    protected String licensePath="/WEB-INF/maxreportslic.lic";
    protected String projectsPath="/WEB-INF/maxreportprojects.xml";
    /**
     * Init servlet.
     */
    public void init() throws ServletException {
      System.out.println(AppConfig.appName+" : Reading web parameter,initializeing system");
      String str=null;
      //获取配置文件路径
      str=this.getServletConfig().getInitParameter("maxreportconfig");
      // Only a missing parameter keeps the default; an empty string is not checked and replaces
      // it.
      if(str!=null)
          configPath=str;
      //项目路径
      str=this.getServletConfig().getInitParameter("maxprojectsconfig");
      if(str!=null)
          projectsPath=str;
      //Report server ip
      str=this.getServletConfig().getInitParameter("reportserverip");
      if(str!=null)
          AppConfig.reportServerIp=str;
      //Report server port
      str=this.getServletConfig().getInitParameter("reportserverport");
      if(str!=null)
          AppConfig.reportServerPort=str;
      //Report server context
      str=this.getServletConfig().getInitParameter("reportservercontext");
      if(str!=null)
          AppConfig.reportServerContext=str;
      //系统当前路径
      String realPath=this.getServletContext().getRealPath("/");
      // Adds a trailing separator, so on Unix "/opt/app" becomes "/opt/app/"; a null or empty path
      // is left as is.
      if(realPath!=null&&realPath.length()>0)
      {
          if(!realPath.endsWith(File.separator))
              realPath+=File.separator;
      }
      //自动运行服务
      str=this.getServletConfig().getInitParameter("autorunservice");
      boolean bStartService=true;
      // Autorun is on by default; any other non-empty value, such as "yes", turns it off, and
      // "TRUE" in any case keeps it on.
      if(str!=null&&str.length()>0)
          bStartService=str.equalsIgnoreCase("True");
      System.out.println(AppConfig.appName+" : Loading report project!");
      ProjectManager.realPath=realPath;
      //fill report project config
      ProjectManager projMgr=ProjectManager.getInstance();
      // Must be set before loadProjects, which reads the projects on the next line.
      ProjectManager.configPath=this.configPath;
      projMgr.loadProjects();
      //initialize report paths
      ReportInitPathFactory.initPaths();
      //report cache configuration
      ProjectCache.realPath=realPath;
      ProjectCache.projectsPath=this.projectsPath;
      ProjectCache.multiProjects=projMgr.isMaxReportsMultiProjects();
      // Called so the cache is created from the static fields set just above.
      ProjectCache.getInstance();
      //initialize autorun service
      if(bStartService)
      {
          System.out.println(AppConfig.appName+" : Starting autorun service.");
          //application directory
          boolean base=realPath!=null;
          if(!base)
          {
              System.out.println(AppConfig.appName+" : Can not get the path of the report,autorun service was stoped!");
          }
          else
          {
              //load license
              if(AppConfig.isProtected())
              {
                  //assemble the key text from its parts
                  reportProcessor.reportText="";
                  // Joins keyParts entries in index order, one for each element of keyOrder, into
                  // reportText before loadLicense reads licensePath.
                  for(int i=0;i<AppConfig.keyOrder.length;i++)
                  {
                      reportProcessor.reportText+=AppConfig.keyParts[i];
                  }
                  reportProcessor.loadLicense(licensePath);
              }
              //start
              AutoRunStarter starter=new AutoRunStarter();
              // Reuses an existing service instead of creating a second one.
              if(autorunService==null)
                autorunService=new AutoRunRequest(starter);
              autorunService.start();
          }
      }
      // Runs whether or not autorun started.
      Bootstrapper initThread=new Bootstrapper();
      initThread.launch();
    }

    /**
     * Process the HTTP Get request.
     */
    public void doGet(HttpServletRequest request,HttpServletResponse response)  {
    }

    /**
    * Process the HTTP Post request.
    */
    public void doPost(HttpServletRequest request,HttpServletResponse response)  {
        processRequest(request, response);
    }

    /**
     * Clean up resources.
     */
    public void destroy() {
        // Null when autorun was disabled or realPath was null.
        if(autorunService!=null)
            autorunService.shutdown();
    }
    /**
     * process the request.
     */
    public void processRequest(HttpServletRequest request,HttpServletResponse response)  {
        try{
            //读取原始报表定义
            ServletOutputStream out = response.getOutputStream();
            //read the input data
            ByteArrayOutputStream bout=new ByteArrayOutputStream();
            ServletInputStream in=request.getInputStream();
            byte[] buf=new byte[1024];
            int len;
            // Reads in 1024-byte chunks until read returns -1, so the whole definition is in
            // memory before it is transformed.
            while ((len = in.read(buf)) != -1)
                bout.write(buf, 0, len);
            String reportText="";
            //prepare to process report
            try{
                // Decodes with the platform default charset; getBytes uses the same charset when
                // the result is written.
                reportText=bout.toString();
                // Keeps the strictMode and reportText writes and the setInput/getOutput pair of
                // concurrent requests from interleaving on the shared processor.
                synchronized(reportProcessor){
                reportProcessor.strictMode=false;
                reportProcessor.reportText=reportText;
                reportText=transformReport(reportText);
                }
            }catch(Exception ex)//出错时，返回原始内容
            {
                // Any exception from the processor means the body is echoed back unchanged.
                reportText=bout.toString();
            }
            //返回处理完的报表定义给客户端
            if(reportText!=null)
                out.write(reportText.getBytes());
        }
        catch (IOException ex) {

        }
    }
    /*
     * Transform template report
     */
    private String transformReport(String reportText) throws Exception
    {
        //report input
        reportProcessor.setInput(reportText);
        //report output
        return reportProcessor.getOutput();
    }
}
