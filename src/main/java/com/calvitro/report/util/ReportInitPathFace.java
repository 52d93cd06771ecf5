package com.calvitro.report.util;

// sys_report.properties 的读取接口, ReportInitPathFactory.initPaths() 从它取得设置
public interface ReportInitPathFace {
    public int getReportHomeType();
    public String getReportHome();
    public String getSysReportProjectName();
    public String GetDbConnectionClassName();
    public String getSysReportViewVer();
    public String getSysReportEngineExpand();
    public String getSysReportSubmitExpand();
    public int getReportDebugLevel();
    public String getReportDebugFileName();
    public String getReportSqlEncode();
    public String getReportResultSetEncode();
    public String getReportTools();
    public int getReportQueryTimeOut();
    public String getServerEncode();
    public int getBigRecordSize();
}
