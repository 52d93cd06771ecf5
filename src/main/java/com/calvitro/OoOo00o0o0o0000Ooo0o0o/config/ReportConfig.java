package com.calvitro.OoOo00o0o0o0000Ooo0o0o.config;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * ReportConfig: singleton holding the report settings read from a properties file.
 */
public class ReportConfig implements ReportInitPathFace {
    private static ReportConfig instance = null;
    /**
     * Report home directory
     */
    private String reportHome = null;
    /**
     * Report home type, read from REPORT_HOME_TYPE
     */
    private int reportHomeType = 0;
    private String sysReportProjectName = null;// Project Name
    /**
     * DBConnection Class Name
     */
    private String dbConnectionClassName = null;// DbConnection Class
    /**
     * ReportViewer Ver
     */
    private String sysReportViewVersion = null;// ReportViewer Version
    /**
     * File Expand Name
     */
    private String sysReportEngineExpand = null;// File Expand Name
    /**
     * submit file expand name
     */
    private String sysReportSubmitExpand = null;// submit file expand name
    /**
     * debug level
     */
    private int reportDebugLevel = 0;
    private String reportDebugFileName = null;// debug's file name
    /**
     * Report SqlEncode
     */
    private String reportSqlEncode = null;
    /**
     * Report ResultSet Encode
     */
    private String reportResultSetEncode = null;
    /**
     * true - Multi Projects,false - single project
     */
    private boolean multiProjects = false;

    /**
     * Report tools
     */
    private String reportTools = null;
    /**
     * query timeout, must >= 0
     */
    private int reportQueryTimeOut = 0;
    /**
     * server encoding
     */
    private String reportServerEncode = null;
    /**
     * big result set record count, must >= 0
     */
    private int resultSetBigRecord = 0;

    /**
     * prefix put in front of the property file name
     */
    public static String pathPrefix = null;
    /**
     * property file name
     */
    public static String defaultConfigFileName = null;
    private boolean reservedFlag = false;

    public static synchronized ReportConfig getInstance() {
        if (instance == null) {
            instance = new ReportConfig();
            SysReportEncodeUtil.init();
        }
        return instance;
    }

    public void reload() {
        loadProperties();
    }

    /**
     * Reads the property file; on read errors the defaults are used.
     */
    private String loadProperties() {
        InputStream fis = null;
        Properties props = new Properties();
        String configStr = ReportConfig.defaultConfigFileName;
        if (ReportConfig.pathPrefix != null && ReportConfig.pathPrefix.length() > 0) {
            configStr = ReportConfig.pathPrefix + configStr;
        }
        try {
            fis = new FileInputStream(configStr);
            props.load(fis);
        } catch (Exception e) {
            System.err.println("Read report files path error,please check it!");
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ex) {
            }
        }
        if (props != null) {
            String temp = props.getProperty("REPORT_HOME_TYPE");
            try {
                reportHomeType = Integer.parseInt(temp);
            } catch (Exception e) {
                reportHomeType = 0;
            }

            temp = props.getProperty("REPORT_DEBUG_LEVEL");
            try {
                reportDebugLevel = Integer.parseInt(temp);
            } catch (Exception e) {
                reportDebugLevel = 0;
            }

            temp = props.getProperty("REPORT_QUERY_TIMEOUT");
            try {
                reportQueryTimeOut = Integer.parseInt(temp);
                if (reportQueryTimeOut < 0) {
                    reportQueryTimeOut = 0;
                }
            } catch (Exception e) {
                reportQueryTimeOut = 0;
            }

            this.reportHome = props.getProperty("REPORT_HOME");
            this.sysReportProjectName = props.getProperty("REPORTPROJECT_NAME");
            this.dbConnectionClassName = props.getProperty("DBCONN_CLASS");
            this.sysReportViewVersion = props.getProperty("MAX_REPORTVIEWER_VERSION");
            this.sysReportEngineExpand = props.getProperty("REPORTENGINE_EXPAND");
            this.sysReportSubmitExpand = props.getProperty("REPORTSUBMIT_EXPAND");
            this.reportDebugFileName = props.getProperty("REPORT_DEBUG_LOGFILE");
            this.reportSqlEncode = props.getProperty("REPORT_SQL_ENCODE");
            this.reportResultSetEncode = props.getProperty("REPORT_RESULTSET_ENCODE");
            this.reportTools = props.getProperty("REPORT_TOOLS");
            temp = props.getProperty("MULTI_PROJECTS");
            if ((temp == null) || (temp.length() == 0)) {
                temp = "False";
            }
            multiProjects = Boolean.valueOf(temp).booleanValue();
            this.reportServerEncode = props.getProperty("REPORT_SERVER_ENCODE");
            temp = props.getProperty("RESULTSET_BIG_RECORD");
            try {
                resultSetBigRecord = Integer.parseInt(temp);
                if (resultSetBigRecord < 0) {
                    resultSetBigRecord = 0;
                }
            } catch (Exception e) {
                resultSetBigRecord = 0;
            }
        }
        return this.reportHome;
    }
    
    /**
     * Report home type
     * 
     * @return reportHomeType
     */
    public int getReportHomeType() {
        return this.reportHomeType;
    }

    /**
     * Report Path
     * 
     * @return reportHome
     */
    public String getReportHome() {
        return this.reportHome;
    }

    /**
     * ReportProjectName
     * 
     * @return projectName
     */
    public String getSysReportProjectName() {
        return this.sysReportProjectName;
    }

    /**
     *  DbConnection Class Name
     */
    public String GetDbConnectionClassName() {
        return this.dbConnectionClassName;
    }

    /**
     *  ReportViewer Version
     */
    public String getSysReportViewVer() {
        return this.sysReportViewVersion;
    }

    /**
     * Report engine File Expand
     * 
     * @return String
     */
    public String getSysReportEngineExpand() {
        return this.sysReportEngineExpand;
    }

    /**
     * Report Submit File Expand
     * 
     * @return String
     */
    public String getSysReportSubmitExpand() {
        return this.sysReportSubmitExpand;
    }

    /**
     * debug set, record level
     * 
     * @return reportDebugLevel
     */
    public int getReportDebugLevel() {
        return this.reportDebugLevel;
    }

    /**
     * debug set,log file name
     * 
     * @return String
     */
    public String getReportDebugFileName() {
        return this.reportDebugFileName;
    }

    /**
     * SQL encoding
     * 
     * @return String
     */
    public String getReportSqlEncode() {
        return this.reportSqlEncode;
    }

    /**
     * ResultSet encoding
     * 
     * @return String
     */
    public String getReportResultSetEncode() {
        return this.reportResultSetEncode;
    }

    /**
     * true - multi projects
     * 
     * @return boolean
     */
    public boolean isMaxReportsMultiProjects() {
        return this.multiProjects;
    }

    /**
     * report tools, empty string if not set
     * 
     * @return String
     */
    public String getReportTools() {
        if (this.reportTools == null) {
            this.reportTools = "";
        }
        return this.reportTools;
    }

    /**
     * SQL query timeout
     * 
     * @return int
     */
    public int getReportQueryTimeOut() {
        return this.reportQueryTimeOut;
    }

    /**
     * server encoding
     * 
     * @return String
     */
    public String getReportServerEncode() {
        return this.reportServerEncode;
    }

    /**
     * RESULTSET_BIG_RECORD value
     * 
     * @return int
     */
    public int getResultSetBigRecord() {
        return this.resultSetBigRecord;
    }

}
