/*
 * Pairs a display name with a list of ParamType entries stored in a HashMap under keys "1" to "n",
 * where _$ParamCount is n. Appending uses the next key, and removal pulls later keys down one.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public class ParamsTypeImpl implements ParamsType {
   private String DisplayName;
   private int _$ParamCount = 0;
   private HashMap Param = new HashMap();
   
   public ParamsTypeImpl(){

   }
   
   public void setDisplayName(String DisplayName) {
      this.DisplayName = DisplayName;      
   }

   public String getDisplayName(){
      return DisplayName;
   }

   public void setParam(ParamType Param){
      _$ParamCount ++;
      this.Param.put(Integer.toString(_$ParamCount), Param);
   }


   public ParamType getParam(int Index) {
      if((Index <=_$ParamCount)&&(Index >=1)){
        return (ParamType)Param.get(Integer.toString(Index));
      }
      else return null;
   }


   /**
    * Example: with params at 1, 2 and 3, removeParam(3) deletes "3", and the loop runs zero times
    * because 4 exceeds the count. The count then becomes 2.
    */
   public boolean removeParam(int iIndex){
      if((iIndex <=_$ParamCount)&&(iIndex >=1)){
        this.Param.remove(Integer.toString(iIndex));
      	ParamType ParamTypeClass = null;
      	for(int nindex = iIndex + 1;nindex <= _$ParamCount;nindex++){
      	   ParamTypeClass = (ParamType)Param.get(Integer.toString(nindex));
           this.Param.remove(Integer.toString(nindex));
           this.Param.put(Integer.toString(nindex-1),ParamTypeClass);
      	}
        _$ParamCount--;
        return true;
      }
      else return false;
   }

   public int get_$ParamCount(){
      return _$ParamCount;
   }

   public HashMap get_$AllParam(){
      return Param;
   }
}
