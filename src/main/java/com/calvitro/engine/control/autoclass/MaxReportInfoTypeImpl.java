/*
 * Holds one report's name, display name, integer success code, run time and description as plain
 * mutable fields. Each field is written and read only through its own setter and getter pair, with
 * no checks or conversion.
 */
package com.calvitro.engine.control.autoclass;

public class MaxReportInfoTypeImpl implements MaxReportInfoType {
   private String reportName;
   private String displayName;
   /**
    * An int, so it reads 0 until set, while the String fields read null.
    */
   private int returnSucess;
   private String runTime;
   private String returnDesc;
   
   
   public MaxReportInfoTypeImpl(){

   }
   
   
   public void setReportName(String reportName) {
      this.reportName = reportName;      
   }

   public String getReportName(){
      return reportName;
   }
   
   public void setReturnSucess(int returnSucess) {
      this.returnSucess = returnSucess;      
   }

   public int getReturnSucess(){
      return returnSucess;
   }

   public void setreturnDesc(String returnDesc) {
      this.returnDesc = returnDesc;      
   }

   public String getreturnDesc(){
      return returnDesc;
   }

   public void setRunTime(String runTime) {
      this.runTime = runTime;      
   }

   public String getRunTime(){
      return runTime;
   }


   public void setDisplayName(String displayName) {
      this.displayName = displayName;      
   }

   public String getDisplayName(){
      return displayName;
   }

}
