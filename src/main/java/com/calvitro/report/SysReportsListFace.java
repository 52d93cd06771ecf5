package com.calvitro.report;

import java.util.HashMap;

// 报表列表访问接口
public interface SysReportsListFace {
    public HashMap getMaxReportsList();
    public boolean updateMaxReports(String maxreportname);
    public boolean updateMaxReports();
    public boolean removeMaxReport(String reportName);
    public SysReportInfo getMaxReport(String maxReportName);
    public String getMaxReportFileName(String maxReportName);
    public String getSysReportFileName(String sysReportName);
}
