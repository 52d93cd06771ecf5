/*
 * Contract for a 1-based list of ReportFunctionType entries with append, fetch, shifting removal,
 * count and raw map access.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public interface ReportFunctionsType {
  public void setReportFunction(ReportFunctionType ReportFunction);


  public ReportFunctionType getReportFunction(int Index);


  public boolean removeReportFunction(int iIndex);


  public int get_$ReportFunctionCount();

  public HashMap get_$AllReportFunction();

}
