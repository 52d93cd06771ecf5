/*
 * Walks every report of every project held by the MaxProjectManager singleton and starts one
 * ReportAutorunThread for each report flagged for autorun. Each report is handled in its own try
 * block, so a failure on one report is logged and scanning moves on to the next.
 */
package com.calvitro.maxreport.servlet;

import com.calvitro.report.datasource.MaxProjectManager;
import com.calvitro.report.datasource.ReportWrapper;
import com.calvitro.report.datasource.Report;
import com.calvitro.maxreport.log.Logger;
import com.calvitro.tokenizer.FileProcessor;
import com.calvitro.tokenizer.ReportRequest;

// 自动运行监听器
public class AutoRunListener implements FileProcessor {

    Object lock = new Object();

    public AutoRunListener() {
    }

    public void process(ReportRequest request) {
        // 扫描所有的项目，对具备自动运行能力的报表进行触发
        MaxProjectManager management = MaxProjectManager.getInstance();
        ReportWrapper wrapper = null;
        Report reportObj = null;

        // The bound count-1 with <= is the same as i < count, so zero projects means no
        // iterations.
        for(int i=0;i<=management.getProjectCount()-1;i++) {
            wrapper = management.getReportWrapper(i);
            // 对所有的报表进行扫描
            for(int j=0;j<=wrapper.getReportCount()-1;j++) {
                try {
                    reportObj = wrapper.getReport(j);

                    // 对具备自动运行能力的报表进行触发
                    if (reportObj!=null&&reportObj.isAutoRun()) {
                        if (Logger.enabled)
                            Logger.log("Starting autorun report:"+reportObj.getReportName());

                        // 启动报表运行线程
                        ReportAutorunThread autorunThread = new ReportAutorunThread(reportObj);
                        // The thread is started and not joined, so process can return while
                        // reports are still running.
                        autorunThread.start();


                    }
                }catch (Exception e) {
                    // 报表运行异常
                    Logger.log("Report autorun error:"+e);
                }
            }

        }

    }
}
