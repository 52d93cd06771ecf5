/*
 * Exposes report definitions through SysReportsListFace. A list is scoped either to one project
 * looked up once from the ReportManager singleton, or to all projects when the name is null or the
 * no-argument constructor is used. Listing builds a fresh map keyed by report name, and single
 * lookups go through findReport, which searches either the one project or the whole manager.
 * Updating or removing without a named project is refused in all-projects mode and returns false.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.reportengine;

import com.calvitro.core.log.ReportLogger;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.MaxReport;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ProjectReports;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ReportManager;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ProjectReportsList implements SysReportsListFace {
   /**
    * In all-projects mode getMaxReportsList reuses this field as its loop variable, so afterwards
    * it holds the last project visited.
    */
   private ProjectReports project = null;
   private ReportManager manager = ReportManager.getInstance();
   private String projectName = null;
   private boolean allProjects = false;
   /**
    * 初始化项目报表
    * @param projectName String
    */
   public ProjectReportsList(String projectName) {
      this.projectName = projectName;
      // A null name selects all-projects mode; a name with no match leaves project null, so
      // listing returns an empty map and lookups return null.
      allProjects = (projectName == null);
      if (!allProjects) {
         project = manager.getProjectReports(projectName);
      }

   }

   /**
    * 初始化所有项目报表
    */
   public ProjectReportsList() {
      allProjects = true;

   }

   /**
    * 获取项目的所有报表
    * @return HashMap
    */
   public HashMap getMaxReportsList() {
      // Reports are keyed by name, so reports sharing a name across projects collapse into one
      // entry and the later one wins, e.g. projects A then B both holding "sales" leave one key
      // mapped to B's report.
      HashMap list = new HashMap();
      if (!allProjects && project == null) {
         return list;
      }
      MaxReport report = null;
      if (!allProjects) {
         for (int i = 0; i <= project.getReportCount() - 1; i++) {
            report = project.getReport(i);
            // Null slots in the project are skipped rather than stored.
            if (report != null) {
               list.put(report.getReportName(), new SysReportInfo(report, 0));
            }
         }
      } else {
         for (int i = 0; i <= manager.getProjectCount() - 1; i++) {
            project = manager.getProjectReportsAt(i);
            for (int j = 0; j <= project.getReportCount() - 1; j++) {
               report = project.getReport(j);
               if (report != null) {
                  list.put(report.getReportName(), new SysReportInfo(report, 0));
               }
            }
         }
      }
      return list;
   }

   /**
    * 更新指定项目的报表信息
    * @param projectName String
    * @return boolean
    */
   public boolean updateMaxReports(String projectName) {
      // Acts on the named project whatever this list's own scope is; the false flag is passed
      // through unchanged.
      return manager.updateProjectReports(projectName, false);
   }

   /**
    * 更新当前项目的报表信息
    * @return boolean
    */
   public boolean updateMaxReports() {
      if (allProjects) {
         ReportLogger.log("can not find update project,must use new SysReportsList(String projectName)");
         return false;
      }
      return manager.updateProjectReports(projectName, false);
   }

   /**
    * 删除报表定义
    * @param reportname String
    * @return boolean
    */
   public boolean removeMaxReport(String reportname) {
      if (allProjects) {
         ReportLogger.log("can not find project,must use new SysReportsList(String projectName)");
         return false;
      }
      // A name that matched no project at construction also refuses removal.
      if (project == null) {
         ReportLogger.log("can not find project,must use new SysReportsList(String projectName)");
         return false;
      }
      return project.removeReport(reportname);
   }

   /**
    * Returns null, after logging the name, when the report is not found or the single project was
    * never resolved.
    */
   private MaxReport findReport(String reportname) {
      MaxReport report = null;
      if (!allProjects) {
         if (project != null) {
            report = project.getReport(reportname);
         }
      } else {
         report = manager.getReportByName(reportname);
      }
      if (report == null) {
         ReportLogger.log("Report name error" + reportname);
      }
      return report;
   }

   /**
    * 获取报表定义
    * @param reportname String
    * @return SysReportInfo
    */
   public SysReportInfo getMaxReport(String reportname) {
      // Unlike the file-name getters, this passes the lookup result on even when it is null.
      MaxReport report = findReport(reportname);
      return new SysReportInfo(report, 0);
   }

   /**
    * 获取报表文件名称
    * @param reportname String
    * @return String
    */
   public String getMaxReportFileName(String reportname) {
      MaxReport report = findReport(reportname);
      if (report != null) {
         return report.getReportFileName();
      }
      return null;
   }

   /**
    * 获取系统报表文件名称
    * @param reportname String
    * @return String
    */
   public String getSysReportFileName(String reportname) {
      // Gives the same value as getMaxReportFileName, since both read getReportFileName.
      MaxReport report = findReport(reportname);
      if (report != null) {
         return report.getReportFileName();
      }
      return null;
   }

}
