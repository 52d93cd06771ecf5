/*
 * Keeps a display name and an ordered list of report definitions in a HashMap keyed "1" to the
 * report counter, which every add, lookup and removal reads.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public class ReportsTypeImpl implements ReportsType{
	private String DisplayName;
	private int _$ReportCount=0;
	private HashMap Report;
	
	public ReportsTypeImpl(){
		Report=new HashMap();
	}
	
	public void setDisplayName(String DisplayName){
		this.DisplayName=DisplayName;
	}

	public String getDisplayName(){
		return this.DisplayName;
	}
	public void setReport(ReportType Report){
		this._$ReportCount++;
		this.Report.put(Integer.toString(_$ReportCount), Report);
	}
	
	public ReportType getReport(int Index){
		// Index 0 and anything beyond the count return null rather than throwing.
		if(Index>this._$ReportCount||Index<1)
			return null;
		
		return (ReportType)this.Report.get(Integer.toString(Index));
	}
	
	public boolean removeReport(int Index){
		if(Index>this._$ReportCount||Index<1)
			return false;
		
		Report.remove(Integer.toString(Index));
		ReportType ReportTypeClass=null;
		// Shifts each later report down one key, e.g. with four reports removing 1 moves "2" to
		// "1", "3" to "2" and "4" to "3".
		for(int nindex=Index+1;nindex<=_$ReportCount;nindex++){
			ReportTypeClass=(ReportType)Report.get(Integer.toString(nindex));
			Report.remove(Integer.toString(nindex));
			Report.put(Integer.toString(nindex-1), ReportTypeClass);
		}
		this._$ReportCount--;
		return true;
	}
	
	public int get_$ReportCount(){
		return this._$ReportCount;
	}
	
	public HashMap get_$AllReport(){
		return this.Report;
	}
}
