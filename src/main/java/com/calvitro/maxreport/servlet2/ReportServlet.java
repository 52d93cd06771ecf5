/*
 * Boots the reporting system when the servlet is initialized and then answers POST requests by
 * running the request body through the shared report engine. init() lets servlet init parameters
 * override the config paths and the static report-server address values, resolves the web
 * application's directory, loads settings, then sets up paths and the report context. When autorun
 * is enabled and that directory is known, it may load a licence and starts the autorun service. It
 * then always initializes the engine and launches the scheduler. destroy() stops the autorun
 * service if one was created.
 */
package com.calvitro.maxreport.servlet2;

import com.calvitro.maxreport.model.ReportContext;
import com.calvitro.maxreport.model.ReportEngine;
import com.calvitro.maxreport.util.AppConstants;
import com.calvitro.maxreport.util.AutorunService;
import com.calvitro.maxreport.util.ReportSettings;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportServlet extends HttpServlet {

    /**
     * Created in init() only when autorun is on and the application path is known, so it can still
     * be null when destroy() runs.
     */
    private AutorunService autorunService = null;
    private ReportEngine engine = ReportEngine.getInstance();

    /**
     * Default paths under WEB-INF; init parameters can replace the first and third, but
     * licensePath has no override.
     */
    protected String reportConfigPath = "/WEB-INF/sys_report.properties";
    protected String licensePath = "/WEB-INF/maxreportslic.lic";
    protected String projectsPath = "/WEB-INF/maxreportprojects.xml";

    public void init() throws ServletException {

        System.out.println(AppConstants.LOG_PREFIX + " : Reading web parameter,initializeing system");

        ServletConfig sc = getServletConfig();

        String tempvalue = sc.getInitParameter("maxreportconfig");

        if (tempvalue != null) {
            reportConfigPath = tempvalue;
        }

        tempvalue = sc.getInitParameter("maxprojectsconfig");

        if (tempvalue != null) {
            projectsPath = tempvalue;
        }

        tempvalue = sc.getInitParameter("reportserverip");
        if (tempvalue != null) {
            AppConstants.reportServerIp = tempvalue;
        }

        tempvalue = sc.getInitParameter("reportserverport");
        if (tempvalue != null) {
            AppConstants.reportServerPort = tempvalue;
        }

        tempvalue = sc.getInitParameter("reportservercontext");
        if (tempvalue != null) {
            AppConstants.reportServerContext = tempvalue;
        }


        String appPath = getServletContext().getRealPath("/");

        // Adds a trailing separator so later code can append file names, e.g. "/srv/app" becomes
        // "/srv/app/" on Unix; null or empty is left unchanged.
        if (appPath != null && appPath.length() > 0) {
            if (!appPath.endsWith(File.separator)) {
                appPath += File.separator;
            }
        }

        boolean autorun = true;

        String autorunText = sc.getInitParameter("autorunservice");

        if (autorunText != null && autorunText.length() > 0) {

            // Autorun stays on when the parameter is missing or empty; any other text except
            // "true" in any case, e.g. "yes", turns it off.
            autorun = autorunText.equalsIgnoreCase("True");
        }

        System.out.println(AppConstants.LOG_PREFIX + " : Loading report project!");

        ReportSettings.appPath = appPath;

        ReportSettings settings = ReportSettings.getInstance();

        // The config path is assigned before load(), which is the call that follows.
        ReportSettings.reportConfigPath = reportConfigPath;
        settings.load();

        ReportInitPathFactory.initPaths();

        ReportContext.appPath = appPath;

        ReportContext.projectsPath = projectsPath;

        ReportContext.multiProjects = settings.isMaxReportsMultiProjects();
        ReportContext.getInstance();


        if (autorun) {


            System.out.println(AppConstants.LOG_PREFIX + " : Starting autorun service.");
            // False only when getRealPath returned null, meaning the container could not map the
            // application to a file system path; an empty path still counts as known.
            boolean value = (appPath != null);


            if (!value) {

                System.out.println(AppConstants.LOG_PREFIX + " : Can not get the path of the report,autorun service was stoped!");

            } else {

                if (AppConstants.isLicensed()) {
                    // build the key text from its constant parts before reading the licence file
                    engine.text = "";
                    for (int i = 0; i < AppConstants.LICENSE_KEY_PARTS.length; i++) {
                        engine.text += AppConstants.LICENSE_KEY_VALUES[i];

                    }
                    engine.loadLicense(licensePath);
                }


                AutorunTask task = new AutorunTask();
                // Reuses an existing service if init() runs again on this instance instead of
                // creating a second one.
                if (autorunService == null) {
                    autorunService = new AutorunService(task);
                }
                autorunService.start();
            }
        }
        // Runs whether or not autorun started.
        engine.initialize();

        ServiceLauncher schedulerStarter = new ServiceLauncher();
        schedulerStarter.launch();

    }


    public void doGet(HttpServletRequest request, HttpServletResponse response) {

    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        processRequest(request, response);
    }

    public void processRequest(HttpServletRequest request, HttpServletResponse response) {

        try {

            ServletOutputStream out = response.getOutputStream();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ServletInputStream sis = request.getInputStream();

            byte[] buffer = new byte[1024];

            int len;

            // Reads the whole body in chunks of up to 1024 bytes until end of stream; a 2500-byte
            // body needs at least three reads.
            while ((len = sis.read(buffer)) != -1) {

                baos.write(buffer, 0, len);
            }

            String result = "";

            try {

                result = baos.toString();
                // The engine is one shared instance whose fields are set here per request; the
                // lock stops concurrent requests from overwriting each other's text before the
                // output is read.
                synchronized (engine) {
                    engine.textMode = false;
                    engine.text = result;
                    result = processText(result);
                }

            } catch (Exception ex) {
                // On any processing failure the raw request body is echoed back unchanged.
                result = baos.toString();
            }


            // A null result from the engine means the response body stays empty.
            if (result != null) {
                out.write(result.getBytes());
            }

        } catch (IOException e) {
        }
    }

    /**
     * Must be called while holding the engine lock, as processRequest does, because setSource and
     * getOutput act on shared state.
     */
    private String processText(String source) throws Exception {

        engine.setSource(source);

        return engine.getOutput();


    }

    public void destroy() {
        if (autorunService != null) {
            autorunService.stop();
        }

    }
}
