/*
 * Extends the submission settings with a list of submit keys kept in a HashMap under the string
 * keys "1" to the counter's value, which bounds every lookup and removal.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public class ReportSubmitDataImpl extends ReportSubmitConfImpl implements ReportSubmitData{
	private int _$SubmitKeyCount=0;
	private HashMap SubmitKey;
	
	public ReportSubmitDataImpl(){
		SubmitKey=new HashMap();
	}
	
	/**
	 * Appends rather than replaces; the counter rises first, so the first key lands under "1".
	 */
	public void setSubmitKey(SubmitKeyType SubmitKey){
		this._$SubmitKeyCount++;
		this.SubmitKey.put(Integer.toString(_$SubmitKeyCount), SubmitKey);
	}
	
	public SubmitKeyType getSubmitKey(int Index){
		if(Index>this._$SubmitKeyCount||Index<1)
			return null;
		
		return (SubmitKeyType)this.SubmitKey.get(Integer.toString(Index));
	}
	
	public boolean removeSubmitKey(int Index){
		// Out-of-range indexes, including 0, return false and change nothing; otherwise later keys
		// shift down one so the numbering stays gapless.
		if(Index>this._$SubmitKeyCount||Index<1)
			return false;
		
		SubmitKey.remove(Integer.toString(Index));
		SubmitKeyType SubmitKeyTypeClass=null;
		for(int nindex=Index+1;nindex<=_$SubmitKeyCount;nindex++){
			SubmitKeyTypeClass=(SubmitKeyType)SubmitKey.get(Integer.toString(nindex));
			SubmitKey.remove(Integer.toString(nindex));
			SubmitKey.put(Integer.toString(nindex-1), SubmitKeyTypeClass);
		}
		this._$SubmitKeyCount--;
		return true;
	}
	
	public int get_$SubmitKeyCount(){
		return this._$SubmitKeyCount;
	}
	
	public HashMap get_$AllSubmitKey(){
		return this.SubmitKey;
	}
}
