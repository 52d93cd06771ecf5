/*
 * Adds two separate lists to the ReportChangeInfoXSDImpl fields: report entries and report-list
 * entries. Each list is a HashMap keyed by the strings "1" to "n" plus a counter holding n, and
 * every fetch and removal checks the index against that counter. Removing from one list never
 * changes the other's keys or count.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public class ReportChangeInfoImpl extends com.calvitro.engine.control.autoclass.ReportChangeInfoXSDImpl implements ReportChangeInfo {
   private int _$MaxReportsCount = 0;
   private HashMap MaxReports = new HashMap();
   private int _$MaxReportsListCount = 0;
   private HashMap MaxReportsList = new HashMap();
   public ReportChangeInfoImpl(){
   }

   /**
    * The counter rises before the put, so after three calls the keys are "1", "2" and "3" and the
    * count is 3.
    */
   public void setMaxReports(MaxReportsType MaxReports){
      _$MaxReportsCount ++;
      this.MaxReports.put(Integer.toString(_$MaxReportsCount), MaxReports);
   }


   public MaxReportsType getMaxReports(int Index) {
      if((Index <=_$MaxReportsCount)&&(Index >=1)){
        return (MaxReportsType)MaxReports.get(Integer.toString(Index));
      }
      else return null;
   }


   /**
    * Valid indexes are 1..count. For example, with 3 reports, removeMaxReports(1) leaves keys "1"
    * and "2" holding the old second and third entries, while removeMaxReports(0) returns false.
    */
   public boolean removeMaxReports(int iIndex){
      if((iIndex <=_$MaxReportsCount)&&(iIndex >=1)){
        this.MaxReports.remove(Integer.toString(iIndex));
      	MaxReportsType MaxReportsTypeClass = null;
      	for(int nindex = iIndex + 1;nindex <= _$MaxReportsCount;nindex++){
      	   MaxReportsTypeClass = (MaxReportsType)MaxReports.get(Integer.toString(nindex));
           this.MaxReports.remove(Integer.toString(nindex));
           this.MaxReports.put(Integer.toString(nindex-1),MaxReportsTypeClass);
      	}
        _$MaxReportsCount--;
        return true;
      }
      else return false;
   }

   public void setMaxReportsList(MaxReportsListType MaxReportsList){
      _$MaxReportsListCount ++;
      this.MaxReportsList.put(Integer.toString(_$MaxReportsListCount), MaxReportsList);
   }


   /**
    * Out-of-range indexes give null instead of an exception.
    */
   public MaxReportsListType getMaxReportsList(int Index) {
      if((Index <=_$MaxReportsListCount)&&(Index >=1)){
        return (MaxReportsListType)MaxReportsList.get(Integer.toString(Index));
      }
      else return null;
   }


   public boolean removeMaxReportsList(int iIndex){
      if((iIndex <=_$MaxReportsListCount)&&(iIndex >=1)){
        this.MaxReportsList.remove(Integer.toString(iIndex));
      	MaxReportsListType MaxReportsListTypeClass = null;
      	for(int nindex = iIndex + 1;nindex <= _$MaxReportsListCount;nindex++){
      	   MaxReportsListTypeClass = (MaxReportsListType)MaxReportsList.get(Integer.toString(nindex));
           this.MaxReportsList.remove(Integer.toString(nindex));
           this.MaxReportsList.put(Integer.toString(nindex-1),MaxReportsListTypeClass);
      	}
        _$MaxReportsListCount--;
        return true;
      }
      else return false;
   }

   public int get_$MaxReportsCount(){
      return _$MaxReportsCount;
   }

   /**
    * Returns the backing map itself, not a copy; its keys are Strings, not Integers.
    */
   public HashMap get_$AllMaxReports(){
      return MaxReports;
   }

   public int get_$MaxReportsListCount(){
      return _$MaxReportsListCount;
   }

   public HashMap get_$AllMaxReportsList(){
      return MaxReportsList;
   }

}
