package com.calvitro.report;

import com.calvitro.report.datasource.Report;

// 报表信息: 交给扩展类与列表的一个报表
public class SysReportInfo {
    private Report report;
    private int mode;

    public SysReportInfo(Report report, int mode) {
        this.report = report;
        this.mode = mode;
    }
}
