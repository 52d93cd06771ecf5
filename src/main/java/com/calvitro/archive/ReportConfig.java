/*
 * Holds report environment settings read from a properties file into one lazily created shared
 * instance. getInstance creates the instance and initializes the encoding utility, but it loads no
 * settings. A caller must set defaultConfigPath, and optionally pathPrefix, then call init, which
 * reads the file and fills the fields the getters return. Numeric settings fall back to 0 when
 * missing or unparsable, and the query timeout and big-record count are also raised to 0 when
 * negative.
 */
package com.calvitro.archive;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Report环境参数，从配置文件里读取信息
 */
public class ReportConfig implements ReportInitPathFace{
    /**
     * Joined to defaultConfigPath by plain concatenation, so it must end with its own path
     * separator; null or empty means defaultConfigPath is used alone.
     */
    public  static String pathPrefix = null; //配置文件所在路径前缀
    /**
     * Read on every init call, so it must be set before init; changing it later has no effect
     * until init runs again.
     */
    public  static String defaultConfigPath = null; //配置文件路径
    private static ReportConfig instance;

    /**
     * 以下为配置文件信息
     */
    private String reportHome = null;
    private int reportHomeType = 0;
    private String sysReportProjectName = null;
    private String dbConnClassName = null;
    private String sysReportViewVer = null;
    private String sysReportEngineExpand = null;
    private String sysReportSubmitExpand = null;
    private int reportDebugLevel = 0;
    private String reportDebugFileName = null;
    private String reportSqlEncode = null;
    private String reportResultSetEncode = null;
    private boolean multiProjects = false;
    private String reportTools = null;
    private int reportQueryTimeOut = 0;
    private String reportServerEncode = null;
    private int resultSetBigRecord = 0;

    /**
     * Synchronized so that concurrent first calls create a single instance and run
     * SysReportEncodeUtil.initialize only once.
     */
    public synchronized static ReportConfig getInstance(){
        if(instance == null){
            instance = new ReportConfig();
            SysReportEncodeUtil.initialize();
        }
        return instance;
    }

    /**
     * Each call rereads the file and overwrites every setting, including with defaults when a key
     * is now absent.
     */
    public void init() {

        loadProperties();
    }
    /**
     * Returns reportHome, which init ignores.
     */
    private String loadProperties(){

        InputStream in = null;
        Properties
                props = new Properties();
        String fileName = defaultConfigPath;
        if((pathPrefix != null) && (pathPrefix.length()>0)){
            fileName = pathPrefix + fileName;
        }

        // Any failure to open or parse the file is only printed and not rethrown, so loading
        // continues with whatever props holds; for a missing file that is nothing, and every
        // setting becomes null, 0 or false.
        try {

            in = new FileInputStream(fileName);

            props.load(in);
        }
        catch (Exception e) {
            System.err.println("Read report files path error,please check it!");
            e.printStackTrace();
        }
        finally {
            try {
                if(in != null)
                    in.close();
            }
            catch (Exception e) {
            }
        }

        // props is assigned once and never null, so this block always runs.
        if(props != null){

            String strValue = props.getProperty("REPORT_HOME_TYPE");
            try{
                // Integer.parseInt throws on null, so a missing key and text such as "abc" both
                // end up as 0.
                reportHomeType = Integer.parseInt(strValue);
            }
            catch(Exception e){
                reportHomeType = 0;
            }
            strValue = props.getProperty("REPORT_DEBUG_LEVEL");
            try{
                reportDebugLevel = Integer.parseInt(strValue);
            }
            catch(Exception e){
                reportDebugLevel = 0;
            }

            strValue = props.getProperty("REPORT_QUERY_TIMEOUT");
            try{
                // For example "-5" becomes 0 and "30" stays 30.
                reportQueryTimeOut = Integer.parseInt(strValue);
                if(reportQueryTimeOut < 0){
                    reportQueryTimeOut = 0;
                }

            }
            catch(Exception e){
                reportQueryTimeOut = 0;
            }

            reportHome = props.getProperty("REPORT_HOME");
            sysReportProjectName = props.getProperty("REPORTPROJECT_NAME");
            dbConnClassName = props.getProperty("DBCONN_CLASS");
            sysReportViewVer = props.getProperty("MAX_REPORTVIEWER_VERSION");
            sysReportEngineExpand = props.getProperty("REPORTENGINE_EXPAND");
            sysReportSubmitExpand = props.getProperty("REPORTSUBMIT_EXPAND");

            reportDebugFileName = props.getProperty("REPORT_DEBUG_LOGFILE");

            reportSqlEncode = props.getProperty("REPORT_SQL_ENCODE");
            reportResultSetEncode = props.getProperty("REPORT_RESULTSET_ENCODE");

            reportTools = props.getProperty("REPORT_TOOLS");

            strValue = props.getProperty("MULTI_PROJECTS");
            if((strValue==null) || (strValue.length() ==0))
            {
                // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" give
                // false, as does this substituted "False".
                strValue="False";
            }
            multiProjects = Boolean.valueOf(strValue).booleanValue();

            reportServerEncode = props.getProperty("REPORT_SERVER_ENCODE");

            strValue = props.getProperty("RESULTSET_BIG_RECORD");
            try{
                // Clamped the same way as the query timeout: "-1" gives 0.
                resultSetBigRecord = Integer.parseInt(strValue);
                if(resultSetBigRecord < 0){
                    resultSetBigRecord = 0;
                }
            }
            catch(Exception e){
                resultSetBigRecord = 0;
            }
        }
        return reportHome;
    }

    public int getReportHomeType(){
        return reportHomeType;
    }
    public String getReportHome(){
        return reportHome;
    }

    public String getSysReportProjectName(){
        return sysReportProjectName;
    }
    public String GetDbConnectionClassName(){
        return dbConnClassName;
    }

    public String getSysReportViewVer(){
        return sysReportViewVer;
    }
    public String getSysReportEngineExpand(){
        return sysReportEngineExpand;
    }
    public String getSysReportSubmitExpand(){
        return sysReportSubmitExpand;
    }


    public int getReportDebugLevel(){
        return reportDebugLevel;
    }
    public String getReportDebugFileName(){
        return reportDebugFileName;
    }

    public String getReportSqlEncode(){
        return reportSqlEncode;
    }
    public String getReportResultSetEncode(){
        return reportResultSetEncode;
    }

    public boolean isMaxReportsMultiProjects(){
        return multiProjects;
    }

    public String getReportTools(){
        // Replaces null with an empty string, so this getter never returns null; the replacement
        // is stored and lasts until the next init.
        if(reportTools == null){
            reportTools = "";
        }
        return reportTools;
    }

    public int getReportQueryTimeOut(){
        return reportQueryTimeOut;
    }

    public String getReportServerEncode(){
        return reportServerEncode;
    }

    public int getResultSetBigRecord(){
        return resultSetBigRecord;
    }
}
