/*
 * Lists and looks up report models either within one named project group or across all groups held
 * by MultiProjectConfig, exposing them as SysReportInfo objects and file names. Construction
 * decides the mode: a project name selects one group, while a null name or the no-argument
 * constructor selects all projects. Update and remove operations need a single project and return
 * false with a logged message in all-projects mode.
 */
package com.calvitro.maxreport.app;

import com.calvitro.maxreport.project.MultiProjectConfig;
import com.calvitro.maxreport.project.ProjectGroup;
import com.calvitro.maxreport.project.ReportModel;
import com.calvitro.maxreport.log.LogWriter;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ProjectReportsList implements SysReportsListFace {

  private ProjectGroup projectGroup=null;
  /**
   * Taken from the MultiProjectConfig instance when this object is created.
   */
  private MultiProjectConfig config=MultiProjectConfig.getInstance();
  private String projectName=null;
  private boolean allProjects=false;


  /**
   * 打开一个指定工程的报表
   */
  public ProjectReportsList(String projectName) {
    this.projectName=projectName;
    // A null name behaves like the no-argument constructor.
    allProjects=projectName==null;

    // An unknown project leaves projectGroup null, so the list is empty and lookups return null.
    if (!allProjects)
      projectGroup=config.getProjectGroup(projectName);
  }

  /**
   * 打开全部工程的报表
   */
  public ProjectReportsList(){
    allProjects=true;
  }

  /**
   * 获取全部的报表的信息列表
   *
   * @return HashMap
   */
  public HashMap getMaxReportsList() {
    // Keys are report names, so a name repeated across groups keeps only the report put last.
    HashMap maplist = new HashMap();
    if (!allProjects && projectGroup==null)
      return maplist;

    int i;
    ReportModel report = null;

    if (!allProjects)
      for (i = 0; i <= projectGroup.getReportCount() - 1; i++) {
        report = projectGroup.getReport(i);
        if (report !=null){
          maplist.put(report.getReportName(),new SysReportInfo(report, 0));
        }
      }
    else{
      for (int g=0;g<=config.getProjectCount()-1;g++){
        // In all-projects mode this overwrites the projectGroup field, which afterwards holds the
        // last group visited.
        projectGroup = config.getProjectGroup(g);
        for (i = 0; i <= projectGroup.getReportCount() - 1; i++) {
          report = projectGroup.getReport(i);
          if (report !=null)
            maplist.put(report.getReportName(),new SysReportInfo(report, 0));
        }
      }
    }

    return maplist;
  }

  public boolean updateMaxReports(String proejctName){
    // Updates the named project regardless of this object's mode.
    return config.updateProject(proejctName,false);
  }

  public boolean updateMaxReports(){
    if (allProjects) {
      LogWriter.logMessage("can not find update project,must use new SysReportsList(String projectName)");
      return false;
    }else{
      return config.updateProject(projectName,false);
    }
  }

  /**
   * 移除一个报表
   *
   * @param report String 报表名称
   * @return boolean True:移除成功,False：移除失败
   */
  public boolean removeMaxReport(String report){
    // Removal works only on the single group chosen at construction.
    if (allProjects) {
      LogWriter.logMessage("can not find project,must use new SysReportsList(String projectName)");
      return false;
    }

    if (projectGroup ==null){
      LogWriter.logMessage("can not find project,must use new SysReportsList(String projectName)");
      return false;
    }

    return projectGroup.removeReport(report);

  }

  /**
   * Searches only the chosen group in single-project mode, or all groups through
   * MultiProjectConfig otherwise; a miss is logged and returns null.
   */
  private ReportModel findReport(String reportName){
    ReportModel report = null;
    if (!allProjects){
      if (projectGroup != null)
        report=projectGroup.getReport(reportName);
    }else{
      report=config.findReport(reportName);
    }
    if (report==null)
      LogWriter.logMessage("Report name error" + reportName);

    return report;
  }
  /**
   * 根据报表名称获取报表的信息,如果报表不存在,记录错误。
   *
   * @param reportName String
   * @return SysReportInfo
   */
  public SysReportInfo getMaxReport(String reportName){
    ReportModel report = findReport(reportName);
    // A missing report is still wrapped, so callers receive a SysReportInfo built from null rather
    // than null.
    return new SysReportInfo(report, 0);
  }

  /**
   * 获取报表的文件名称
   * @param reportName String 报表名称
   * @return String 报表的文件名称，如果不存在则返回null
   */
  public String getMaxReportFileName(String reportName){
    ReportModel report = findReport(reportName);
    if (report != null)
      return report.getReportFileName();
    else
      return null;
  }

  /**
   * Same lookup as getMaxReportFileName, returning null when the report is not found.
   */
  public String getSysReportFileName(String reportName) {
    ReportModel report = findReport(reportName);
    if (report != null)
      return report.getReportFileName();
    else
      return null;
  }
}
