/*
 * Starts the report system when the servlet initialises and answers POST requests by running each
 * body through the shared SoftdogReportManager. init copies init parameters into ServerSettings
 * and the path fields, then loads ReportConfig and AutorunConfig in a fixed order. It may then
 * start a TaskThread around an AutorunScheduler, and it always starts a ReportSender. Every
 * request uses the same reportState object that init fills, and destroy stops the task thread.
 */
package com.calvitro.autorun.service;

import com.calvitro.autorun.config.AutorunConfig;
import com.calvitro.autorun.config.SoftdogReportManager;
import com.calvitro.autorun.model.ReportConfig;
import com.calvitro.autorun.model.ServerSettings;
import com.calvitro.autorun.model.TaskThread;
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

public class ReportServlet extends HttpServlet
{
  private TaskThread taskThread = null;
  private SoftdogReportManager reportState = SoftdogReportManager.getInstance();
  protected String reportConfigPath = "/WEB-INF/sys_report.properties";
  protected String licensePath = "/WEB-INF/maxreportslic.lic";
  protected String projectsPath = "/WEB-INF/maxreportprojects.xml";

  public void init()
    throws ServletException
  {
    System.out.println(new StringBuffer().append(ServerSettings.productName).append(" : Reading web parameter,initializeing system").toString());
    String rptStr = getServletConfig().getInitParameter("maxreportconfig");
    String path = null;
    boolean autorun = true;
    if (rptStr != null)
      this.reportConfigPath = rptStr;
    rptStr = getServletConfig().getInitParameter("maxprojectsconfig");
    if (rptStr != null)
      this.projectsPath = rptStr;
    rptStr = getServletConfig().getInitParameter("reportserverip");
    if (rptStr != null)
      ServerSettings.serverIp = rptStr;
    rptStr = getServletConfig().getInitParameter("reportserverport");
    if (rptStr != null)
      ServerSettings.serverPort = rptStr;
    rptStr = getServletConfig().getInitParameter("reportservercontext");
    if (rptStr != null)
      ServerSettings.serverContext = rptStr;
    path = getServletContext().getRealPath("/");
    // A trailing separator is added so names can be appended directly: "/srv/app" becomes
    // "/srv/app/" on Unix. A null or empty real path is left unchanged.
    if ((path != null) && (path.length() > 0) && (!path.endsWith(File.separator)))
      path = new StringBuffer().append(path).append(File.separator).toString();
    rptStr = getServletConfig().getInitParameter("autorunservice");
    // A missing or empty value keeps autorun on, and any text other than "true" (in any case)
    // turns it off.
    if ((rptStr != null) && (rptStr.length() > 0))
      autorun = rptStr.equalsIgnoreCase("True");
    System.out.println(new StringBuffer().append(ServerSettings.productName).append(" : Loading report project!").toString());
    // basePath must be set before getInstance, and configPath before load. load must run before
    // isMaxReportsMultiProjects is read below.
    ReportConfig.basePath = path;
    ReportConfig reportConfig = ReportConfig.getInstance();
    ReportConfig.configPath = this.reportConfigPath;
    reportConfig.load();
    ReportInitPathFactory.initialize();
    AutorunConfig.basePath = path;
    AutorunConfig.projectsConfigPath = this.projectsPath;
    AutorunConfig.multiProjects = reportConfig.isMaxReportsMultiProjects();
    // Called to build the singleton from the static fields set just above.
    AutorunConfig.getInstance();
    if (autorun)
    {
      AutorunScheduler scheduler = null;
      System.out.println(new StringBuffer().append(ServerSettings.productName).append(" : Starting autorun service.").toString());
      autorun = path != null;
      if (!autorun)
      {
        System.out.println(new StringBuffer().append(ServerSettings.productName).append(" : Can not get the path of the report,autorun service was stoped!").toString());
      }
      else
      {
        int i;
        if (ServerSettings.needsLicenseCheck())
        {
          // Assemble the key parts before loading the license file.
          this.reportState.buffer = "";
          // The buffer starts empty, and the first keyIndexes.length key parts are appended to it
          // before loadLicense reads the license file.
          for (i = 0; i < ServerSettings.keyIndexes.length; i++)
            this.reportState.buffer = new StringBuffer().append(this.reportState.buffer).append(ServerSettings.keyParts[i]).toString();
          this.reportState.loadLicense(this.licensePath);
        }
        scheduler = new AutorunScheduler();
        if (this.taskThread == null)
          this.taskThread = new TaskThread(scheduler);
        this.taskThread.start();
      }
    }
    // Started whether or not autorun is on. No reference is kept, so destroy does not stop it.
    ReportSender sender = new ReportSender();
    sender.start();
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
  {
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
  {
    handleRequest(request, response);
  }

  public void handleRequest(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      ServletOutputStream out = response.getOutputStream();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      ServletInputStream in = request.getInputStream();
      byte[] bytes = new byte[1024];
      int i;
      while ((i = in.read(bytes)) != -1)
        buffer.write(bytes, 0, i);
      String body = "";
      try
      {
        // Bytes are decoded and later re-encoded with the platform default charset. The body goes
        // into the shared reportState with licenseRequest cleared; if processing throws, the raw
        // body is echoed back.
        body = buffer.toString();
        this.reportState.licenseRequest = false;
        this.reportState.buffer = body;
        body = transformContent(body);
      }
      catch (Exception e)
      {
        body = buffer.toString();
      }
      // A null result writes nothing, which leaves the response empty.
      if (body != null)
        out.write(body.getBytes());
    }
    catch (IOException e)
    {
    }
  }

  private String transformContent(String content)
    throws Exception
  {
    // The result is read only after process has consumed the content.
    this.reportState.process(content);
    return this.reportState.getResult();
  }

  public void destroy()
  {
    // The field is null when autorun was off or no real path was found.
    if (this.taskThread != null)
      this.taskThread.cancel();
  }
}
