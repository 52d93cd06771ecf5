/*
 * Boots the reporting system and answers report requests over HTTP POST. init copies optional
 * servlet parameters into static settings, loads the report config and projects, and may start the
 * autorun service. It then fetches report info and runs a ReportCommand. Each POST body is read
 * whole, stored in the shared ReportCache, refreshed into reports, and the built content is
 * written back. GET writes nothing, and destroy stops the autorun service if it was created.
 */
package com.calvitro.maxreport.web;

import com.calvitro.archive.AppInfo;
import com.calvitro.archive.AutoRunService;
import com.calvitro.archive.ReportConfig;
import com.calvitro.maxreport.model2.ReportCache;
import com.calvitro.maxreport.model2.ReportManager;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportServlet extends HttpServlet {
    /**
     * Created at most once per servlet instance in init and stopped in destroy.
     */
    private AutoRunService autorunThread = null;

    /**
     * A singleton shared by every request; handleRequest writes its content and reportFetched
     * fields, so concurrent POSTs touch the same state.
     */
    private ReportCache reportContext = ReportCache.getInstance();
    protected String reportConfigPath = "/WEB-INF/sys_report.properties";
    protected String licensePath = "/WEB-INF/maxreportslic.lic";
    protected String projectsPath = "/WEB-INF/maxreportprojects.xml";

    public void init() throws ServletException {
        System.out.println(AppInfo.productName +
                           " : Reading web parameter,initializeing system");
        // Each init parameter overrides its default only when present.
        String configPath = getServletConfig().getInitParameter(
                "maxreportconfig");
        if (configPath != null) {
            reportConfigPath = configPath;
        }

        configPath = getServletConfig().getInitParameter("maxprojectsconfig");
        if (configPath != null) {
            projectsPath = configPath;
        }

        // get web parames
        String paramIP = getServletConfig().getInitParameter("reportserverip");
        if (paramIP != null) {
            AppInfo.serverIp = paramIP;
        }

        String paramPort = getServletConfig().getInitParameter(
                "reportserverport");
        if (paramPort != null) {
            AppInfo.serverPort = paramPort;
        }

        String context = getServletConfig().getInitParameter(
                "reportservercontext");
        if (context != null) {
            AppInfo.serverContext = context;
        }

        // get the path of the application
        String rootStr = getServletContext().getRealPath("/");
        // Adds a trailing separator so later joins work; for example "/srv/app" becomes
        // "/srv/app/". getRealPath returns null when the context cannot be mapped to a directory.
        if (rootStr != null && rootStr.length() > 0) {
            if (!rootStr.endsWith(File.separator)) {
                rootStr = rootStr + File.separator;
            }
        }

        boolean bAutorunApp = true;
        String autorunApp = getServletConfig().getInitParameter(
                "autorunservice");
        // A missing or empty value keeps autorun on; any other value except "true" in any case
        // turns it off, so "yes" disables it.
        if (autorunApp != null && autorunApp.length() > 0) {
            bAutorunApp = autorunApp.equalsIgnoreCase("True") ? true : false;
        }

        System.out.println(AppInfo.productName +
                           " : Loading report project!");

        // The ReportConfig statics are assigned before loadConfig, and the ReportManager statics
        // before its getInstance call.
        ReportConfig.pathPrefix = rootStr;
        ReportConfig config = ReportConfig.getInstance();
        ReportConfig.defaultConfigPath = this.reportConfigPath;
        config.loadConfig();

        ReportInitPathFactory.initPaths();
        ReportManager.pathPrefix = rootStr;
        ReportManager.projectsConfigPath = this.projectsPath;
        ReportManager.multiProjects = config.isMaxReportsMultiProjects();
        ReportManager.getInstance();

        if (bAutorunApp) {
            System.out.println(AppInfo.productName +
                               " : Starting autorun service.");
            // start autorun thread here
            boolean result = (rootStr != null);
            // Without a real path the autorun service is not started, but init still continues.
            if (!result) {
                System.out.println(AppInfo.productName +
                                   " : Can not get the path of the report," +
                                   "autorun service was stoped!");
            } else {
                if (AppInfo.isLicenseRequired()) {
                    // load the license file
                    reportContext.content = "";
                    // Fills content by joining keyParts entries, one for each keyTable index,
                    // before loadLicense runs.
                    for (int i = 0; i < AppInfo.keyTable.length; i++) {
                        reportContext.content = reportContext.
                                content +
                                AppInfo.keyParts[i];
                    }
                    reportContext.loadLicense(this.licensePath);
                }
                ReportAutoRunner runner = new ReportAutoRunner();
                if (autorunThread == null) {
                    autorunThread = new AutoRunService(runner);
                }
                autorunThread.start();
            }
        }

        // This runs whether or not autorun started.
        reportContext.fetchReportsInfo();

        ReportCommand cmd = new ReportCommand();
        cmd.execute();

    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) {

    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        handleRequest(request, response);
    }

    /**
     * The whole body is buffered in memory in 1024-byte chunks. Both decoding the body and
     * encoding the reply use the platform default charset.
     */
    public void handleRequest(HttpServletRequest request,
                              HttpServletResponse response) {
        try {

            ServletOutputStream out = response.getOutputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            InputStream in = request.getInputStream();
            byte[] buffer = new byte[1024];
            int readBytes = 0;
            // read all data from client
            while ( (readBytes = in.read(buffer)) != -1) {
                bos.write(buffer, 0, readBytes);
            }
            // parse the command
            String resContent = "";
            try {
                resContent = bos.toString();
                // Clears reportFetched and stores the raw request body before processing.
                reportContext.reportFetched = false;
                reportContext.content = resContent;
                resContent = processContent(resContent);
            } catch (Exception ex) {
                // If processing throws, the raw request body is echoed back unchanged.
                resContent = bos.toString();
            }
            // A null result sends an empty response body.
            if (resContent != null) {
                out.write(resContent.getBytes());
            }
            return;
        } catch (IOException ex1) {
            return;
        }
    }

    private String processContent(String xmlStr) throws
            Exception {
        // The cache is refreshed from the request XML first, and the reply is built from that
        // refreshed state.
        reportContext.refreshReports(xmlStr);
        return reportContext.buildReportContent();
    }

    public void destroy() {
        if (autorunThread != null) {
            autorunThread.stopService();
        }
    }
}
