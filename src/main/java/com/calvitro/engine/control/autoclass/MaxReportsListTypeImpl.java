/*
 * Keeps MaxReportInfoType entries in a HashMap keyed by the decimal strings "1" to "n", with a
 * counter n that matches the number of entries. Appending takes key n+1, and removal shifts later
 * entries down one key so the keys stay gapless.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public class MaxReportsListTypeImpl implements MaxReportsListType {
   private int _$MaxReportInfoCount = 0;
   private HashMap MaxReportInfo = new HashMap();
   public MaxReportsListTypeImpl(){
   }

   public void setMaxReportInfo(MaxReportInfoType MaxReportInfo){
      _$MaxReportInfoCount ++;
      this.MaxReportInfo.put(Integer.toString(_$MaxReportInfoCount), MaxReportInfo);
   }


   public MaxReportInfoType getMaxReportInfo(int Index) {
      if((Index <=_$MaxReportInfoCount)&&(Index >=1)){
        return (MaxReportInfoType)MaxReportInfo.get(Integer.toString(Index));
      }
      else return null;
   }


   /**
    * Example with three entries: removing 1 deletes "1", then moves "2" to "1" and "3" to "2", and
    * the count drops to 2. An index outside 1..count returns false and changes nothing.
    */
   public boolean removeMaxReportInfo(int iIndex){
      if((iIndex <=_$MaxReportInfoCount)&&(iIndex >=1)){
        this.MaxReportInfo.remove(Integer.toString(iIndex));
      	MaxReportInfoType MaxReportInfoTypeClass = null;
      	for(int nindex = iIndex + 1;nindex <= _$MaxReportInfoCount;nindex++){
      	   MaxReportInfoTypeClass = (MaxReportInfoType)MaxReportInfo.get(Integer.toString(nindex));
           this.MaxReportInfo.remove(Integer.toString(nindex));
           this.MaxReportInfo.put(Integer.toString(nindex-1),MaxReportInfoTypeClass);
      	}
        _$MaxReportInfoCount--;
        return true;
      }
      else return false;
   }

   public int get_$MaxReportInfoCount(){
      return _$MaxReportInfoCount;
   }

   public HashMap get_$AllMaxReportInfo(){
      return MaxReportInfo;
   }

}
