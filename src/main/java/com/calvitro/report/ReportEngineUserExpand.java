package com.calvitro.report;

import java.io.ByteArrayOutputStream;

// 报表引擎扩展类: 类名由sys_report.properties的REPORTENGINE_EXPAND指定, 引擎在报表运行各阶段调用
public class ReportEngineUserExpand {
    public SysReportEngineFace ReportEngine = null;
    public SysReportsParamsFace ReportParams = null;
    public SysReportInfo PrepareReport = null;
    public boolean useCachereport = true; // 不改动时报表照常使用缓存
    public String ReportHisid = null;

    // 自动运行报表生成前调用
    public void preparedReportBefore(String reportName) {
    }

    // 自动运行报表生成后调用
    public void preparedReportAfter(String reportName) {
    }

    // 报表运行结束时调用
    public void reportRunState(boolean runOk, String errorMessage) {
    }

    // 输出报表HTML数据
    public void outpreparedReporttoHtml(ByteArrayOutputStream htmlData) {
    }
}
