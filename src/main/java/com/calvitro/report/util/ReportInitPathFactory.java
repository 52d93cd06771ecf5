package com.calvitro.report.util;

import com.calvitro.tokenizer.LicenseChecker;
import com.calvitro.tokenizer.ReportPaths;

// 报表运行设置: initPaths() 从 sys_report.properties 的读取类(ReportInitPathFace)取得
public class ReportInitPathFactory {
    public static int logLevel = 0;                 // REPORT_DEBUG_LEVEL
    public static String logFilePath = null;        // REPORT_DEBUG_LOGFILE
    public static String xmlEncode = null;          // REPORT_SERVER_ENCODE: 输出XML的编码
    public static String dataSourceCoding = null;   // REPORT_RESULTSET_ENCODE: 结果集字符串的原编码
    public static String dataSourceCharset = null;  // 结果集字符串转换成的编码(服务器编码)
    public static String reportCoding = null;       // SQL语句的原编码(服务器编码)
    public static String reportCharset = null;      // REPORT_SQL_ENCODE: SQL语句转换成的编码
    public static String engineUserExpandClass = null; // REPORTENGINE_EXPAND
    public static String submitUserExpandClass = null; // REPORTSUBMIT_EXPAND
    public static String dbConnFaceClassName = null;   // DBCONN_CLASS
    public static String viewerVersion = null;      // MAX_REPORTVIEWER_VERSION
    public static String reportTools = null;        // REPORT_TOOLS
    public static int queryTimeOut = 0;             // REPORT_QUERY_TIMEOUT
    public static int resultSetBigRecord = 0;       // RESULTSET_BIG_RECORD
    public static String defaultProjectName = null; // REPORTPROJECT_NAME: 单项目时的项目
    public static int defaultProjectPathType = 0;   // REPORT_HOME_TYPE
    public static String defaultProjectPath = null; // REPORT_HOME
    public static boolean reportPathAvailable = false; // 设置已读入, 报表文件可按路径访问
    public static boolean externalPath = false;     // 项目配置文件按文件路径读取(变化时重新装入)
    public static String serverAddress = null;      // 报表命令服务器 host:port/context (web.xml 的 reportserverip/port/context)

    public static void initPaths() {
        ReportInitPathFace paths = ReportPaths.getInstance();
        logLevel = paths.getReportDebugLevel();
        logFilePath = paths.getReportDebugFileName();
        if (paths.getServerEncode() != null) xmlEncode = paths.getServerEncode();
        dataSourceCoding = paths.getReportResultSetEncode();
        dataSourceCharset = paths.getServerEncode();
        reportCoding = paths.getServerEncode();
        reportCharset = paths.getReportSqlEncode();
        engineUserExpandClass = paths.getSysReportEngineExpand();
        submitUserExpandClass = paths.getSysReportSubmitExpand();
        dbConnFaceClassName = paths.GetDbConnectionClassName();
        viewerVersion = paths.getSysReportViewVer();
        reportTools = paths.getReportTools();
        queryTimeOut = paths.getReportQueryTimeOut();
        resultSetBigRecord = paths.getBigRecordSize();
        defaultProjectName = paths.getSysReportProjectName();
        defaultProjectPathType = paths.getReportHomeType();
        defaultProjectPath = paths.getReportHome();
        reportPathAvailable = true;
        externalPath = true;
        String context = LicenseChecker.reportServerContext;
        serverAddress = LicenseChecker.reportServerIp + ":" + LicenseChecker.reportServerPort
                + (context.length() > 0 && !context.startsWith("/") ? "/" : "") + context;
    }
}
