/*
 * Configures a report servlet from init parameters and answers POSTed report XML. init copies
 * parameter overrides into its own path fields and into static fields of ReportGlobals,
 * ReportConfigLoader and ProjectManager, loads projects, may set up a license and start the
 * auto-run service, and then runs a ReportInitializer. Each POST body is read whole and handed to
 * the ReportProcessor from getInstance(), under a lock on that processor, and its result is
 * written back. destroy shuts down the auto-run service if init created one.
 */
package com.calvitro.projectreport;

import com.calvitro.project.settings.ProjectManager;
import com.calvitro.project.settings.ReportProcessor;
import com.calvitro.project.core.ReportGlobals;
import com.calvitro.project.core.ReportConfigLoader;
import com.calvitro.project.core.AutoRunService;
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
  private AutoRunService autoRunThread = null;

  /**
   * Both init and every request change this processor's keyText, so request handling synchronizes
   * on it.
   */
  private ReportProcessor processor = ReportProcessor.getInstance();

  /**
   * init replaces these defaults when the matching init parameter is present; licensePath has no
   * such parameter.
   */
  protected String configPath = "/WEB-INF/sys_report.properties";
  protected String licensePath = "/WEB-INF/maxreportslic.lic";
  protected String projectsPath = "/WEB-INF/maxreportprojects.xml";

  public void init()
    throws ServletException
  {
    System.out.println(ReportGlobals.LOG_PREFIX + " : Reading web parameter,initializeing system");

    String reportConfig = getServletConfig().getInitParameter("maxreportconfig");
    if (reportConfig != null) {
      this.configPath = reportConfig;
    }

    String l_projectsPath = getServletConfig().getInitParameter("maxprojectsconfig");
    if (l_projectsPath != null) {
      this.projectsPath = l_projectsPath;
    }

    String SERVER_IP = getServletConfig().getInitParameter("reportserverip");
    if (SERVER_IP != null) {
      ReportGlobals.serverIp = SERVER_IP;
    }

    String SERVER_PORT = getServletConfig().getInitParameter("reportserverport");
    if (SERVER_PORT != null) {
      ReportGlobals.serverPort = SERVER_PORT;
    }

    String SERVER_CONTEXT = getServletConfig().getInitParameter("reportservercontext");
    if (SERVER_CONTEXT != null) {
      ReportGlobals.serverContext = SERVER_CONTEXT;
    }

    // This can be null, and that null is kept; it later stops the auto-run service from starting.
    // A path such as "/srv/app" gains a trailing separator, giving "/srv/app/" on Unix.
    String appPath = getServletContext().getRealPath("/");

    if ((appPath != null) && (appPath.length() > 0) && (!appPath.endsWith(File.separator))) {
      appPath = appPath + File.separator;
    }

    String autoRunService = getServletConfig().getInitParameter("autorunservice");
    // Auto-run defaults to on: a missing or empty parameter keeps true, while any other value than
    // "true" in any letter case turns it off, so "yes" gives false.
    boolean bAutoRunService = true;
    if ((autoRunService != null) && (autoRunService.length() > 0)) {
      bAutoRunService = autoRunService.equalsIgnoreCase("True");
    }

    System.out.println(ReportGlobals.LOG_PREFIX + " : Loading report project!");

    // The static appPath and configFile are set before loadProjects is called, and multiProjects
    // is read from the loader only after loading.
    ReportConfigLoader.appPath = appPath;
    ReportConfigLoader configLoader = ReportConfigLoader.getInstance();
    ReportConfigLoader.configFile = this.configPath;
    configLoader.loadProjects();

    ReportInitPathFactory.initPaths();

    ProjectManager.appPath = appPath;
    ProjectManager.projectsPath = this.projectsPath;
    ProjectManager.multiProjects = configLoader.isMaxReportsMultiProjects();

    // Called only after its three static fields are assigned; the returned instance is not kept.
    ProjectManager.getInstance();

    if (bAutoRunService) {
      System.out.println(ReportGlobals.LOG_PREFIX + " : Starting autorun service.");

      boolean bCanGetPath = true;

      if (appPath == null) {
        bCanGetPath = false;
        System.out.println(ReportGlobals.LOG_PREFIX + " : Can not get the path of the report,autorun service was stoped!");
      }
      else
      {
        if (ReportGlobals.needsLicenseSetup()) {
          this.processor.keyText = "";
          // The loop runs over keyNames.length but indexes keyParts, so keyParts needs at least as
          // many entries as keyNames.
          for (int i = 0; i < ReportGlobals.keyNames.length; i++) {
            this.processor.keyText += ReportGlobals.keyParts[i];
          }
          this.processor.loadLicense(this.licensePath);
        }

        AutoRunReportStarter autoRunReportStarter = new AutoRunReportStarter();
        // If a service already exists it is reused rather than replaced, and start is still called
        // on it.
        if (this.autoRunThread == null) {
          this.autoRunThread = new AutoRunService(autoRunReportStarter);
        }
        this.autoRunThread.start();
      }
    }

    ReportInitializer initializer = new ReportInitializer();
    initializer.initialize();
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
  {
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
  {
    processRequest(request, response);
  }

  public void processRequest(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      ServletOutputStream responseOutputStream = response.getOutputStream();
      ByteArrayOutputStream requestOutputStream = new ByteArrayOutputStream();
      ServletInputStream requestInputStream = request.getInputStream();

      byte[] buffer = new byte[1024];

      int read = 0;

      // The whole body is buffered in memory in chunks of up to 1024 bytes.
      while ((read = requestInputStream.read(buffer)) != -1) {
        requestOutputStream.write(buffer, 0, read);
      }
      String reportResult = "";

      try
      {
        // Decoding here and getBytes below both use the platform default charset.
        String reportXml = requestOutputStream.toString();

        synchronized (this.processor) {
          // The flag reset, key assignment and processing happen under one lock, so concurrent
          // requests cannot mix their state.
          this.processor.stateFlag = false;
          this.processor.keyText = reportXml;
          reportResult = processReport(reportXml);
        }
      }
      catch (Exception report)
      {
        // on failure the request body is echoed back unchanged
        reportResult = requestOutputStream.toString();
      }
      // A null result leaves the response body empty.
      if (reportResult != null) {
        responseOutputStream.write(reportResult.getBytes());
      }
    } catch (IOException e) {
    }
  }

  private String processReport(String reportXml) throws Exception {
    String result = "";

    // Any exception from these calls reaches processRequest, which then echoes the request body.
    this.processor.setReportXml(reportXml);
    result = this.processor.getResult();
    return result;
  }

  public void destroy()
  {
    // The field stays null when auto-run is off or appPath was null, so nothing is shut down then.
    if (this.autoRunThread != null)
      this.autoRunThread.shutdown();
  }
}
