package com.calvitro.report.datasource;

import com.calvitro.core.io.codec.ObjectCodec;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.maxreport.log.Logger;
import com.calvitro.maxreport.servlet.SubmitDataCursor;
import com.calvitro.report.SysReportSubmit;
import com.calvitro.report.servlet.ReportCommand;
import com.calvitro.report.servlet.ReportSubmitter;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

// 报表提交运行器: 解码提交请求(ReportSubmitData), 交给sys_report.properties中REPORTSUBMIT_EXPAND
// 指定的提交类处理, 以提交命令(MaxTrsCommand)应答
public class ReportRunner {
    public ByteArrayOutputStream output = null;
    private ByteArrayOutputStream request = null;

    public void setRequest(ByteArrayOutputStream request) {
        this.request = request;
    }

    public void run() {
        ReportCommand command = new ReportCommand("ReportSubmitData");
        ReportSubmitter submitter = new ReportSubmitter();
        submitter.submitCommand = command;
        boolean submitOK = true;
        try {
            ReportSubmitDataImpl data = (ReportSubmitDataImpl) new ObjectCodec().readEncryptedObject(
                    new ByteArrayInputStream(request.toByteArray()), "com.calvitro.engine.control.autoclass");
            if (data == null) {
                throw new Exception("ill submit request");
            }
            if (MaxProjectManager.getInstance().findReport(data.getReportName()) == null) {
                throw new Exception("ill report name:" + data.getReportName());
            }
            if (Logger.enabled)
                Logger.log("Submit report:" + data.getReportName() + " to " + ReportInitPathFactory.submitUserExpandClass);
            SysReportSubmit submitExpand = (SysReportSubmit) Class.forName(
                    ReportInitPathFactory.submitUserExpandClass).newInstance();
            submitExpand.SubmitData = new SubmitDataCursor(data);
            submitExpand.SubmitResult = submitter;
            submitExpand.SubmitUserExpand();
        } catch (Exception ex) {
            Logger.log("Report submit error:" + ex);
            submitOK = false;
            submitter.setReportSubmitResult(false);
            submitter.setReportSubmitMessage(true, ex.getMessage());
        }
        submitter.setReportSubmitParam("Report_Control_SubmitInfo", submitOK ? "True" : "False");
        output = new ByteArrayOutputStream();
        command.writeTo(output);
    }
}
