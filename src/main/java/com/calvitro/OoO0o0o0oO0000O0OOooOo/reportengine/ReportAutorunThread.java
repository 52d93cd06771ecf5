/*
 * Runs one report's autorun on its own thread: an engine receives the report by name, then
 * outEncodeData produces its output.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.reportengine;

import com.calvitro.core.log.ReportLogger;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.MaxReport;

public class ReportAutorunThread extends Thread {
   private MaxReport report = null;
   private String reportExtension = ".yhd";
   Object lock = new Object();

   public ReportAutorunThread(MaxReport rpt) {
      this.report = rpt;
   }

   public void run() {
      ReportEngine engine = new ReportEngine(1);
      if (report == null) {
         return;
      }
      engine.insertReport(report.getReportName());
      // run cannot throw checked exceptions, so output failures are logged with the report name.
      try {
         engine.outEncodeData();
      } catch (Exception ex) {
         ReportLogger.log("Autorun report " + report.getReportName() + " error:" + ex);
      }

   }
}
