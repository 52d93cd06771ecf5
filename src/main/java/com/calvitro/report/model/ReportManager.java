/*
 * Looks up, counts and removes the reports and parameters held in one report set, and wraps each
 * match in a Report or Param tied to this manager's name. The underlying collections sit at
 * position 1 and number their entries from 1. Name matching ignores case and returns the first
 * hit. A null report set makes lookups return null and the count return zero, and the version and
 * product type fall back to fixed defaults.
 */
package com.calvitro.report.model;

import com.calvitro.report.log.MessageLog;
import com.calvitro.csvtokens.ReportConfig;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

public class ReportManager{
   private SysReportsImpl sysReports = null;
   private String name = null;

   public ReportManager(String name, Object reports) {      
      this.name = name;
      sysReports = (SysReportsImpl)reports;
   }

   public Report getReport(String reportName){
      if(sysReports == null) return null;
      // Entries are numbered from 1 up to and including the count.
      for(int i = 1; i<= sysReports.getReports(1).get_$ReportCount(); i++)
      {
         if(sysReports.getReports(1).getReport(i).getName().equalsIgnoreCase(reportName)){            
            return new Report(this.name, sysReports, (ReportTypeImpl)sysReports.getReports(1).getReport(i));
         }
      }
      return null;
   }
   
   public boolean removeReport(String reportName){
      boolean result = false;
      // The report is fetched before removal so its file name is still available afterwards.
      Report report = this.getReport(reportName);
      if(report == null) return false;
      for(int i = 1; i<= sysReports.getReports(1).get_$ReportCount(); i++){
         if(sysReports.getReports(1).getReport(i).getName().equalsIgnoreCase(reportName)){
            sysReports.getReports(1).removeReport(i);
            break;
         }
      }          
      String filename = report.getReportFileName();
      try{
         File f = new File(filename);
         result = f.delete();
      }catch(Exception e){
         MessageLog.logError("delete report error:"+e);         
      }
      // The result reflects only the file deletion. False can therefore mean the entry was removed
      // but its file was not deleted.
      return result;
   }

   public Report getReport(int index){
      if(sysReports == null) return null;
      //set the index position count from 1
      index += 1;
      if(index < 1 || index > sysReports.getReports(1).get_$ReportCount()){
         return null;
      }
      return new Report(this.name, sysReports, (ReportTypeImpl)sysReports.getReports(1).getReport(index));
   }

   public int getReportCount(){
      if(sysReports == null) return 0;
      return sysReports.getReports(1).get_$ReportCount();
   }

   public Param getParam(String paramName){
      if(sysReports == null) return null;
      for(int i = 1; i<= sysReports.getParams(1).get_$ParamCount(); i++)
      {
         if(sysReports.getParams(1).getParam(i).getName().equalsIgnoreCase(paramName))
            return new Param((ParamTypeImpl)sysReports.getParams(1).getParam(i));
      }
      return null;
   }
   public String getSysVersion(){
      if(sysReports == null) return "10";
      return sysReports.getSysversion();
   }

   public String getProductType(){
      if(this.sysReports == null) return "probational";
      // When a key is present, the result is always "probational". The stored product type is
      // returned only when there is no key.
      if(!ReportConfig.hasKey()){
         return this.sysReports.getProductType();
      }else{
         return "probational";
      }
   }
}
