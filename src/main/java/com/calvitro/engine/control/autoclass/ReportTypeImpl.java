/*
 * Implements a report definition as plain scalar fields plus four ordered lists, each a HashMap
 * keyed by "1" up to a matching counter. Adds increment the counter and store under its new value,
 * lookups check the index against the counter, and removals renumber later entries to close the
 * gap. The all-map getters hand out the maps themselves, so changes made through them bypass the
 * counters.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public class ReportTypeImpl implements ReportType{
	private String Name;
	private String Path;
	private String DisplayName;
	private String ReportInfoDesc;
	private int Type;
	private int AutoRun;
	private int AutoRunType;
	private boolean AlreadyRun;
	/**
	 * Each counter equals its list's size and highest key in use; 0 means the list is empty.
	 */
	private int _$UseSourcesCount=0;
	private HashMap UseSources;
	private int _$ReportParamsCount=0;
	private HashMap ReportParams;
	private int _$ReportFunctionsCount=0;
	private HashMap ReportFunctions;
	private int _$RunTimeOperationCount=0;
	private HashMap RunTimeOperation;
	
	/**
	 * Every list map is created here and never replaced, so list calls work on a new instance at
	 * once.
	 */
	public ReportTypeImpl(){
		UseSources=new HashMap();
		ReportParams=new HashMap();
		ReportFunctions=new HashMap();
		RunTimeOperation=new HashMap();
	}
	
	/**
	 * Appends: with two operations stored, this call raises the count to 3 and stores under "3"; a
	 * null argument still occupies the slot.
	 */
	public void setRunTimeOperation(RunTimeOperationType RunTimeOperation){
		this._$RunTimeOperationCount++;
		this.RunTimeOperation.put(Integer.toString(_$RunTimeOperationCount), RunTimeOperation);
	}
	
	public RunTimeOperationType getRunTimeOperation(int Index){
		// Indexes are 1-based: 0, negatives and anything above the count return null, which is
		// also what a stored null returns.
		if(Index>this._$RunTimeOperationCount||Index<1)
			return null;
		
		return (RunTimeOperationType)this.RunTimeOperation.get(Integer.toString(Index));
	}
	
	public boolean removeRunTimeOperation(int Index){
		if(Index>this._$RunTimeOperationCount||Index<1)
			return false;
		
		RunTimeOperation.remove(Integer.toString(Index));
		RunTimeOperationType RunTimeOperationTypeClass=null;
		// Example: with count 3, removing index 2 deletes "2", then this loop moves "3" to "2",
		// and the count drops to 2; removing the last index skips the loop.
		for(int nindex=Index+1;nindex<=_$RunTimeOperationCount;nindex++){
			RunTimeOperationTypeClass=(RunTimeOperationType)RunTimeOperation.get(Integer.toString(nindex));
			RunTimeOperation.remove(Integer.toString(nindex));
			RunTimeOperation.put(Integer.toString(nindex-1), RunTimeOperationTypeClass);
		}
		// Decremented only after the loop, because the loop's upper bound reads the old count.
		this._$RunTimeOperationCount--;
		return true;
	}
	
	public void setType(int Type){
		this.Type=Type;
	}

	public int getType(){
		return this.Type;
	}
	public void setDisplayName(String DisplayName){
		this.DisplayName=DisplayName;
	}

	public String getDisplayName(){
		return this.DisplayName;
	}
	public void setReportInfoDesc(String ReportInfoDesc){
		this.ReportInfoDesc=ReportInfoDesc;
	}

	public String getReportInfoDesc(){
		// A null description is replaced by an empty string and kept, so this getter never returns
		// null.
		if(this.ReportInfoDesc==null)this.ReportInfoDesc="";
		return this.ReportInfoDesc;
	}
	/**
	 * Same append scheme as the run-time operation list, tracked by its own counter.
	 */
	public void setUseSources(UseSourcesType UseSources){
		this._$UseSourcesCount++;
		this.UseSources.put(Integer.toString(_$UseSourcesCount), UseSources);
	}
	
	public UseSourcesType getUseSources(int Index){
		if(Index>this._$UseSourcesCount||Index<1)
			return null;
		
		return (UseSourcesType)this.UseSources.get(Integer.toString(Index));
	}
	
	public boolean removeUseSources(int Index){
		// Same range rule as the other removals: false with no change for an index outside 1 to
		// the count.
		if(Index>this._$UseSourcesCount||Index<1)
			return false;
		
		UseSources.remove(Integer.toString(Index));
		UseSourcesType UseSourcesTypeClass=null;
		for(int nindex=Index+1;nindex<=_$UseSourcesCount;nindex++){
			UseSourcesTypeClass=(UseSourcesType)UseSources.get(Integer.toString(nindex));
			UseSources.remove(Integer.toString(nindex));
			UseSources.put(Integer.toString(nindex-1), UseSourcesTypeClass);
		}
		this._$UseSourcesCount--;
		return true;
	}
	
	public void setAutoRun(int AutoRun){
		this.AutoRun=AutoRun;
	}

	public int getAutoRun(){
		return this.AutoRun;
	}
	public void setAlreadyRun(boolean AlreadyRun){
		this.AlreadyRun=AlreadyRun;
	}

	public boolean getAlreadyRun(){
		return this.AlreadyRun;
	}
	public void setAutoRunType(int AutoRunType){
		this.AutoRunType=AutoRunType;
	}

	public int getAutoRunType(){
		return this.AutoRunType;
	}
	public void setPath(String Path){
		this.Path=Path;
	}

	public String getPath(){
		return this.Path;
	}
	/**
	 * Appends a param under the next number; indexing and removal follow the same 1-based rules.
	 */
	public void setReportParams(ReportParamsType ReportParams){
		this._$ReportParamsCount++;
		this.ReportParams.put(Integer.toString(_$ReportParamsCount), ReportParams);
	}
	
	public ReportParamsType getReportParams(int Index){
		if(Index>this._$ReportParamsCount||Index<1)
			return null;
		
		return (ReportParamsType)this.ReportParams.get(Integer.toString(Index));
	}
	
	public boolean removeReportParams(int Index){
		if(Index>this._$ReportParamsCount||Index<1)
			return false;
		
		ReportParams.remove(Integer.toString(Index));
		ReportParamsType ReportParamsTypeClass=null;
		for(int nindex=Index+1;nindex<=_$ReportParamsCount;nindex++){
			ReportParamsTypeClass=(ReportParamsType)ReportParams.get(Integer.toString(nindex));
			ReportParams.remove(Integer.toString(nindex));
			ReportParams.put(Integer.toString(nindex-1), ReportParamsTypeClass);
		}
		this._$ReportParamsCount--;
		return true;
	}
	
	public void setName(String Name){
		this.Name=Name;
	}

	public String getName(){
		return this.Name;
	}
	/**
	 * Appends a function under the next number; removing one renumbers later functions down by
	 * one.
	 */
	public void setReportFunctions(ReportFunctionsType ReportFunctions){
		this._$ReportFunctionsCount++;
		this.ReportFunctions.put(Integer.toString(_$ReportFunctionsCount), ReportFunctions);
	}
	
	public ReportFunctionsType getReportFunctions(int Index){
		if(Index>this._$ReportFunctionsCount||Index<1)
			return null;
		
		return (ReportFunctionsType)this.ReportFunctions.get(Integer.toString(Index));
	}
	
	public boolean removeReportFunctions(int Index){
		if(Index>this._$ReportFunctionsCount||Index<1)
			return false;
		
		ReportFunctions.remove(Integer.toString(Index));
		ReportFunctionsType ReportFunctionsTypeClass=null;
		for(int nindex=Index+1;nindex<=_$ReportFunctionsCount;nindex++){
			ReportFunctionsTypeClass=(ReportFunctionsType)ReportFunctions.get(Integer.toString(nindex));
			ReportFunctions.remove(Integer.toString(nindex));
			ReportFunctions.put(Integer.toString(nindex-1), ReportFunctionsTypeClass);
		}
		this._$ReportFunctionsCount--;
		return true;
	}
	
	public int get_$UseSourcesCount(){
		return this._$UseSourcesCount;
	}
	
	/**
	 * Returns the live map, not a copy; its keys are the strings "1" to the count.
	 */
	public HashMap get_$AllUseSources(){
		return this.UseSources;
	}
	
	public int get_$ReportParamsCount(){
		return this._$ReportParamsCount;
	}
	
	public HashMap get_$AllReportParams(){
		return this.ReportParams;
	}
	
	public int get_$ReportFunctionsCount(){
		return this._$ReportFunctionsCount;
	}
	
	public HashMap get_$AllReportFunctions(){
		return this.ReportFunctions;
	}
	
	public int get_$RunTimeOperationCount(){
		return this._$RunTimeOperationCount;
	}
	
	public HashMap get_$AllRunTimeOperation(){
		return this.RunTimeOperation;
	}
}
