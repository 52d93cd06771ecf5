/*
 * Declares a report definition: scalar settings (name, path, display name, description, type and
 * auto-run flags) plus four ordered lists of run-time operations, use sources, params and
 * functions.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public interface ReportType{

	/**
	 * For each list, set appends one entry, get and remove take a 1-based index, and the count and
	 * all-map getters give its size and backing map; in ReportTypeImpl a bad index makes get
	 * return null and remove return false.
	 */
	public void setRunTimeOperation(RunTimeOperationType runTimeOperation);
	public RunTimeOperationType getRunTimeOperation(int index);
	public boolean removeRunTimeOperation(int index);
	
	public void setType(int type);
	public int getType();
	public void setDisplayName(String displayName);
	public String getDisplayName();
	public void setReportInfoDesc(String reportInfoDesc);
	public String getReportInfoDesc();
	public void setUseSources(UseSourcesType useSources);
	public UseSourcesType getUseSources(int index);
	public boolean removeUseSources(int index);
	public void setAutoRun(int autoRun);
	public int getAutoRun();
	public void setAlreadyRun(boolean alreadyRun);
	public boolean getAlreadyRun();
	public void setAutoRunType(int autoRunType);
	public int getAutoRunType();
	public void setPath(String path);
	public String getPath();
	public void setReportParams(ReportParamsType reportParams);
	public ReportParamsType getReportParams(int index);
	public boolean removeReportParams(int index);
	public void setName(String name);
	public String getName();
	public void setReportFunctions(ReportFunctionsType reportFunctions);
	public ReportFunctionsType getReportFunctions(int index);
	public boolean removeReportFunctions(int index);
	public int get_$UseSourcesCount();
	public HashMap get_$AllUseSources();
	public int get_$ReportParamsCount();
	public HashMap get_$AllReportParams();
	public int get_$ReportFunctionsCount();
	public HashMap get_$AllReportFunctions();
	public int get_$RunTimeOperationCount();
	public HashMap get_$AllRunTimeOperation();

}
