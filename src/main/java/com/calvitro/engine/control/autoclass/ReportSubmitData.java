/*
 * Declares a report submission: the inherited settings plus an ordered, 1-based list of submit
 * keys that grows by appending.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public interface ReportSubmitData extends ReportSubmitConf{
	public void setSubmitKey(SubmitKeyType submitKey);
	public SubmitKeyType getSubmitKey(int index);
	public boolean removeSubmitKey(int index);
	public int get_$SubmitKeyCount();
	public HashMap get_$AllSubmitKey();
}
