package com.calvitro.report.data;

import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.SysReportsParamsFace;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

// 报表数据源接口
public interface DataSourceFace {
    public void insertField(DataSourceFieldFace field);
    public void insertField(DataSourceFieldFace field, boolean iscover);
    public void insertRecord(DataSourceRecordFace record);
    public String getSQLString();
    public void setSQLString(String loadSource, String newSql);
    public void setSQLString(String sql);
    public void setSourceInstanceName(String sn);
    public String getSourceInstanceName();
    public void loadFromResultSet(ResultSet rs);
    public void loadFromXmlFile(String path);
    public void loadFromXmlFile(InputStream in) throws Exception;
    public void loadFromTextFile(String path, String recordSeperator);
    public void loadFromTextFile(InputStream in, String recordSeperator) throws Exception;
    public int getOutputFormat();
    public void setOutputFormat(int type);
    public void execSQL(SysReportsParamsFace rparams) throws Exception;
    public boolean SourceDataToXml(OutputStream os) throws Exception;
    public StringBuffer SourceToXml();
    public boolean isExecSQL();
    public void setExecSQL(boolean t);
    public DataSourceUserExpand getDataSourceExpandClass();
    public void setDataSourceExpandClass(DataSourceUserExpand dataSourceExpend);
    public void setExpandClass(String classLoader);
    public void setRecordExpand(ReportRecordChange recordExpand);
    public ReportRecordChange getRecordExpand();
    public void setChartsetEncode(String coding, String coding2, int dbNum);
    public String getDatabaseConnectionName();
    public HashMap getDataSourceFields();
    public int getDataSourceQueryTimeOut();
    public void setDataSourceQueryTimeOut(int queryTimeOut);
    public Vector getDataSourceRecords();
}
