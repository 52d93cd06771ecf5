/*
 * Exposes the autorun project configuration through SysProjectListFace. The lookups read projects
 * from the AutorunConfig singleton captured when the provider is built and wrap each one in a
 * SysProjectInfo. The reload methods call the static AutorunConfig reload operations.
 */
package com.calvitro.autorun.service;

import com.calvitro.autorun.config.AutorunConfig;
import com.calvitro.autorun.config.ProjectInfo;
import com.calvitro.autorun.log.ReportLogger;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ProjectListProvider
implements SysProjectListFace
{
private AutorunConfig config = AutorunConfig.getInstance();

public HashMap getMaxProjectsList()
{
  // The map is keyed by project name, so a later index with the same name replaces an earlier one.
  // Null entries are skipped.
  HashMap projects = new HashMap();
  ProjectInfo project = null;
  for (int i = 0; i <= this.config.getProjectCount()-1; i++)
  {
    project = this.config.getProjectAt(i);
    if (project != null)
      projects.put(project.getProjectName(), new SysProjectInfo(project, 0));
  }
  return projects;
}

public SysProjectInfo getMaxProjectInfo(String projectName)
{
  ProjectInfo project = null;
  try
  {
    // Any exception from the lookup is handled like a missing project, so callers only ever get
    // null back.
    project = this.config.findProject(projectName);
  }
  catch (Exception e)
  {
    project = null;
  }
  if (project == null)
  {
    if (ReportLogger.enabled)
      ReportLogger.log(new StringBuffer().append("can not find project:").append(projectName).toString());
    return null;
  }
  return new SysProjectInfo(project, 0);
}

public void reloadMaxProjectConfig()
{
  AutorunConfig.reloadConfig();
}

public void reloadMaxProjects()
{
  AutorunConfig.reloadProjects();
}

public void reloadMaxProject(String projectName)
{
  AutorunConfig.reloadProject(projectName);
}

public SysReportsListFace getMaxProjectReportsList(String projectName)
{
  SysReportsListFace reports = new ReportList(projectName);
  return reports;
}
}
