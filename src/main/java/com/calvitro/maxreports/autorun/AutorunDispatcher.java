/*
 * Starts every report flagged for autorun, walking each group and report held by the AutorunConfig
 * singleton. A report whose lookup or start throws is logged, and the loop goes on with the next
 * report.
 */
package com.calvitro.maxreports.autorun;

import com.calvitro.maxreports.log.AppLogger;
import com.calvitro.maxreports.report.ReportGroup;
import com.calvitro.maxreports.report.Report;
import com.calvitro.maxreports.report.AutorunConfig;
import com.calvitro.maxreports.service.AutorunHandler;
import com.calvitro.maxreports.service.AutorunService;

/**
 * 启动所有设为自动运行的报表
 */
public class AutorunDispatcher implements AutorunHandler {

  Object lock = new Object();
  
  public AutorunDispatcher() {
  }

  public void handleAutorun(AutorunService autorun) {
    
    AutorunConfig autorunConfig = AutorunConfig.getInstance();
    
    ReportGroup group = null;
    Report report     = null;
    
    // The bound "<= count-1" visits indices 0 to count-1, so zero groups or zero reports means the
    // loop body never runs.
    for(int i=0; i<=autorunConfig.groupCount()-1;i++) {
      group = autorunConfig.getGroup(i);
      for (int j=0;j<=group.reportCount()-1;j++) {
        // The try covers one report at a time, so an exception from one report is logged and does
        // not stop the remaining reports in the group.
        try {
          report = group.getReport(j);
          if (report != null && 
              report.isAutorun() ) {
            if (AppLogger.debugEnabled)
              AppLogger.log("Starting autorun report:" + report.getReportName());
            // A new runner is created and started for each autorun report, and handleAutorun does
            // not wait for any of them before going on.
            ReportRunner runner = new ReportRunner(report);
            runner.start();
          }
        } catch (Exception e) {
          AppLogger.log("Report autorun error:" + e); //$NON-NLS-1$
        }
      }
    }
    
  }
}
