/*
 * Walks every project held by the ReportProjectManager singleton and starts a separate
 * ReportThread for each report marked as scheduled. The reports therefore run concurrently, and
 * runReports returns without waiting for them. Each report is handled inside its own try block, so
 * a failure on one report is logged and the loop moves on to the next.
 */
package com.calvitro.engine.server;

import com.calvitro.report.project2.ReportHolder;
import com.calvitro.report.project2.Report;
import com.calvitro.report.project2.ReportProjectManager;
import com.calvitro.engine.common.ReportScheduleFace;
import com.calvitro.engine.common.ScheduleRunner;
import com.calvitro.engine.log.ProjectLogger;

public class ReportScheduler implements ReportScheduleFace {
  public ReportScheduler() {

  }

  /**
   * The runner argument is not read here; the list of projects comes only from the manager
   * singleton.
   */
  public void runReports(ScheduleRunner runner) {
    ReportProjectManager manager = ReportProjectManager.
        getInstance();
    ReportHolder rh = null;
    Report report = null;
    for (int i = 0; i <= manager.getProjectCount() - 1; i++) {
      rh = manager.getProject(i);

      for (int j = 0; j <= rh.getReportCount() - 1; j++) {
        try {
          report = rh.getReport(j);
          if (report == null || !report.isScheduled()) {
            continue;
          }
          if (ProjectLogger.debugEnabled) {
            ProjectLogger.log(new StringBuffer().
                                                 append("准备定时运行报表：").
                                                 append(report.
                getReportName()).toString());
          }
          ReportThread t = new ReportThread(report);
          t.start();
        }
        catch (Exception ex) {
          ProjectLogger.log(new StringBuffer().append(
              "定时运行报表错误：").append(ex).toString());
        }
      }

    }
  }

}
