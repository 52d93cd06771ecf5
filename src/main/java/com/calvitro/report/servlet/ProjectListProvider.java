/*
 * Adapts the singleton ProjectCache to the SysProjectListFace interface. Lookups use the cache
 * instance fetched in the constructor, and reload requests go to static ProjectCache methods. Each
 * project returned is wrapped in a new SysProjectInfo built with 0. A project's report list comes
 * from a new ProjectReportsList.
 */
package com.calvitro.report.servlet;

import com.calvitro.core.log.DebugLog;
import com.calvitro.report.project.ProjectCache;
import com.calvitro.report.project.ProjectInfo;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

/**
 * project 列表提供者
 */
public class ProjectListProvider  implements SysProjectListFace {
  private ProjectCache manager = null;
  //
  // 构造函数
  //
  public ProjectListProvider(){
	this.manager = ProjectCache.getInstance();
  }
  //
  // 获得所有Maxprojects列表
  //
  public HashMap getMaxProjectsList(){
    HashMap projects = new HashMap();
    ProjectInfo project = null;
    // Walks indexes 0 to count-1 and skips null slots. Projects are keyed by name, so a later
    // project with a duplicate name replaces the earlier one. A count of 0 gives an empty map.
    for(int i=0;i<=this.manager.getProjectCount()-1;i++){
      project = this.manager.getProject(i);
      if(project!=null){
        projects.put(project.getProjectName(),new SysProjectInfo(project,0));
      }
    }
    return projects;
  }
  //
  // 获得MaxProject信息
  //
  public SysProjectInfo getMaxProjectInfo(String projectName){
    ProjectInfo project = null;
    // Any exception from the lookup is treated as not found, so callers get null instead of an
    // exception.
    try {
      project = this.manager.getProject(projectName);
    }
    catch(Exception e){
      project = null;
    }
    if(project==null){
      if(DebugLog.enabled)
        DebugLog.log("can not find project:"+projectName);
      return null;
    }else
      return new SysProjectInfo(project,0);
  }
  //
  // 重新装入Maxproject配置
  //
  public void reloadMaxProjectConfig(){
    com.calvitro.report.project.ProjectCache.reloadProjectConfig();
  }
  //
  // 重新装入所有MaxProject
  //
  public void reloadMaxProjects(){
    com.calvitro.report.project.ProjectCache.reloadProjects();
  }
  //
  // 重新装入指定MaxProject
  //
  public void reloadMaxProject(String projectName){
    com.calvitro.report.project.ProjectCache.reloadProject(projectName);
  }
  //
  // 获得MaxProject报表列表
  //
  public SysReportsListFace getMaxProjectReportsList(String projectName){
    SysReportsListFace reportsList = new ProjectReportsList(projectName);
    return reportsList;
  }
}
