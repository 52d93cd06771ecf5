/*
 * Exposes the project manager's projects to the report layer through SysProjectListFace. It builds
 * SysProjectInfo views of project settings, passes reload requests on to static ProjectManager
 * calls, and hands out a ReportsList for a named project. The manager instance is captured once,
 * in the constructor.
 */
package com.calvitro.projectreport;

import com.calvitro.project.settings.ProjectManager;
import com.calvitro.project.settings.ProjectSettings;
import com.calvitro.project.log.Logger;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ProjectListProvider implements SysProjectListFace {
	
	private ProjectManager projectManager = null;
	
	
	
	public ProjectListProvider() {
		this.projectManager = ProjectManager.getInstance();
	}

	/**
	 * The map is keyed by project name, so if two settings share a name, the one at the later
	 * index replaces the earlier one. Null settings are skipped.
	 */
	public HashMap getMaxProjectsList() {
		HashMap maxProjectsHash = new HashMap(); 
		ProjectSettings psettings = null;
		
		for(int i=0;i<=(this.projectManager.getProjectCount()-1);i++){
			psettings = this.projectManager.getProjectSettingsAt(i);
			if(psettings != null){
				maxProjectsHash.put(psettings.getProjectName(), new SysProjectInfo(psettings,0));
			}
		}
		
		return maxProjectsHash;
	}

	public SysProjectInfo getMaxProjectInfo(String projectname) {
		
		ProjectSettings psettings = null;

		// A lookup that throws is treated like a missing project, so callers get null in both
		// cases rather than an exception.
		try {
			psettings = this.projectManager.findProjectSettings(projectname);
		} catch (Exception e) {
			psettings = null;
		}
		if(psettings == null){
			if(Logger.debugEnabled)
				Logger.log("can not find project:"+projectname);
			return null;
		}
		
		return new SysProjectInfo(psettings,0);
	}


	public void reloadMaxProjectConfig() {
		ProjectManager.reloadConfig();
	}

	public void reloadMaxProjects() {
		ProjectManager.reloadProjects();
	}

	public void reloadMaxProject(String projectname) {
		ProjectManager.reloadProject(projectname);
	}

	public SysReportsListFace getMaxProjectReportsList(String projectname) {
		SysReportsListFace reportsList = new ReportsList(projectname);
		return reportsList;
	}

}
