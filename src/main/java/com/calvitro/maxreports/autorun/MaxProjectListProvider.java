/*
 * Adapts the autorun configuration's projects to SysProjectListFace by wrapping each MaxProject in
 * a SysProjectInfo built with 0, and passes reload requests to AutorunConfig's static methods.
 */
package com.calvitro.maxreports.autorun;

import com.calvitro.maxreports.log.AppLogger;
import com.calvitro.maxreports.core.AutorunConfig;
import com.calvitro.maxreports.core.MaxProject;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class MaxProjectListProvider implements SysProjectListFace {

  private AutorunConfig maxReports = AutorunConfig.getInstance();

  public HashMap getMaxProjectsList() {
    HashMap projectsList = new HashMap();
    MaxProject pi = null;
    // Walks indices 0 to count minus one; null projects are skipped, and projects sharing a name
    // keep only the last one put.
    for (int i = 0; i <= this.maxReports.getProjectCount() - 1; i++) {
      pi = this.maxReports.getProject(i);

      if (pi != null) {
        projectsList.put(pi.getName(), new SysProjectInfo(pi, 0));
      }
    }

    return projectsList;
  }

  public SysProjectInfo getMaxProjectInfo(String maxProjectName) {

    MaxProject pi = null;

    // Any exception from the lookup counts as a missing project, so callers get null rather than
    // an exception.
    try {
      pi = this.maxReports.getProject(maxProjectName);
    }
    catch (Exception ex) {
      pi = null;
    }

    if (pi == null) {
      if (AppLogger.enabled) {
        AppLogger.log("can not find project:" + maxProjectName);
      }
      return null;
    }
    else {
      return new SysProjectInfo(pi, 0);
    }
  }

  public void reloadMaxProjectConfig() {
    AutorunConfig.reloadConfig();
  }

  public void reloadMaxProjects() {
    AutorunConfig.reloadProjects();
  }

  public void reloadMaxProject(String projectName) {
    AutorunConfig.reloadProject(projectName);
  }

  public SysReportsListFace getMaxProjectReportsList(String projectName) {

    // Each call builds a new list object from the project name alone.
    SysReportsListFace reports = new ProjectReportsList(projectName);
    return reports;
  }
}
