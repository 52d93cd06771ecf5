package com.calvitro.report;

import com.calvitro.report.data.DataSourceFace;

import java.io.ByteArrayOutputStream;
import java.sql.ResultSet;

// 报表引擎接口: 客户端与JSP页面通过它装入报表、数据源并取得输出
public interface SysReportEngineFace {
    public void insertReport(String projectName, String reportName);
    public void insertReport(String reportName);
    public void removeReport(String reportName);
    public SysReportInfo getReport(String reportName);
    public void insertDataSource(DataSourceFace dataSource);
    public void removeDataSource(String dataSourceName);
    public DataSourceFace getDataSource(String dataSourceName);
    public void loadFromResultSet(String dataSourceName, ResultSet resultSet);
    public void loadFromXmlFile(String dataSourceName, String xmlFile);
    public void UseRequest(boolean useRequest);
    public void BindReports();
    public StringBuffer toStringBuffer();
    public ByteArrayOutputStream getoutEncodeData();
    public void setParams(SysReportsParamsFace params);
    public SysReportsParamsFace getReportEngineParams();
    public ByteArrayOutputStream getoutHtmlFileData();
    public ByteArrayOutputStream outEncodeData();
    public void initServerConfig();
    public String getContextpath();
    public void setChartsetEncode(String coding, String charset, int mode);
    public boolean reportRunState();
    public int getReportQueryTimeOut();
    public void setReportQueryTimeOut(int second);
}
