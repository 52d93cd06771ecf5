/*
 * Presents the project catalog held by the ReportManager singleton through SysProjectListFace. It
 * lists every project, looks one up by name, passes reloads to ReportManager's static methods and
 * hands out a ProjectReportsList for a project's reports.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.reportengine;

import com.calvitro.core.log.ReportLogger;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ProjectPathHelper;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ReportManager;
import com.calvitro.report.SysProjectInfo;
import com.calvitro.report.SysProjectListFace;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class ProjectsList implements SysProjectListFace {
   private ReportManager manager = ReportManager.getInstance();

   public ProjectsList() {
   }

   /**
    * 获取所有报表项目列表
    * @return HashMap
    */
   public HashMap getMaxProjectsList() {
      // Keyed by project name: null entries are skipped and a repeated name keeps the later
      // project.
      HashMap list = new HashMap();
      ProjectPathHelper project = null;
      for (int i = 0; i <= manager.getProjectCount() - 1; i++) {
         project = manager.getProjectInfoAt(i);
         if (project != null) {
            list.put(project.getName(), new SysProjectInfo(project, 0));
         }
      }
      return list;

   }

   /**
    * 获取指定项目信息
    * @param projectName String
    * @return SysProjectInfo
    */
   public SysProjectInfo getMaxProjectInfo(String projectName) {
      ProjectPathHelper project = null;
      // Any exception from the lookup is treated as not found, so callers receive null in both
      // cases.
      try {
         project = manager.getProjectInfo(projectName);
      } catch (Exception ex) {
         project = null;
      }
      if (project == null) {
         // The miss is logged only when debug logging is on.
         if (ReportLogger.debug) {
            ReportLogger.log("can not find project:" + projectName);
         }
         return null;
      }
      return new SysProjectInfo(project, 0);
   }

   /**
    * 重新初始化报表引擎配置
    */
   public void reloadMaxProjectConfig() {
      // Static calls, so they act on the shared manager rather than through the field.
      ReportManager.reloadConfig();
   }

   /**
    * 重新初始化所有项目报表
    */
   public void reloadMaxProjects() {
      ReportManager.reloadProjects();
   }

   /**
    * 重新初始化指定报表项目
    */
   public void reloadMaxProject(String projectName) {
      ReportManager.reloadProject(projectName);
   }

   /**
    * 获取指定项目报表列表
    * @param projectName String
    * @return SysReportsListFace
    */
   public SysReportsListFace getMaxProjectReportsList(String projectName) {
      // A null name yields a list over all projects.
      SysReportsListFace list = null;
      list = new ProjectReportsList(projectName);
      return list;
   }

}
