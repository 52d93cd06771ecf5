package com.calvitro.maxreports.control;

import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.ReportConfig;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.AppConfig;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.HeartbeatThread;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ConnectionFactory;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ReportManager;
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

/**
 * Servlet that runs each POSTed request body as a command through the shared ConnectionFactory and
 * writes the result back as the response body.
 */
public class ReportServlet extends HttpServlet
{
    private HeartbeatThread autoRunner = null;

    private ConnectionFactory session = ConnectionFactory.getInstance();

    /**
     * Defaults, replaced in init() when the matching web.xml init parameter is present.
     */
    protected String reportConfigPath = "/WEB-INF/sys_report.properties";
    protected String licensePath = "/WEB-INF/maxreportslic.lic";
    protected String projectsPath = "/WEB-INF/maxreportprojects.xml";

    public void init() throws ServletException
    {
        System.out.println(AppConfig.productName + " : Reading web parameter,initializeing system");

        //--------------------------------------------------//
        //For web.xml parameter
        //--------------------------------------------------//
        String confpath;
        boolean runatbackground;
        String pathprefix;

        //Reading configfile path
        confpath = this.getServletConfig().getInitParameter("maxreportconfig");
        if (confpath!=null)
        {
            reportConfigPath = confpath;
        }
        
        confpath = this.getServletConfig().getInitParameter("maxprojectsconfig");
        if (confpath!=null)
        {
            projectsPath = confpath;
        }
        
        confpath = this.getServletConfig().getInitParameter("reportserverip");
        if (confpath != null)
        {
            AppConfig.serverIp = confpath;
        }

        confpath = this.getServletConfig().getInitParameter("reportserverport");
        if (confpath != null)
        {
            AppConfig.serverPort = confpath;
        }

        confpath = this.getServletConfig().getInitParameter("reportservercontext");
        if (confpath != null)
        {
            AppConfig.serverContext = confpath;
        }

        // getRealPath returns null when the webapp cannot be mapped to a directory; a null prefix
        // later keeps the autorun service from starting.
        pathprefix = this.getServletContext().getRealPath("/");
        if (pathprefix != null && pathprefix.length() > 0)
        {
            if (!pathprefix.endsWith(File.separator))
            {
                pathprefix = pathprefix + File.separator;
            }
        }

        //获取是否后台运行服务
        confpath = this.getServletConfig().getInitParameter("autorunservice");
        // 默认为true
        runatbackground = true;
        // Missing or empty keeps the default true; any other value except "true" (any case) turns
        // the service off.
        if (confpath != null && confpath.length() > 0)
        {
            runatbackground = confpath.equalsIgnoreCase("True");
        }

        System.out.println(AppConfig.productName+ " : Loading report project!");

        // The static path settings must be assigned before getInstance()/reload(), which read
        // them.
        ReportConfig.pathPrefix = pathprefix;
        ReportConfig conf = ReportConfig.getInstance();
        ReportConfig.defaultConfigFileName = reportConfigPath;
        conf.reload();

        ReportInitPathFactory.initialize();

        // Same order rule: assign the statics before the first getInstance() call.
        ReportManager.pathPrefix = pathprefix;
        ReportManager.projectsConfigPath = this.projectsPath;
        ReportManager.multiProjects = conf.isMaxReportsMultiProjects();
        ReportManager.getInstance();

        if (runatbackground)
        {
        	
            //Start the autorun service
            System.out.println(AppConfig.productName + " : Starting autorun service.");
            boolean checkpath = pathprefix != null;

            if (!checkpath)
            {
                System.out.println(AppConfig.productName + " : Can not get the path of the report,autorun service was stoped!");
            }
            else
            {
            	// license在服务启动的时候才进行加载
            	if(AppConfig.isLicenseCheckDisabled()){
            		session.commandData = "";
	                for (int i = 0; i < AppConfig.licenseKeys.length; i++)
	                {
	                    session.commandData = session.commandData+AppConfig.licenseKeyParts[i];
	                }
	                session.loadLicense(licensePath);
            	}

                AutoRunTask autoRun = new AutoRunTask();
                // An existing runner is kept, so calling init() again does not create a second
                // one.
                if (autoRunner == null)
                {
                    autoRunner = new HeartbeatThread(autoRun);
                }

                autoRunner.start();
            }
        }

        ReportDataInitializer initializer=new ReportDataInitializer();
        initializer.loadDefaults();
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
        this.processRequest(request, response);
    }

    public void processRequest(HttpServletRequest request,
                                  HttpServletResponse response)
    {
        try
        {
            //Read posted data
            ServletOutputStream out = response.getOutputStream();

            ByteArrayOutputStream os = new ByteArrayOutputStream();

            ServletInputStream is = request.getInputStream();

            byte[] buffer = new byte[1024];

            int c = 0;
            // Buffers the whole request body in memory until end of stream.
            while ((c = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, c);
            }

            //Execute sysreport command
            String strXML = "";
            try
            {
                // Both this and getBytes() below use the platform default charset.
                strXML = os.toString();
                // Command fields and the result live on one shared object, so setting them,
                // executing and reading the result must happen under a single lock.
                synchronized (session)
                {
                    session.commandFlag = false;
                    session.commandData = strXML;
                    strXML = submitCommand(strXML);
                }
            }
            catch (Exception e)
            {
                // If the command throws, the raw request body is sent back as the reply.
                strXML = os.toString();
            }

            // Transmit the reply
            if (strXML != null)
            {
                out.write(strXML.getBytes());
            }
        }
        catch (IOException ioe)
        {
        }
    }

    /**
     * Callers must hold the lock on session so that getResult() belongs to this command.
     */
    private String submitCommand(String command) throws Exception
    {
        session.executeCommand(command);
        return session.getResult();
    }


    public void destroy()
    {
        //end of all work
        if (autoRunner != null)
        {
            autoRunner.cancel();
        }
    }
}
