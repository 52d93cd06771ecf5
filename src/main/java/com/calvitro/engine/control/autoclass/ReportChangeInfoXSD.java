/*
 * Contract for local and server number strings, an integer rebuild value and a MaxReportLocal
 * string, each with a setter and getter.
 */
package com.calvitro.engine.control.autoclass;

public interface ReportChangeInfoXSD {
   public void setLocalNumber(String LocalNumber) ;
   public String getLocalNumber();
   public void setServerNumber(String ServerNumber);
   public String getServerNumber();
   public void setReBuilder(int ReBuilder) ;
   public int getReBuilder();
   public void setMaxReportLocal(String MaxReportLocal);
   public String getMaxReportLocal();

}
