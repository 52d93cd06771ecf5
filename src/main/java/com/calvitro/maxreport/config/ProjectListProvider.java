/*
 * Exposes the projects held by ConverterRegistry through SysProjectListFace. The registry
 * singleton is fetched once in the constructor, and each project is wrapped in a new
 * SysProjectInfo with 0 as its second argument. A lookup by name returns null when the project is
 * missing or the lookup throws. The reload methods delegate to static ConverterRegistry methods.
 */
package com.calvitro.maxreport.config;

import com.calvitro.maxreport.logging.Logger;
import com.calvitro.maxreport.projects.ProjectInfo;
import com.calvitro.maxreport.projects.ConverterRegistry;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ProjectListProvider
    implements SysProjectListFace {
  private ConverterRegistry converterRegistry = null;

  public ProjectListProvider() {
    converterRegistry = ConverterRegistry.getInstance();
  }

  public HashMap getMaxProjectsList() {
    HashMap list = new HashMap();
    ProjectInfo info = null;
    // Walks indexes 0 to count minus 1 and skips null entries; a later project with the same name
    // replaces an earlier one, and an empty registry yields an empty map.
    for (int i = 0; i <= converterRegistry.getProjectCount() - 1; i++) {
      info = converterRegistry.getProject(i);
      if (info != null) {
        list.put(info.getProjectName(), new SysProjectInfo(info, 0));
      }
    }
    return list;
  }

  public SysProjectInfo getMaxProjectInfo(String projectName) {
    ProjectInfo projectInfo = null;
    // An exception from the lookup is handled like a missing project, and it is logged only when
    // debug is enabled.
    try {
      projectInfo = converterRegistry.getProject(projectName);
    }
    catch (Exception ex) {
      projectInfo = null;
    }
    if (projectInfo == null) {
      if (Logger.debugEnabled) {
        Logger.debug("can not find project:" + projectName);
      }
      return null;
    }
    else {
      return new SysProjectInfo(projectInfo, 0);
    }
  }

  public void reloadMaxProjectConfig() {
    ConverterRegistry.reloadConfig();
  }

  public void reloadMaxProjects() {
    ConverterRegistry.reloadProjects();
  }

  public void reloadMaxProject(String projectName) {
    ConverterRegistry.reloadProject(projectName);
  }

  /**
   * Builds a new ProjectReportsList on every call; nothing is cached here.
   */
  public SysReportsListFace getMaxProjectReportsList(String projectName) {
    SysReportsListFace list = new ProjectReportsList(projectName);

    return list;
  }

}
