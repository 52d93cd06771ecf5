package com.calvitro.report;

import com.calvitro.report.util.ReportInitPathFactory;

// 报表工具: 用sys_report.properties的REPORT_TOOLS指定的程序处理生成的报表文件
public class SysReportTool {
    public static void reportAutoBind(String fileName) {
        String tool = ReportInitPathFactory.reportTools;
        if (tool == null || tool.length() <= 0) return;
        try {
            Runtime.getRuntime().exec(new String[] {tool, fileName});
        } catch (Exception e) {
        }
    }
}
