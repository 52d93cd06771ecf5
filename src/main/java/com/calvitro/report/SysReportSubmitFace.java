package com.calvitro.report;

// 报表提交数据访问接口
public interface SysReportSubmitFace {
    public String getSubmitReportName();
    public void FistSubmitData();
    public boolean HasmoreSubmitData();
    public void NextSubmitData();
    public String getSubmitDataKey();
    public String getSubmitDataValue(String fieldName);
    public Object[] getSubmitDataFields();
}
