/*
 * Boots the report engine inside a servlet container and answers POST requests. init lets optional
 * servlet init parameters override the default paths and server settings, loads the environment
 * config and creates the project manager singleton. It then starts a ScheduleRunner wrapped around
 * a ReportScheduler, and destroy shuts that runner down. Each POST body is read whole, handed to
 * the license manager, and the manager's reply is written back.
 */
package com.calvitro.engine.server;

import com.calvitro.engine.common.ServerConfig;
import com.calvitro.engine.common.ScheduleRunner;
import com.calvitro.engine.common.ReportEnvironment;
import com.calvitro.report.project2.LicenseManager;
import com.calvitro.report.project2.ReportProjectManager;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportServlet extends HttpServlet {
  private ScheduleRunner runner = null;
  private LicenseManager licenseManager = LicenseManager.getInstance();
  protected String reportConfigPath = "/WEB-INF/sys_report.properties";
  protected String licensePath = "/WEB-INF/maxreportslic.lic";
  protected String projectsPath = "/WEB-INF/maxreportprojects.xml";

  /**
   * An init parameter that is absent comes back as null and leaves the default declared on the
   * field in place.
   */
  public void init() throws ServletException {
    System.out.println("MaxReports : 读取Web参数、初始化环境");
    // 初始化读取配置文件的参数
    String path = getServletConfig().getInitParameter("maxreportconfig");
    if (path != null) {
      this.reportConfigPath = path;
    }
    //读取项目文件参数
    path = getServletConfig().getInitParameter("maxprojectsconfig");
    if (path != null) {
      this.projectsPath = path;
    }
    // 读取服务器参数
    path = getServletConfig().getInitParameter("reportserverip");
    if (path != null) {
      ServerConfig.serverIp = path;
    }
    path = getServletConfig().getInitParameter("reportserverport");
    if (path != null) {
      ServerConfig.serverPort = path;
    }
    path = getServletConfig().getInitParameter("reportservercontext");
    if (path != null) {
      ServerConfig.serverContext = path;
    }
    System.out.println("MaxReports : 正在装载报表项目！");
    //装载报表项目
    ReportEnvironment.servletContext = getServletContext();
    ReportEnvironment environment = ReportEnvironment.
        getInstance();
    ReportEnvironment.configPath = this.reportConfigPath;
    environment.loadConfig();
    //加载初始化WEB参数
    ReportInitPathFactory.initialize();
    ReportProjectManager.servletContext = getServletContext();
    ReportProjectManager.projectsConfigPath = this.projectsPath;
    ReportProjectManager.multiProjects = environment.
        isMaxReportsMultiProjects();
    ReportProjectManager.getInstance();
    System.out.println("MaxReports : 启动定时运行服务！");
    // getRealPath returns null when the container cannot map the web root to a directory. In that
    // case init returns here, after the projects are loaded but before any scheduler is created or
    // started.
    boolean pathexist = (getServletContext().getRealPath("/")) != null;
    if (!pathexist) {
      System.out.println("MaxReports : 由于无法获得报表实际路径，定时运行服务被取消！");
      return;
    }
    // licenseText is reset to empty and rebuilt by concatenating the configured parts, and only
    // then is the license file loaded.
    if (ServerConfig.isLicenseCheckEnabled()) {
      licenseManager.licenseText = "";
      for (int i = 0; i < ServerConfig.licenseSegments.length; i++) {
        this.licenseManager.licenseText +=
            ServerConfig.licenseParts[i];
      }
      this.licenseManager.loadLicense(this.licensePath);
    }
    ReportScheduler scheduler = new ReportScheduler();
    // The runner is created only once per servlet instance; if init runs again, the same runner is
    // reused and start is called on it again.
    if (this.runner == null) {
      this.runner = new ScheduleRunner(scheduler);
    }
    this.runner.start();
  }

  /**
   * GET requests receive an empty response, because only POST is routed to processRequest.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) {

  }

  public void doPost(HttpServletRequest request, HttpServletResponse response) {
    this.processRequest(request, response);
  }

  public void processRequest(HttpServletRequest request,
                             HttpServletResponse response) {
    try {
      ServletOutputStream out = response.getOutputStream();
      ByteArrayOutputStream rece_bytes = new ByteArrayOutputStream();

      // Reads the body one byte at a time until read returns -1 at end of stream, holding the
      // whole body in memory.
      for (ServletInputStream in = request.getInputStream(); ; ) {
        int c = in.read();
        if (c == -1) {
          break;
        }
        rece_bytes.write(c);
      }
      String out_str = "";
      try {
        // The bytes are decoded with the platform default charset. If the license manager throws,
        // the raw request text is echoed back unchanged.
        out_str = rece_bytes.toString();
        out_str = this.decodeRequest(out_str);
      }
      catch (Exception e) {
        out_str = rece_bytes.toString();
      }

      // The reply is encoded with the platform default charset. An IOException while reading or
      // writing is swallowed, so the client keeps whatever was already written.
      if (out_str != null) {
        out.write(out_str.getBytes());
      }

    }
    catch (IOException e) {
    }
  }

  /**
   * handleRequest is called on the shared license manager before getResponse, and the reply is
   * taken from that same instance.
   */
  private String decodeRequest(String msg) throws Exception {
    licenseManager.handleRequest(msg);
    return licenseManager.getResponse();
  }

  /**
   * runner stays null when init returned early, so the null check avoids calling shutdown on a
   * runner that was never created.
   */
  public void destroy() {
    if (this.runner != null) {
      this.runner.shutdown();
    }

  }
}
