/*
 * Adapts the report manager singleton to the SysProjectListFace contract. Project lookups are
 * wrapped as SysProjectInfo objects, reload calls go straight to static ReportManager methods, and
 * report listings are handed to a new MaxReportsList on each call.
 */
package com.calvitro.maxreport.web;

import com.calvitro.maxreport.model2.ProjectInfo;
import com.calvitro.maxreport.model2.ReportManager;
import com.calvitro.maxreport.util.Log;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ProjectList implements SysProjectListFace {
  private ReportManager projectStore=ReportManager.getInstance();
  public ProjectList() {

  }

  public HashMap getMaxProjectsList(){
    HashMap projects=new HashMap();
    ProjectInfo project=null;
    // Walks indices 0 to count-1. Null slots are skipped, and when two projects share a name only
    // the later one stays in the map.
    for(int i=0;i<=projectStore.getProjectCount()-1;i++){
      project=this.projectStore.getProjectAt(i);
      if(project!=null){
        projects.put(project.getProjectName(),new SysProjectInfo(project,0));
      }
    }
    return projects;
  }

  public SysProjectInfo getMaxProjectInfo(String projectName){
    ProjectInfo project=null;
    // A lookup that throws is treated like a missing project, so callers get null either way.
    try{
    	project=this.projectStore.getProject(projectName);
    }catch( Exception e){
    	project=null;
    }
    if(project==null){
       if(Log.isWarnEnabled){
           Log.logMessage("can not find project:"+projectName);
       }
       return null;
    }
    return new SysProjectInfo(project,0);
  }

  public void reloadMaxProjectConfig(){
    ReportManager.reloadProjectConfig();
  }

  public void reloadMaxProjects(){
    ReportManager.reloadProjects();
  }

  public void reloadMaxProject(String projectName){
    ReportManager.reloadProject(projectName);
  }

  public SysReportsListFace getMaxProjectReportsList(String projectName)  {
     SysReportsListFace ReportsList=new MaxReportsList(projectName);

     return ReportsList;
  }

}
