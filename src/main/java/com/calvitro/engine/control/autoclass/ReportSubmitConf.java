/*
 * Contract for a report submission: report name, system version and product type strings plus an
 * integer command type, each with a setter and getter.
 */
package com.calvitro.engine.control.autoclass;

public interface ReportSubmitConf {
   public void setReportName(String ReportName);
   public String getReportName();
   public void setSysversion(String Sysversion);
   public String getSysversion();
   public void setProductType(String ProductType);
   public String getProductType();
   public void setCommandType(int CommandType);
   public int getCommandType();
}
