/*
 * Stores ReportParamType entries in a HashMap keyed "1" to "n", where _$ReportParamCount is n.
 * setReportParam appends rather than replaces, so calling it twice with one object stores that
 * object under two keys.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public class ReportParamsTypeImpl implements ReportParamsType {
   private int _$ReportParamCount = 0;
   private HashMap ReportParam = new HashMap();
   public ReportParamsTypeImpl(){
   }

   public void setReportParam(ReportParamType ReportParam){
      _$ReportParamCount ++;
      this.ReportParam.put(Integer.toString(_$ReportParamCount), ReportParam);
   }


   public ReportParamType getReportParam(int Index) {
      if((Index <=_$ReportParamCount)&&(Index >=1)){
        return (ReportParamType)ReportParam.get(Integer.toString(Index));
      }
      else return null;
   }


   /**
    * When the index is in range the method always returns true. For example, with count 2,
    * removing 1 moves "2" to "1" and leaves count 1.
    */
   public boolean removeReportParam(int iIndex){
      if((iIndex <=_$ReportParamCount)&&(iIndex >=1)){
        this.ReportParam.remove(Integer.toString(iIndex));
      	ReportParamType ReportParamTypeClass = null;
      	for(int nindex = iIndex + 1;nindex <= _$ReportParamCount;nindex++){
      	   ReportParamTypeClass = (ReportParamType)ReportParam.get(Integer.toString(nindex));
           this.ReportParam.remove(Integer.toString(nindex));
           this.ReportParam.put(Integer.toString(nindex-1),ReportParamTypeClass);
      	}
        _$ReportParamCount--;
        return true;
      }
      else return false;
   }

   public int get_$ReportParamCount(){
      return _$ReportParamCount;
   }

   /**
    * Keys are Strings, so a get with an Integer key finds nothing.
    */
   public HashMap get_$AllReportParam(){
      return ReportParam;
   }

}
