/*
 * Keeps ReportFunctionType entries in a HashMap under string keys "1" to "n", with
 * _$ReportFunctionCount tracking n. The remove loop pulls later entries down one key, so fetches
 * by index stay gapless.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public class ReportFunctionsTypeImpl implements ReportFunctionsType {
   private int _$ReportFunctionCount = 0;
   private HashMap ReportFunction = new HashMap();
   public ReportFunctionsTypeImpl(){
   }

   public void setReportFunction(ReportFunctionType ReportFunction){
      _$ReportFunctionCount ++;
      this.ReportFunction.put(Integer.toString(_$ReportFunctionCount), ReportFunction);
   }


   public ReportFunctionType getReportFunction(int Index) {
      // Both bounds are inclusive: index 1 is the first entry and index count is the last.
      if((Index <=_$ReportFunctionCount)&&(Index >=1)){
        return (ReportFunctionType)ReportFunction.get(Integer.toString(Index));
      }
      else return null;
   }


   public boolean removeReportFunction(int iIndex){
      if((iIndex <=_$ReportFunctionCount)&&(iIndex >=1)){
        this.ReportFunction.remove(Integer.toString(iIndex));
      	ReportFunctionType ReportFunctionTypeClass = null;
      	for(int nindex = iIndex + 1;nindex <= _$ReportFunctionCount;nindex++){
      	   // Each pass reads entry nindex, deletes its key and stores it again one key lower. With
      	   // 4 entries and iIndex 2, passes 3 and 4 leave keys 1 to 3.
      	   ReportFunctionTypeClass = (ReportFunctionType)ReportFunction.get(Integer.toString(nindex));
           this.ReportFunction.remove(Integer.toString(nindex));
           this.ReportFunction.put(Integer.toString(nindex-1),ReportFunctionTypeClass);
      	}
        _$ReportFunctionCount--;
        return true;
      }
      else return false;
   }

   public int get_$ReportFunctionCount(){
      return _$ReportFunctionCount;
   }

   public HashMap get_$AllReportFunction(){
      return ReportFunction;
   }

}
