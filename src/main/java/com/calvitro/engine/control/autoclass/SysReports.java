/*
 * Declares the top-level reports configuration: on top of Configuration, four ordered lists of
 * data source sets, params, functions and report groups, each with append, 1-based lookup and
 * removal, count and whole-map access.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public interface SysReports extends Configuration{
	public void setDataSourceSets(DataSourceSetsType dataSourceSets);
	public DataSourceSetsType getDataSourceSets(int index);
	public boolean removeDataSourceSets(int index);
	public void setParams(ParamsType params);
	public ParamsType getParams(int index);
	public boolean removeParams(int index);
	public void setFunctions(FunctionsType functions);
	public FunctionsType getFunctions(int index);
	public boolean removeFunctions(int index);
	/**
	 * Each entry here is a ReportsType, itself a named list of ReportType definitions.
	 */
	public void setReports(ReportsType reports);
	public ReportsType getReports(int index);
	public boolean removeReports(int index);
	public int get_$DataSourceSetsCount();
	public HashMap get_$AllDataSourceSets();
	public int get_$ReportsCount();
	public HashMap get_$AllReports();
	public int get_$ParamsCount();
	public HashMap get_$AllParams();
	public int get_$FunctionsCount();
	public HashMap get_$AllFunctions();

}
