/*
 * Contract for a 1-based list of ReportParamType entries: append, fetch, shifting removal, count
 * and raw map access.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public interface ReportParamsType {
  public void setReportParam(ReportParamType ReportParam);


  public ReportParamType getReportParam(int Index);


  public boolean removeReportParam(int iIndex);


  public int get_$ReportParamCount();

  public HashMap get_$AllReportParam();

}
