/*
 * Configures and runs a report server inside a servlet container. At startup, init copies optional
 * init parameters into static configuration holders and loads the project registry. It then
 * configures autorun from the registry, starts the autorun service when the application path is
 * known, initializes the shared runtime state and starts a scheduler. Each POST body is stored in
 * the shared state, passed through it for a result, and written back. GET does nothing, and
 * destroy stops the autorun service.
 */
package com.calvitro.maxreports.autorun;

import com.calvitro.maxreports.core.AutorunConfig;
import com.calvitro.maxreports.core.RuntimeState;
import com.calvitro.maxreports.server.ReportServerConfig;
import com.calvitro.maxreports.server.ProjectRegistry;
import com.calvitro.maxreports.server.AutorunService;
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

public class MaxReportsServlet extends HttpServlet {

  /**
   * Created in init only when the application path is known; it stays null otherwise, which
   * destroy checks for.
   */
  private AutorunService autorunService = null;
  /**
   * Singleton shared across requests; processRequest also uses it as the lock object.
   */
  private RuntimeState state = RuntimeState.getInstance();
  /**
   * Web-app-relative defaults that init parameters replace when present.
   */
  protected String reportConfigPath = "/WEB-INF/sys_report.properties";
  protected String licenseFilePath = "/WEB-INF/maxreportslic.lic";
  protected String projectsFilePath = "/WEB-INF/maxreportprojects.xml";

  public void init() throws ServletException {

    System.out.println("MaxReports : Reading web parameter,initializeing system");

    String tmp = null;

    // Each init parameter overrides its default only when it is set; an absent parameter leaves
    // the current value.
    tmp = getServletConfig().getInitParameter("maxreportconfig");
    if (tmp != null) {
      reportConfigPath = tmp;
    }

    tmp = getServletConfig().getInitParameter("maxprojectsconfig");
    if (tmp != null) {
      this.projectsFilePath = tmp;
    }

    tmp = getServletConfig().getInitParameter("reportserverip");
    if (tmp != null) {
      // Static fields, so these values are visible to every user of ReportServerConfig, not just
      // this servlet.
      ReportServerConfig.host = tmp;
    }

    tmp = getServletConfig().getInitParameter("reportserverport");
    if (tmp != null) {
      ReportServerConfig.port = tmp;
    }

    tmp = getServletConfig().getInitParameter("reportservercontext");
    if (tmp != null) {
      ReportServerConfig.context = tmp;
    }

    String applicationPath = getServletContext().getRealPath("/");
    // Adds a trailing separator so later concatenation works, e.g. "/srv/app" becomes "/srv/app/".
    if (applicationPath != null && applicationPath.length() > 0 && !applicationPath.endsWith(File.separator)) {
      applicationPath = applicationPath + File.separator;
    }

    System.out.println("MaxReports : Loading report project!");

    // Both static paths are assigned before load is called on the registry.
    ProjectRegistry.appPath = applicationPath;
    ProjectRegistry dataProvider = ProjectRegistry.getInstance();
    ProjectRegistry.reportConfigPath = this.reportConfigPath;
    dataProvider.load();
    ReportInitPathFactory.initPaths();

    AutorunConfig.appPath = applicationPath;
    AutorunConfig.projectsFilePath = this.projectsFilePath;
    // Reads from the registry after load, so this must follow dataProvider.load().
    AutorunConfig.multiProjects = dataProvider.isMaxReportsMultiProjects();
    AutorunConfig.getInstance();

    System.out.println("MaxReports : Starting autorun service.");

    // getRealPath returns null when the web app is not served from a directory; autorun is then
    // skipped but state and scheduler still start.
    boolean okInitialize = (applicationPath != null);
    if (!okInitialize) {
      System.out.println("MaxReports : Can not get the path of the report,autorun service was stoped!");
    } else {
      if (ReportServerConfig.isLicenseConfigured()) {
        state.content = "";
        for (int i = 0; i < ReportServerConfig.licenseKeys.length; i++) {
          state.content = state.content + ReportServerConfig.licenseChunks[i];
        }
        state.loadLicense(licenseFilePath);
      }
      AutorunDispatcher jobsDispatcher = new AutorunDispatcher();

      // Reuses an existing service if init runs again.
      if (this.autorunService == null) {
        this.autorunService = new AutorunService(jobsDispatcher);
      }

      this.autorunService.start();
    }

    state.initialize();

    ReportScheduler scheduler = new ReportScheduler();
    scheduler.start();
  }

  /**
   * GET requests get an empty response.
   */
  public void doGet(
      HttpServletRequest request, HttpServletResponse response) {
  }

  public void doPost(
      HttpServletRequest request, HttpServletResponse response) {
    processRequest(request, response);
  }

  /**
   * Reads the whole body in 1024-byte chunks before processing.
   */
  public void processRequest(
      HttpServletRequest request, HttpServletResponse response) {
    try {
      ServletOutputStream out = response.getOutputStream();

      ByteArrayOutputStream baOut = new ByteArrayOutputStream();
      ServletInputStream inTmp = request.getInputStream();
      int sbInt;
      byte[] dataBytes = new byte[1024];
      while ( (sbInt = inTmp.read(dataBytes)) != -1) {
        baOut.write(dataBytes, 0, sbInt);
      }
      String xmlTmp = "";
      try {
        xmlTmp = baOut.toString();
        // Holding the lock keeps one request's content and result from interleaving with
        // another's.
        synchronized (state) {
          state.filterApplied = false;
          state.content = xmlTmp;

          xmlTmp = this.filterInput(xmlTmp);
        }
      }
      catch (Exception ex1) {
        // fall back to echoing the raw request body
        xmlTmp = baOut.toString();
      }
      // A null result writes no body.
      if (xmlTmp != null) {
        // Both toString and getBytes use the platform default charset.
        out.write(xmlTmp.getBytes());
      }
    }
    catch (IOException e) {
    }
  }

  /**
   * The result comes from input set on the shared state just before, so callers must hold the
   * state lock.
   */
  private String filterInput(String input) throws Exception {
    state.setInput(input);
    return state.getResult();
  }

  public void destroy() {
    if (autorunService != null) {
      autorunService.stop();
    }
  }
}
