package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

/**
 * Concrete implementation of the SysReports element: one project's data sources, params, functions and reports.
 */
public class SysReportsImpl extends ConfigurationImpl implements SysReports {
   private int _$DataSourceSetsCount = 0;
   private HashMap DataSourceSets = new HashMap();
   private int _$ParamsCount = 0;
   private HashMap Params = new HashMap();
   private int _$FunctionsCount = 0;
   private HashMap Functions = new HashMap();
   private int _$ReportsCount = 0;
   private HashMap Reports = new HashMap();

   public void setDataSourceSets(DataSourceSetsType DataSourceSets){
      _$DataSourceSetsCount ++;
      this.DataSourceSets.put(Integer.toString(_$DataSourceSetsCount), DataSourceSets);
   }

   public DataSourceSetsType getDataSourceSets(int Index) {
      if((Index <=_$DataSourceSetsCount)&&(Index >=1)){
        return (DataSourceSetsType)DataSourceSets.get(Integer.toString(Index));
      }
      else return null;
   }

   public boolean removeDataSourceSets(int iIndex){
      if((iIndex <=_$DataSourceSetsCount)&&(iIndex >=1)){
        this.DataSourceSets.remove(Integer.toString(iIndex));
        DataSourceSetsType DataSourceSetsTypeClass = null;
        for(int nindex = iIndex + 1;nindex <= _$DataSourceSetsCount;nindex++){
           DataSourceSetsTypeClass = (DataSourceSetsType)DataSourceSets.get(Integer.toString(nindex));
           this.DataSourceSets.remove(Integer.toString(nindex));
           this.DataSourceSets.put(Integer.toString(nindex-1),DataSourceSetsTypeClass);
        }
        _$DataSourceSetsCount--;
        return true;
      }
      else return false;
   }

   public int get_$DataSourceSetsCount(){
      return _$DataSourceSetsCount;
   }

   public HashMap get_$AllDataSourceSets(){
      return DataSourceSets;
   }

   public void setParams(ParamsType Params){
      _$ParamsCount ++;
      this.Params.put(Integer.toString(_$ParamsCount), Params);
   }

   public ParamsType getParams(int Index) {
      if((Index <=_$ParamsCount)&&(Index >=1)){
        return (ParamsType)Params.get(Integer.toString(Index));
      }
      else return null;
   }

   public boolean removeParams(int iIndex){
      if((iIndex <=_$ParamsCount)&&(iIndex >=1)){
        this.Params.remove(Integer.toString(iIndex));
        ParamsType ParamsTypeClass = null;
        for(int nindex = iIndex + 1;nindex <= _$ParamsCount;nindex++){
           ParamsTypeClass = (ParamsType)Params.get(Integer.toString(nindex));
           this.Params.remove(Integer.toString(nindex));
           this.Params.put(Integer.toString(nindex-1),ParamsTypeClass);
        }
        _$ParamsCount--;
        return true;
      }
      else return false;
   }

   public int get_$ParamsCount(){
      return _$ParamsCount;
   }

   public HashMap get_$AllParams(){
      return Params;
   }

   public void setFunctions(FunctionsType Functions){
      _$FunctionsCount ++;
      this.Functions.put(Integer.toString(_$FunctionsCount), Functions);
   }

   public FunctionsType getFunctions(int Index) {
      if((Index <=_$FunctionsCount)&&(Index >=1)){
        return (FunctionsType)Functions.get(Integer.toString(Index));
      }
      else return null;
   }

   public boolean removeFunctions(int iIndex){
      if((iIndex <=_$FunctionsCount)&&(iIndex >=1)){
        this.Functions.remove(Integer.toString(iIndex));
        FunctionsType FunctionsTypeClass = null;
        for(int nindex = iIndex + 1;nindex <= _$FunctionsCount;nindex++){
           FunctionsTypeClass = (FunctionsType)Functions.get(Integer.toString(nindex));
           this.Functions.remove(Integer.toString(nindex));
           this.Functions.put(Integer.toString(nindex-1),FunctionsTypeClass);
        }
        _$FunctionsCount--;
        return true;
      }
      else return false;
   }

   public int get_$FunctionsCount(){
      return _$FunctionsCount;
   }

   public HashMap get_$AllFunctions(){
      return Functions;
   }

   public void setReports(ReportsType Reports){
      _$ReportsCount ++;
      this.Reports.put(Integer.toString(_$ReportsCount), Reports);
   }

   public ReportsType getReports(int Index) {
      if((Index <=_$ReportsCount)&&(Index >=1)){
        return (ReportsType)Reports.get(Integer.toString(Index));
      }
      else return null;
   }

   public boolean removeReports(int iIndex){
      if((iIndex <=_$ReportsCount)&&(iIndex >=1)){
        this.Reports.remove(Integer.toString(iIndex));
        ReportsType ReportsTypeClass = null;
        for(int nindex = iIndex + 1;nindex <= _$ReportsCount;nindex++){
           ReportsTypeClass = (ReportsType)Reports.get(Integer.toString(nindex));
           this.Reports.remove(Integer.toString(nindex));
           this.Reports.put(Integer.toString(nindex-1),ReportsTypeClass);
        }
        _$ReportsCount--;
        return true;
      }
      else return false;
   }

   public int get_$ReportsCount(){
      return _$ReportsCount;
   }

   public HashMap get_$AllReports(){
      return Reports;
   }

}
