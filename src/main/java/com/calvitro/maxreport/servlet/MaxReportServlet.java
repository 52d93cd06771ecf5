/*
 * Starts the report engine when the servlet initializes and answers report requests posted by
 * remote clients. During init, servlet init parameters override the default config paths and the
 * report server address settings, and the web root's real path is resolved. That path is handed to
 * ReportPaths and MaxProjectManager before either loads, and then an autorun thread may be started
 * and a report command sent. Each POST body is passed to the shared ReportStateManager under its
 * lock, and the rebuilt report string is written back. destroy cancels the autorun thread.
 */
package com.calvitro.maxreport.servlet;

import com.calvitro.report.datasource.MaxProjectManager;
import com.calvitro.report.datasource.ReportStateManager;
import com.calvitro.tokenizer.ReportRequest;
import com.calvitro.tokenizer.ReportPaths;
import com.calvitro.engine.server.ReportCommandSender;
import com.calvitro.tokenizer.LicenseChecker;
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

/**
 * Servlet that starts the report engine. Override of
 * init method allows report engine start-up with required parameters
 * read from the web configuration.
 */
public class MaxReportServlet extends HttpServlet {

    /**
     * Created only in init when autorun is enabled, so destroy must check it for null.
     */
    private ReportRequest autorunThread = null;
    /**
     * Singleton state shared by every request thread, which is why processRequest synchronizes on
     * it.
     */
    private ReportStateManager projectManager = ReportStateManager.getInstance();

    /**
     * Report configuration file name.
     */
    protected String reportConfigPath = "/WEB-INF/sys_report.properties";
    /**
     * License encrypted file name.
     */
    protected String licensePath = "/WEB-INF/maxreportslic.lic";
    /**
     * Default project configuration file name.
     */
    protected String projectsPath = "/WEB-INF/maxreportprojects.xml";

    /**
     * init method loads default configuration file,process other
     * parameters url of online report servers and report engine original path.
     *
     * @throws ServletException
     */
    public void init() throws ServletException {
        System.out.println(LicenseChecker.appName + " : Reading web parameter,initializeing system");
        // Each init parameter that is absent leaves the matching default or static value
        // unchanged.
        String parameter = this.getServletConfig().getInitParameter(
                "maxreportconfig");
        if (parameter != null) {
            reportConfigPath = parameter;
        }
        parameter = this.getServletConfig().getInitParameter("maxprojectsconfig");
        if (parameter != null) {
            projectsPath = parameter;
        }
        parameter = this.getServletConfig().getInitParameter("reportserverip");
        if (parameter != null) {
            LicenseChecker.reportServerIp = parameter;
        }
        parameter = this.getServletConfig().getInitParameter("reportserverport");
        if (parameter != null) {
            LicenseChecker.reportServerPort = parameter;
        }
        parameter = this.getServletConfig().getInitParameter("reportservercontext");
        if (parameter != null) {
            LicenseChecker.reportServerContext = parameter;
        }

        // getRealPath can return null when the container cannot map the path. A separator is
        // appended so later concatenation works, so "/opt/app" becomes "/opt/app/", while null or
        // empty stays as is.
        String rootPath =this.getServletContext().getRealPath("/");
        if (rootPath != null && rootPath.length() > 0 &&
            !rootPath.endsWith(File.separator)) {
          rootPath = rootPath + File.separator;
        }
        parameter = this.getServletConfig().getInitParameter("autorunservice");
        boolean startAutorunService = true;
        // Only a non-empty value decides this: "true" in any case enables autorun, and any other
        // value such as "yes" disables it. A missing or empty value leaves it enabled.
        if (parameter != null && parameter.length() > 0) {
            startAutorunService = parameter.equalsIgnoreCase("True");
        }

        System.out.println(LicenseChecker.appName + " : Loading report project!");
        // The prefix and config file name must be set before reload, because reload reads the
        // configuration through them.
        ReportPaths.reportPathPrefix = rootPath;
        ReportPaths fileProcessor = ReportPaths.getInstance();
        ReportPaths.reportConfigFile = this.reportConfigPath;
        fileProcessor.reload();

        ReportInitPathFactory.initPaths();
        // These statics must be assigned before getInstance, which builds the project manager from
        // them.
        MaxProjectManager.projectPath = rootPath;
        MaxProjectManager.projectsPath = this.projectsPath;
        MaxProjectManager.multiProjects = fileProcessor.isMaxReportsMultiProjects();
        MaxProjectManager.getInstance();

        if (startAutorunService) {
            System.out.println(LicenseChecker.appName + " : Starting autorun service.");
            // Without a real path the report files cannot be located, so autorun is skipped.
            boolean hasRealPath = (rootPath != null);
            if (!hasRealPath) {
                System.out.println(LicenseChecker.appName +
                                   " : Can not get the path of the report,autorun service was stoped!");
            }
            else {
                // When protection applies, reportContent is assembled from the table entries and
                // then checked against the license file before autorun starts.
                if (LicenseChecker.isProtected()) {
                  this.projectManager.reportContent = "";
                  for (int i = 0; i < LicenseChecker.encodedTableA.length;i++) {
                        this.projectManager.reportContent +=LicenseChecker.encodedTableB[i];
                  }
                  this.projectManager.checkReport(this.licensePath);
                }

                AutoRunListener listener = new AutoRunListener();
                if (autorunThread == null) {
                    autorunThread = new ReportRequest(listener);
                }
                autorunThread.start();

            }
        }
        // Runs whether or not autorun started; any exception is only logged so that init still
        // completes.
        ReportCommandSender rcc = new ReportCommandSender();
        try {
            rcc.sendReportCommand();
        } catch (Exception ex) {
            System.out.println(LicenseChecker.appName + " : " + ex);
        }
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
    }

    /**
     * doPost is called by remote clients.
     * @param req HttpServletRequest
     * @param resp HttpServletResponse
     */
    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
        // Every POST goes through processRequest; GET requests produce an empty response.
        processRequest(req, resp);
    }

    /**
     * Processes http request.
     *
     * @param httpServletRequest HttpServletRequest
     * @param httpServletResponse HttpServletResponse
     */
    public void processRequest(HttpServletRequest httpServletRequest,
                               HttpServletResponse httpServletResponse) {
        try {
            OutputStream outStream = httpServletResponse.getOutputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream inStream = httpServletRequest.getInputStream();
            byte[] buffer = new byte[1024];
            int size;
            // Reads the whole body in 1024-byte chunks until end of stream before any processing
            // starts.
            while ( (size = inStream.read(buffer)) != -1) {
                data.write(buffer, 0, size);
            }
            String strRequest = "";
            try {
                strRequest = data.toString();
                // The lock keeps the reset flag, the stored content and the rebuilt string from
                // interleaving with other requests.
                synchronized (this.projectManager) {
                this.projectManager.commandSent = false;
                this.projectManager.reportContent = strRequest;
                strRequest = loadProjectConfig(strRequest);
                }
            }


            catch (Exception ex) {
                // If loading or building fails, the response echoes the original request body.
                strRequest = data.toString();
            }

            // A null result from buildReportString leaves the response body empty.
            if (strRequest != null) {
                outStream.write(strRequest.getBytes());
            }
        }

        catch (IOException ex1) {
        }

    }

    /**
     * The caller already holds the projectManager lock, so the change info load and the string
     * build see the same state.
     */
    private String loadProjectConfig(String reportInfo) throws Exception {
        this.projectManager.loadReportChangeInfo(reportInfo);
        return this.projectManager.buildReportString();
    }

    public void destroy() {
        // Cancels only a thread that init created; if autorun was disabled, nothing runs here.
        if (this.autorunThread != null) {
            autorunThread.cancel();
        }
    }

}
