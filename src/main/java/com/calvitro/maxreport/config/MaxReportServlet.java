/*
 * Starts the report system when the servlet is initialized, then answers POST requests by passing
 * their bodies through a shared report checker. init reads optional init parameters that replace
 * the config and projects paths and the server host, port and context held in static SoftdogConfig
 * fields. It loads AppConfig, sets the report paths and creates the ConverterRegistry singleton.
 * If autorun is on and a real path exists, it runs the license check when registered and starts a
 * PollingThread around a ReportJob. It always ends by sending through a ReportCommandSender, and
 * destroy cancels the polling thread.
 */
package com.calvitro.maxreport.config;

import com.calvitro.licensing.core.AppConfig;
import com.calvitro.licensing.core.SoftdogConfig;
import com.calvitro.licensing.core.PollingThread;
import com.calvitro.maxreport.projects.ConverterRegistry;
import com.calvitro.maxreport.projects.SoftdogReportChecker;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MaxReportServlet
    extends HttpServlet {
  /**
   * Set only when autorun starts; destroy cancels it only when it is non-null.
   */
  private PollingThread pollingThread = null;
  /**
   * Singleton shared by init and every POST, which all write its fileContents, so requests share
   * this state.
   */
  private SoftdogReportChecker reportChecker =
      SoftdogReportChecker.getInstance();
  /**
   * The config and projects paths can be replaced by the maxreportconfig and maxprojectsconfig
   * init parameters; licensePath has no such override.
   */
  protected String configPath = "/WEB-INF/sys_report.properties";
  protected String licensePath = "/WEB-INF/maxreportslic.lic";
  protected String projectsPath = "/WEB-INF/maxreportprojects.xml";

  //Initialize global variables
  public void init() throws ServletException {
    System.out.println(SoftdogConfig.productName +
                       " : Reading web parameter,initializeing system");
    String str = this.getServletConfig().getInitParameter("maxreportconfig");
    if (str != null) {
      configPath = str;
    }

    str = this.getServletConfig().getInitParameter("maxprojectsconfig");
    if (str != null) {
      projectsPath = str;
    }

    str = this.getServletConfig().getInitParameter("reportserverip");
    if (str != null) {
      SoftdogConfig.localHost = str;
    }

    str = this.getServletConfig().getInitParameter("reportserverport");
    if (str != null) {
      SoftdogConfig.serverPort = str;
    }

    str = this.getServletConfig().getInitParameter("reportservercontext");
    if (str != null) {
      SoftdogConfig.serverContext = str;
    }

    // getRealPath returns null when the context cannot be mapped to a directory, and autorun is
    // then skipped with a message. A separator is added when missing, so "/srv/app" becomes
    // "/srv/app/".
    String reportPath = this.getServletContext().getRealPath("/");
    if (reportPath != null && reportPath.length() > 0 &&
        !reportPath.endsWith(File.separator)) {
      reportPath = reportPath + File.separator;
    }

    // Autorun stays on when the parameter is absent or empty; any value other than "true" in any
    // case turns it off, so "yes" disables it.
    str = this.getServletConfig().getInitParameter("autorunservice");
    boolean autoRunService = true;
    if (str != null && str.length() > 0) {
      autoRunService = str.equalsIgnoreCase("True");
    }

    System.out.println(SoftdogConfig.productName +
                       " : Loading report project!");
    // The static reportPath and configPath are assigned before load runs, and the
    // ConverterRegistry fields before getInstance.
    AppConfig.reportPath = reportPath;
    AppConfig appConfig = AppConfig.getInstance();
    AppConfig.configPath = configPath;
    appConfig.load();
    ReportInitPathFactory.initPaths();
    //setup converter
    ConverterRegistry.reportPath = reportPath;
    ConverterRegistry.projectsPath = this.projectsPath;
    ConverterRegistry.multiProjects = appConfig.isMaxReportsMultiProjects();

    // Called only to create the registry from the static fields just set; the returned instance is
    // discarded.
    ConverterRegistry.getInstance();
    if (autoRunService) {
      System.out.println(SoftdogConfig.productName +
                         " : Starting autorun service.");
      boolean success = true;

      if (reportPath == null) {
        success = false;
        System.out.println(SoftdogConfig.productName +
                           " : Can not get the path of the report,autorun service was stoped!");
      }
      else {
        //check the softdog
        if (SoftdogConfig.isRegistered()) {
          // Clears fileContents, then appends one encodedPartsB entry for each index of
          // encodedPartsA before checking the file at licensePath.
          reportChecker.fileContents = "";
          for (int i = 0; i < SoftdogConfig.encodedPartsA.length; i++) {
            reportChecker.fileContents += SoftdogConfig.encodedPartsB[i];
          }
          reportChecker.checkReportFile(licensePath);

        }

        //start polling
        ReportJob reportJob = new ReportJob();
        if (pollingThread == null) {
          pollingThread = new PollingThread(reportJob);
        }
        pollingThread.start();
      }
    }

    //start the command sender
    ReportCommandSender reportCommandSender = new ReportCommandSender();
    // Runs whether or not autorun started.
    reportCommandSender.send();
  }

  //Process the HTTP Get request
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
  }

  //Process the HTTP Post request
  public void doPost(HttpServletRequest request, HttpServletResponse response) {
    handleRequest(request, response);
  }

  /**
   * Reads the whole body into memory in 1024-byte chunks and writes the checker's rebuilt content
   * back with the platform default charset. If reading fails, nothing is written; if processing
   * throws, the original body is echoed back.
   */
  public void handleRequest(HttpServletRequest request,
                            HttpServletResponse response) {

    OutputStream out = null;
    InputStream in = null;
    ByteArrayOutputStream temp = null;
    try {
      out = response.getOutputStream();
      temp = new ByteArrayOutputStream();
      in = request.getInputStream();
      byte[] buffer = new byte[1024];
      int len = -1;
      while ( (len = in.read(buffer)) != -1) {
        temp.write(buffer, 0, len);
      }
    }
    catch (IOException ex) {
      return;
    }
    String content = "";
    try {
      content = temp.toString();

      // The checker's reportLoaded flag is cleared and its contents replaced by the body before
      // loadReportInfo parses it.
      reportChecker.reportLoaded = false;
      reportChecker.fileContents = content;
      content = processContent(content);
    }
    catch (Exception ex1) {
      content = temp.toString();
    }

    if (content != null) {
      try {
        out.write(content.getBytes());
      }
      catch (IOException ex2) {
        // write failures are ignored
      }
    }
  }

  /**
   * loadReportInfo must run first, since buildReportFileContent produces the reply from what it
   * loaded.
   */
  private String processContent(String content) throws Exception {
    reportChecker.loadReportInfo(content);
    return reportChecker.buildReportFileContent();
  }

  //Clean up resources
  public void destroy() {
    if (pollingThread != null) {
      pollingThread.cancel();
    }
  }
}
