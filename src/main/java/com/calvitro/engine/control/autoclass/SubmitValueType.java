/*
 * Declares one submitted field as a name and value string pair.
 */
package com.calvitro.engine.control.autoclass;

public interface SubmitValueType{
	public void setFieldName(String fieldName);
	public String getFieldName();
	public void setFieldValue(String fieldValue);
	public String getFieldValue();
}
