/*
 * Contract extending ReportChangeInfoXSD with two independent 1-based lists, of MaxReportsType and
 * MaxReportsListType entries. Each list offers append, fetch, shifting removal, a count and the
 * raw backing map.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public interface ReportChangeInfo extends ReportChangeInfoXSD{
  public void setMaxReports(MaxReportsType MaxReports);


  public MaxReportsType getMaxReports(int Index);


  public boolean removeMaxReports(int iIndex);


  public void setMaxReportsList(MaxReportsListType MaxReportsList);


  public MaxReportsListType getMaxReportsList(int Index);


  public boolean removeMaxReportsList(int iIndex);

   public int get_$MaxReportsCount();

  public HashMap get_$AllMaxReports();

   public int get_$MaxReportsListCount();

  public HashMap get_$AllMaxReportsList();

}
