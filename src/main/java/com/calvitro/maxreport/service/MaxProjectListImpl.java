/*
 * Adapts the MaxProjectManager singleton to SysProjectListFace. Project lookups wrap ProjectInfo
 * in a SysProjectInfo built with a second argument of 0. Reload requests go to the manager's
 * static reload methods. Report lists are built per project name by MaxProjectReportsList.
 */
package com.calvitro.maxreport.service;

import com.calvitro.report.log.MessageLog;
import com.calvitro.report.model.MaxProjectManager;
import com.calvitro.report.model.ProjectInfo;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class MaxProjectListImpl implements SysProjectListFace {
	private MaxProjectManager projectManager = MaxProjectManager.getInstance();

	public HashMap getMaxProjectsList() {
		// Keys are project names and null projects are skipped; if two projects share a name, the
		// higher index overwrites the earlier entry.
		HashMap projects = new HashMap();
		ProjectInfo projectInfo = null;

		for (int i = 0; i <= projectManager.getProjectCount() - 1; i++) {
			projectInfo = projectManager.getProject(i);
			if (projectInfo != null) {
				projects.put(projectInfo.getProjectName(),
						new SysProjectInfo(projectInfo, 0));
			}
		}

		return projects;
	}

	/**
	 * 根据项目名称获取项目(如果存在该项目则返回项目信息，否则返回null)
	 * 
	 * @param projectName
	 *            项目名称
	 * @return project info
	 * @see SysProjectInfo
	 */
	public SysProjectInfo getMaxProjectInfo(String projectName) {
		ProjectInfo projectInfo = null;
		// An exception from the lookup is handled like an unknown project: the miss is logged when
		// MessageLog.twoBitsSet is set, and null is returned.
		try {
			projectInfo = projectManager.getProject(projectName);
		} catch (Exception ex) {

			projectInfo = null;

		}
		if (projectInfo == null) {
			if (MessageLog.twoBitsSet) {
				MessageLog.log("can not find project:" + projectName);
			}
			return null;
		}
		return new SysProjectInfo(projectInfo, 0);
	}

	/**
	 * 重新读取配置文件
	 */
	public void reloadMaxProjectConfig() {
		MaxProjectManager.reloadConfig();

	}

	/**
	 * 重新读取项目文件
	 * 
	 */
	public void reloadMaxProjects() {
		MaxProjectManager.reloadProjects();
	}

	/**
	 * 重新读取指定项目的配置文件
	 * 
	 * @param projectName
	 */
	public void reloadMaxProject(String projectName) {
		MaxProjectManager.reloadProject(projectName);
	}

	/**
	 * 获取指定项目的所有报表列表
	 * 
	 * @return report list
	 */
	public SysReportsListFace getMaxProjectReportsList(String projectName) {
		// A new list object is built on every call, and the project name is passed on unchecked.
		SysReportsListFace reportsList = new MaxProjectReportsList(projectName);
		return reportsList;
	}

}
