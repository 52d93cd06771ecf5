package com.calvitro.report.util;

// 报表编码设置: 读取类创建时调用, 未设 REPORT_SERVER_ENCODE 时输出用平台编码
public class SysReportEncodeUtil {
    public static void initialize() {
        if (ReportInitPathFactory.xmlEncode == null) {
            ReportInitPathFactory.xmlEncode = System.getProperty("file.encoding");
        }
    }
}
