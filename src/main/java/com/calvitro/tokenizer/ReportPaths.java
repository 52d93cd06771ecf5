package com.calvitro.tokenizer;

import com.calvitro.report.util.ReportInitPathFace;
import com.calvitro.report.util.SysReportEncodeUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ReportPaths implements ReportInitPathFace{
    public static String reportPathPrefix=null;
    public static String reportConfigFile=null;

    private String reportHome=null;
    private int reportHomeType=0;
    private String projectName=null;
    private String dbConnClassName=null;
    private String viewerVersion=null;
    private String engineExpand=null;
    private String submitExpand=null;
    private int debugLevel=0;
    private String debugLogFile=null;
    private String sqlEncode=null;
    private String resultSetEncode=null;
    private boolean multiProjects=false;
    private String reportTools=null;
    private int queryTimeout=0;
    private String serverEncode=null;
    private int bigRecordSize=0;

    private boolean reservedFlag=false;

    private static ReportPaths instance;

    public static synchronized ReportPaths getInstance() {
        if (instance == null) {
            instance = new ReportPaths();
            SysReportEncodeUtil.initialize();
        }
        return instance;
    }


    public void reload() {
        loadProperties();
    }


    /**
     * 加载配置文件
     *
     * @return
     */
    private String loadProperties() {
        InputStream in = null;
        Properties p = new Properties();
        String cfgFile=reportConfigFile;
        if(reportPathPrefix!=null && reportPathPrefix.length()>0){
            cfgFile=reportPathPrefix+cfgFile;
        }
        try {

            in = new FileInputStream(cfgFile);
            p.load(in);
        }
        catch (Exception e) {
            System.err.println("Read report files path error,please check it!");
            e.printStackTrace();
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception e2) {
            }
        }

        if (p != null) {
            String s = null;
            s = p.getProperty("REPORT_HOME_TYPE");
            try {
                this.reportHomeType=Integer.parseInt(s);
            }catch (Exception e){
                this.reportHomeType=0;
            }
            s = p.getProperty("REPORT_DEBUG_LEVEL");
            try {
                this.debugLevel=Integer.parseInt(s);
            }catch (Exception e){
                this.debugLevel=0;
            }
            s = p.getProperty("REPORT_QUERY_TIMEOUT");
            try {
                this.queryTimeout=Integer.parseInt(s);
                if(queryTimeout<0){
                    queryTimeout=0;
                }
            }catch (Exception e){
                this.queryTimeout=0;
            }

            this.reportHome = p.getProperty("REPORT_HOME");
            this.projectName=p.getProperty("REPORTPROJECT_NAME");
            this.dbConnClassName = p.getProperty("DBCONN_CLASS");
            this.viewerVersion = p.getProperty("MAX_REPORTVIEWER_VERSION");
            this.engineExpand = p.getProperty("REPORTENGINE_EXPAND");
            this.submitExpand = p.getProperty("REPORTSUBMIT_EXPAND");
            this.debugLogFile = p.getProperty("REPORT_DEBUG_LOGFILE");
            this.sqlEncode = p.getProperty("REPORT_SQL_ENCODE");
            this.resultSetEncode = p.getProperty("REPORT_RESULTSET_ENCODE");
            this.reportTools = p.getProperty("REPORT_TOOLS");
            String multiStr=p.getProperty("MULTI_PROJECTS");
            if(multiStr==null || multiStr.length()==0){
                multiStr="False";
            }
            this.multiProjects=Boolean.valueOf(multiStr).booleanValue();
            this.serverEncode = p.getProperty("REPORT_SERVER_ENCODE");

            s = p.getProperty("RESULTSET_BIG_RECORD");
            try {
                this.bigRecordSize=Integer.parseInt(s);
                if(bigRecordSize<0){
                    bigRecordSize=0;
                }
            }catch (Exception e){
                this.bigRecordSize=0;
            }

        }
        return this.reportHome;
    }


    public int getReportHomeType(){
        return this.reportHomeType;
    }

    public String getReportHome() {
        return this.reportHome;
    }


    /**
     * ge tSysReportProjectName
     *
     * @return String
     */
    public  String getSysReportProjectName() {
        return this.projectName;
    }


    /**
     * Get DbConnection ClassName
     *
     * @return String
     */
    public String GetDbConnectionClassName() {
        return this.dbConnClassName;
    }

    /**
     * ge tSysReportViewVer
     *
     * @return String
     */
    public String getSysReportViewVer() {
        return this.viewerVersion;
    }

    /**
     * ge tSysReportEngineExpand
     *
     * @return String
     */
    public String getSysReportEngineExpand() {
        return this.engineExpand;
    }

    /**
     * ge tSysReportSubmitExpand
     *
     * @return String
     */
    public String getSysReportSubmitExpand() {
        return this.submitExpand;
    }

    /**
     * ge tReportDebugLevel
     *
     * @return int
     */
    public int getReportDebugLevel() {
        return this.debugLevel;
    }

    /**
     * ge tReportDebugFileName
     *
     * @return String
     */
    public String getReportDebugFileName() {
        return this.debugLogFile;
    }

    /**
     * ge tReportSqlEncode
     *
     * @return String
     */
    public String getReportSqlEncode() {
        return this.sqlEncode;
    }

    /**
     * ge tReportResultSetEncode
     *
     * @return String
     */
    public String getReportResultSetEncode() {
        return this.resultSetEncode;
    }

    public boolean isMaxReportsMultiProjects() {
        return this.multiProjects;
    }

    /**
     * getReportTools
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
     * getReportQueryTimeOut
     *
     * @return int
     */
    public int getReportQueryTimeOut() {
        return this.queryTimeout;
    }

    /**
     * getServerEncode
     *
     * @return String
     */
    public String getServerEncode() {
        return this.serverEncode;
    }

    public int getBigRecordSize() {
        return this.bigRecordSize;
    }


}
