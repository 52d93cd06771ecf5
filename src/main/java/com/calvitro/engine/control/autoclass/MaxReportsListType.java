/*
 * Contract for an ordered, 1-based collection of MaxReportInfoType entries: append, fetch, removal
 * with renumbering, count and raw map access.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public interface MaxReportsListType {
  public void setMaxReportInfo(MaxReportInfoType MaxReportInfo);


  public MaxReportInfoType getMaxReportInfo(int Index);


  public boolean removeMaxReportInfo(int iIndex);


  public int get_$MaxReportInfoCount();

  public HashMap get_$AllMaxReportInfo();

}
