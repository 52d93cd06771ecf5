/*
 * Presents the ProjectManager singleton's projects through the SysProjectListFace interface: it
 * builds maps and single SysProjectInfo entries from project definitions, forwards reload requests
 * to ProjectManager's static reload methods, and wraps a project's reports in a
 * ProjectReportsList. A new SysProjectInfo is built on every call, always with 0 as its second
 * argument.
 */
package com.calvitro.maxreport.app;

import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxreport.project.ProjectDefinition;
import com.calvitro.maxreport.project.ProjectManager;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class MaxProjectListProvider implements SysProjectListFace {

	private ProjectManager projectManager = ProjectManager.getInstance();

	/**
	 * Null definitions are skipped and an empty map comes back when there are no projects; two
	 * definitions with the same entity resource id leave only the later one in the map.
	 */
	public HashMap getMaxProjectsList() {
		
		HashMap projects = new HashMap();
		
		ProjectDefinition tempPro = null;
		
		for(int i=0 ; i <= projectManager.getProjectCount()-1 ; i++){
			
			tempPro = projectManager.getProjectDefinitionAt(i);
			
			if(tempPro != null){
				projects.put(tempPro.getEntityResId(),new SysProjectInfo(tempPro, 0));
			}
		}
		
		return projects;
	}

	public SysProjectInfo getMaxProjectInfo(String proentityResId) {
		
		ProjectDefinition tempPro = null;
		
		// Any exception during lookup is treated like not found, so callers get null instead of an
		// exception.
		try {
			tempPro = projectManager.findProjectDefinition(proentityResId);
		} catch (Exception e) {
			tempPro = null;
		}
		
		if(tempPro==null){
			if (ReportLogger.levelStandardEnabled) {
				ReportLogger.logMessage("can not find project:"+proentityResId);
			}
			return null;
		}
		
		return  new SysProjectInfo(tempPro, 0);
	}

	public void reloadMaxProjectConfig() {
		ProjectManager.reloadConfig();
	}

	public void reloadMaxProjects() {
		ProjectManager.reloadProjects();
	}

	public void reloadMaxProject(String entityResId) {
		ProjectManager.reloadProject(entityResId);
	}

	/**
	 * A fresh list is built on each call from the given entity resource id.
	 */
	public SysReportsListFace getMaxProjectReportsList(String entityResId) {
		SysReportsListFace newList = new ProjectReportsList(entityResId);
		return newList;
	}

}
