package com.calvitro.report;

// 报表提交类: 提交SERVLET启动时创建
public class SysReportSubmit {
    // 提交的数据和提交结果写入器: 由提交运行器(ReportRunner)设置后调用SubmitUserExpand
    public SysReportSubmitFace SubmitData = null;
    public com.calvitro.report.servlet.ReportSubmitter SubmitResult = null;

    // 处理提交的数据(REPORTSUBMIT_EXPAND指定的类继承它)
    public void SubmitUserExpand() {
    }
}
