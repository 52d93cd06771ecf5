/*
 * Adapts the ReportManager singleton to SysProjectListFace. It builds a name-keyed map of
 * SysProjectInfo wrappers, looks up a single project by name, and creates a SysReportsList for a
 * project's reports. The registry reference is fetched once in the constructor, but the reload
 * methods call ReportManager's static methods instead of going through that field.
 */
package com.calvitro.maxreports.control;

import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ProjectInfo;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ReportManager;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.util.Log;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class MaxProjectListProvider
  implements SysProjectListFace
{
  private ReportManager projectRegistry;

  public MaxProjectListProvider()
  {
    this.projectRegistry = ReportManager.getInstance();
  }

  public HashMap getMaxProjectsList()
  {
    HashMap projects = new HashMap();
    ProjectInfo project = null;
    // Walks registry indexes 0 to getProjectCount()-1 and skips null entries; if two projects
    // share a name, the later index replaces the earlier one in the map.
    for (int i = 0; i <= this.projectRegistry.getProjectCount() - 1; ++i) {
      project = this.projectRegistry.getProject(i);
      if (project != null) {
        projects.put(project.getProjectName(), new SysProjectInfo(project, 0));
      }

    }

    return projects;
  }

  public SysProjectInfo getMaxProjectInfo(String projectName)
  {
    ProjectInfo project = null;
    // Treats any exception from the lookup as not found, so callers get null in both cases; the
    // miss is logged only when Log.bit2Set is on.
    try {
      project = this.projectRegistry.getProject(projectName);
    } catch (Exception e) {
      project = null;
    }
    if (project == null) {
      if (Log.bit2Set) {
        Log.debug("can not find project:" + projectName);
      }
      return null;
    }
    return new SysProjectInfo(project, 0);
  }

  public void reloadMaxProjectConfig()
  {
    ReportManager.reloadConfig();
  }

  public void reloadMaxProjects()
  {
    ReportManager.reloadProjects();
  }

  public void reloadMaxProject(String projectName)
  {
    ReportManager.reloadProject(projectName);
  }

  public SysReportsListFace getMaxProjectReportsList(String projectName)
  {
    // Builds a fresh SysReportsList on each call, without checking here whether the project
    // exists.
    SysReportsListFace reportsList = new SysReportsList(projectName);
    return reportsList;
  }
}
