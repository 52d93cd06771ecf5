/*
 * Stores one field name and value exactly as given; both stay null until their setters are called.
 */
package com.calvitro.engine.control.autoclass;

public class SubmitValueTypeImpl implements SubmitValueType{
	private String FieldName;
	private String FieldValue;
	
	public SubmitValueTypeImpl(){
	}
	
	public void setFieldName(String FieldName){
		this.FieldName=FieldName;
	}

	public String getFieldName(){
		return this.FieldName;
	}
	public void setFieldValue(String FieldValue){
		this.FieldValue=FieldValue;
	}

	public String getFieldValue(){
		return this.FieldValue;
	}

}
