/*
 * Holds a key value and the submit values under it, stored in a HashMap keyed "1" up to the value
 * counter; the counter is the only bound that the get and remove methods check.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public class SubmitKeyTypeImpl implements SubmitKeyType{
	private String KeyValue;
	private int _$SubmitValueCount=0;
	private HashMap SubmitValue;
	
	public SubmitKeyTypeImpl(){
		SubmitValue=new HashMap();
	}
	
	public void setKeyValue(String KeyValue){
		this.KeyValue=KeyValue;
	}

	public String getKeyValue(){
		return this.KeyValue;
	}
	/**
	 * Each call adds a new value under the next number rather than replacing one, so two calls
	 * give keys "1" and "2".
	 */
	public void setSubmitValue(SubmitValueType SubmitValue){
		this._$SubmitValueCount++;
		this.SubmitValue.put(Integer.toString(_$SubmitValueCount), SubmitValue);
	}
	
	public SubmitValueType getSubmitValue(int Index){
		if(Index>this._$SubmitValueCount||Index<1)
			return null;
		
		return (SubmitValueType)this.SubmitValue.get(Integer.toString(Index));
	}
	
	public boolean removeSubmitValue(int Index){
		if(Index>this._$SubmitValueCount||Index<1)
			return false;
		
		SubmitValue.remove(Integer.toString(Index));
		SubmitValueType SubmitValueTypeClass=null;
		for(int nindex=Index+1;nindex<=_$SubmitValueCount;nindex++){
			SubmitValueTypeClass=(SubmitValueType)SubmitValue.get(Integer.toString(nindex));
			SubmitValue.remove(Integer.toString(nindex));
			SubmitValue.put(Integer.toString(nindex-1), SubmitValueTypeClass);
		}
		// Done after renumbering, so the loop above still visits the old last key.
		this._$SubmitValueCount--;
		return true;
	}
	
	public int get_$SubmitValueCount(){
		return this._$SubmitValueCount;
	}
	
	public HashMap get_$AllSubmitValue(){
		return this.SubmitValue;
	}
}
