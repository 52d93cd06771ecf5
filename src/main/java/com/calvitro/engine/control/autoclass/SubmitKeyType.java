/*
 * Declares a submit key: a key value string plus an ordered, 1-based list of submit values with
 * append, lookup, removal and count.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public interface SubmitKeyType{
	public void setKeyValue(String keyValue);
	public String getKeyValue();
	public void setSubmitValue(SubmitValueType submitValue);
	public SubmitValueType getSubmitValue(int index);
	public boolean removeSubmitValue(int index);
	public int get_$SubmitValueCount();
	public HashMap get_$AllSubmitValue();
}
