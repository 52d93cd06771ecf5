/*
 * Stores the local number, server number, rebuild value and MaxReportLocal string in plain fields.
 * Each setter overwrites without checks, and each getter returns what was last set.
 */
package com.calvitro.engine.control.autoclass;

public class ReportChangeInfoXSDImpl implements ReportChangeInfoXSD {
   private String LocalNumber;
   private String ServerNumber;
   /**
    * Explicitly 0, the same as the int default, so getReBuilder returns 0 before any set.
    */
   private int ReBuilder=0;
   private String MaxReportLocal;
   
   
   public ReportChangeInfoXSDImpl(){

   }
   
   public void setLocalNumber(String LocalNumber) {
      this.LocalNumber = LocalNumber;      
   }

   public String getLocalNumber(){
      return LocalNumber;
   }

   public void setServerNumber(String ServerNumber) {
      this.ServerNumber = ServerNumber;      
   }

   public String getServerNumber(){
      return ServerNumber;
   }

   public void setReBuilder(int ReBuilder) {
      this.ReBuilder = ReBuilder;      
   }

   public int getReBuilder(){
      return ReBuilder;
   }

   public void setMaxReportLocal(String MaxReportLocal) {
      this.MaxReportLocal = MaxReportLocal;      
   }

   public String getMaxReportLocal(){
      return MaxReportLocal;
   }

}
