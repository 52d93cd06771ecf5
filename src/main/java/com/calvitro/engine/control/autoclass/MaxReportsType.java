/*
 * Contract for a report's description and integer state, offering two description getters.
 */
package com.calvitro.engine.control.autoclass;

public interface MaxReportsType {
   public void setreportDesc(String reportDesc);
   public String getreportDesc();
   public void setReportState(int ReportState);
   public int getReportState();
   public String newget_$reportDesc();

}
