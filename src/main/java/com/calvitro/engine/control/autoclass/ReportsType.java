/*
 * Declares a named group of report definitions kept as an ordered, 1-based list with append,
 * lookup, removal, count and whole-map access.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public interface ReportsType{
	public void setDisplayName(String displayName);
	public String getDisplayName();
	public void setReport(ReportType report);
	public ReportType getReport(int index);
	public boolean removeReport(int index);
	public int get_$ReportCount();
	public HashMap get_$AllReport();
}
