/*
 * Holds report settings read from a properties file and shares them through one lazily created
 * instance. getInstance creates that instance and calls SysReportEncodeUtil.initialize, but it
 * does not read the file. Callers must set the static pathPrefix and configFileName and then call
 * reloadConfig. Until then every getter returns its field default. Each reload parses numeric
 * settings with fallbacks to 0, copies the string settings as they are, and overwrites whatever
 * the previous load set.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.util;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ReportConfig2 implements ReportInitPathFace
{

    /**
     * Prepended verbatim to configFileName when non-empty, with no separator added, so "conf/"
     * plus "report.properties" gives "conf/report.properties".
     */
    public static String pathPrefix = null;

    /**
     * A null name makes the FileInputStream constructor throw NullPointerException, which the
     * catch below logs, so every setting falls back to its default.
     */
    public static String configFileName = null;

    private static ReportConfig2 instance = null;

    private String reportHome = null;

    private int reportHomeType = 0;

    private String sysReportProjectName = null;

    private String dbConnectionClassName = null;

    private String maxReportViewerVersion = null;

    private String sysReportEngineExpand = null;

    private String sysReportSubmitExpand = null;

    private int reportDebugLevel = 0;

    private String reportDebugFileName = null;

    private String reportSqlEncode = null;

    private String reportResultSetEncode = null;

    private boolean maxReportsMultiProjects = false;

    private String reportTools = null;

    private int reportQueryTimeOut = 0;

    private String reportServerEncode = null;

    private int resultSetBigRecord = 0;

    private boolean loaded = false;

    /**
     * Synchronized so that concurrent first calls create a single instance and run
     * SysReportEncodeUtil.initialize only once.
     */
    public static synchronized ReportConfig2 getInstance()
    {

        if (instance == null)
        {
            instance = new ReportConfig2();
            SysReportEncodeUtil.initialize();
        }
        return instance;
    }

    /**
     * 重新加载配置文件
     */
    public void reloadConfig()
    {
        loadProperties();
    }

    /**
     * 加载配置文件
     *
     * @return maxreports的存放根目录
     */
    private String loadProperties() {
		// If reading fails, props stays empty rather than null, so the parsing below still assigns
		// every field: numbers become 0, strings become null and the multi-project flag becomes
		// false.
		InputStream fin = null;
		Properties props = new Properties();
		String filePath = configFileName;
		if (pathPrefix != null && pathPrefix.length() > 0) {
			filePath = new StringBuffer().append(pathPrefix).append(filePath).toString();
		}
		try {
			fin = new FileInputStream(filePath);
			props.load(fin);
		} catch (Exception e) {
			System.err.println("Read report files path error,please check it!");
			e.printStackTrace();
		} finally {
			// Closing runs whether or not load succeeded, and close errors are swallowed because
			// the properties are already in memory or the read has already failed.
			try {
				if (fin != null)
					fin.close();
			} catch (Exception e) {
			}
		}

        if (props != null)
        {
            String tmp = props.getProperty("REPORT_HOME_TYPE");
            try
            {
                // A missing key passes null to parseInt, which throws NumberFormatException, so
                // absent and malformed values both end up as 0.
                reportHomeType = Integer.parseInt(tmp);
            }
            catch (Exception ex)
            {
                reportHomeType = 0;
            }

            tmp = props.getProperty("REPORT_DEBUG_LEVEL");
            try
            {
                reportDebugLevel = Integer.parseInt(tmp);
            }
            catch (Exception ex)
            {
                reportDebugLevel = 0;
            }

            tmp = props.getProperty("REPORT_QUERY_TIMEOUT");
            try
            {
                reportQueryTimeOut = Integer.parseInt(tmp);
                // Negative values are clamped, so "-5" becomes 0, and "abc" also becomes 0 through
                // the catch; resultSetBigRecord below follows the same rule.
                if (reportQueryTimeOut < 0)
                {
                    reportQueryTimeOut = 0;
                }
            }
            catch (Exception ex)
            {
                reportQueryTimeOut = 0;
            }

            reportHome = props.getProperty("REPORT_HOME");
            sysReportProjectName = props.getProperty("REPORTPROJECT_NAME");
            dbConnectionClassName = props.getProperty("DBCONN_CLASS");
            maxReportViewerVersion = props.getProperty("MAX_REPORTVIEWER_VERSION");
            sysReportEngineExpand = props.getProperty("REPORTENGINE_EXPAND");
            sysReportSubmitExpand = props.getProperty("REPORTSUBMIT_EXPAND");
            reportDebugFileName = props.getProperty("REPORT_DEBUG_LOGFILE");
            reportSqlEncode = props.getProperty("REPORT_SQL_ENCODE");
            reportResultSetEncode = props.getProperty("REPORT_RESULTSET_ENCODE");
            reportTools = props.getProperty("REPORT_TOOLS");
            String ss = props.getProperty("MULTI_PROJECTS");
            // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives true,
            // while "yes" or an absent key gives false.
            if (ss == null || ss.length() == 0)
            {
                ss = "False";
            }
            maxReportsMultiProjects = Boolean.valueOf(ss).booleanValue();

            reportServerEncode = props.getProperty("REPORT_SERVER_ENCODE");
            tmp = props.getProperty("RESULTSET_BIG_RECORD");
            try
            {
                resultSetBigRecord = Integer.parseInt(tmp);
                if (resultSetBigRecord < 0)
                {
                    resultSetBigRecord = 0;
                }
            }
            catch (Exception ex)
            {
                resultSetBigRecord = 0;
            }
        }
        // This returns the same value as the reportHome field; reloadConfig ignores it.
        return reportHome;
    }

    public int getReportHomeType()
    {
        return reportHomeType;
    }

    /**
     * 获取maxreports的存放根目录
     *
     * @return maxreports的存放根目录
     */
    public String getReportHome()
    {
        return reportHome;
    }

    /**
     * 获取默认项目名称
     *
     * @return 默认项目名称
     */
    public String getSysReportProjectName()
    {
        return sysReportProjectName;
    }

    /**
     * 获取默认数据库连接类名
     *
     * @return 默认数据库连接类名
     */
    public String GetDbConnectionClassName()
    {
        return dbConnectionClassName;
    }

    /**
     * 获取所支持的最高版本的MaxReports Viewer
     *
     * @return 所支持的最高版本
     */
    public String getSysReportViewVer()
    {
        return maxReportViewerVersion;
    }

    /**
     * 获取maxreports的根据情况扩展的引掣配置名
     *
     * @return maxreports的根据情况扩展的引掣配置名
     */
    public String getSysReportEngineExpand()
    {
        return sysReportEngineExpand;
    }

    /**
     * 获取报表提交类的扩展名称
     *
     * @return 报表提交类的扩展名称
     */
    public String getSysReportSubmitExpand()
    {
        return sysReportSubmitExpand;
    }

    public int getReportDebugLevel()
    {
        return reportDebugLevel;
    }

    public String getReportDebugFileName()
    {
        return reportDebugFileName;
    }

    public String getReportSqlEncode()
    {
        return reportSqlEncode;
    }

    public String getReportResultSetEncode()
    {
        return reportResultSetEncode;
    }

    public boolean isMaxReportsMultiProjects()
    {
        return maxReportsMultiProjects;
    }

    public String getReportTools()
    {
        // Unlike the other getters, this one turns a missing value into an empty string and stores
        // it, so it never returns null.
        if (reportTools == null)
        {
            reportTools = "";
        }
        return reportTools;
    }

    public int getReportQueryTimeOut()
    {
        return reportQueryTimeOut;
    }

    public String getReportServerEncode()
    {
        return reportServerEncode;
    }

    public int getResultSetBigRecord()
    {
        return resultSetBigRecord;
    }
}
