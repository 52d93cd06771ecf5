/*
 * Answers report lookups either for one project's report collection, taken from the shared
 * AutorunConfig instance, or across every collection when no project name is given. The
 * constructors fix that mode through noProject and collection, and each query method checks the
 * mode before reading. Listing builds a map of SysReportInfo keyed by report name, and single
 * lookups go through findReport. Updates are passed to the config manager and removals to the
 * bound collection.
 */
package com.calvitro.autorun.service;

import com.calvitro.autorun.config.AutorunConfig;
import com.calvitro.autorun.config.Report;
import com.calvitro.autorun.config.ReportCollection;
import com.calvitro.autorun.log.SysLog;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

/**
 * <p>Title: 报表查询类</p>
 * <p>Description: 项目报表查询类</p>
 */

public class ReportList
    implements SysReportsListFace {

  /**
   * Set only when a project name is given, and stays null if the manager has no collection for it,
   * which makes removals and bound lookups fail.
   */
  private ReportCollection collection = null;
  private AutorunConfig manager = AutorunConfig.getInstance();
  private String projectName = null;
  private boolean noProject = false;

  public ReportList(String p_projectName) {
    projectName = p_projectName;
    noProject = (p_projectName == null);

    if (!noProject) {
      collection = manager.getCollection(p_projectName);
    }
  }

  public ReportList() {
    noProject = true;

  }


  public HashMap getMaxReportsList() {

    HashMap rlist = new HashMap();

    // A named project with no collection gets an empty map instead of falling into the
    // all-collections branch.
    if ( (noProject == false) && (collection == null)) {
      return rlist;
    }

    Report rpt = null;

    if (noProject == false) {
      //当前项目下的所有报表拷贝
      for (int i = 0; i <= collection.getReportCount() - 1; i++) {
        rpt = collection.getReport(i);
        if (rpt != null) {
          // Keys are report names, so a later report with the same name replaces the earlier one.
          rlist.put(rpt.getReportName(), new SysReportInfo(rpt, 0));
        }
      }
    }
    else {
      //所有报表都拷贝
      for (int j = 0; j <= manager.getCollectionCount() - 1; j++) {
        // Reuses the collection field as the loop variable, so an unbound instance keeps the last
        // collection visited; removeMaxReport still rejects it because noProject is checked first.
        collection = manager.getCollection(j);
        for (int i = 0; i <= collection.getReportCount() - 1; i++) {
          rpt = collection.getReport(i);
          if (rpt != null) {
            rlist.put(rpt.getReportName(), new SysReportInfo(rpt, 0));
          }
        }
      }
    }

    return rlist;

  }

  
  public boolean updateMaxReports(String projectName) {
    return manager.updateReports(projectName, false);
  }

 
  /**
   * Only a bound instance can update; an unbound one logs and returns false.
   */
  public boolean updateMaxReports() {
    if (noProject) {
      SysLog.error("can not find update project,must use new SysReportsList(String projectName)");
      return false;
    }

    return manager.updateReports(projectName, false);

  }


  public boolean removeMaxReport(String maxReportName) {
    if (noProject) {
      SysLog.error("can not find project,must use new SysReportsList(String projectName)");
      return false;
    }

    if (collection == null) {
      SysLog.error("can not find project,must use new SysReportsList(String projectName)");
      return false;
    }

    return collection.removeReport(maxReportName);

  }

 
  private Report findReport(String reportName) {
    Report rpt = null;
    if ( (noProject == false)) {
      rpt = (collection != null) ? collection.getReport(reportName) : null;
    }
    else {
      // Unbound lookups search all collections through the manager by name.
      rpt = manager.getReportByName(reportName);
    }
    if (rpt == null) {
      SysLog.error("Report name error" + reportName);
    }

    return rpt;

  }


  public SysReportInfo getMaxReport(String reportName) {

    Report rpt = findReport(reportName);

    return new SysReportInfo(rpt, 0);

  }

  
  public String getMaxReportFileName(String reportName) {

    Report rpt = findReport(reportName);
    if (rpt != null) {
      return rpt.getReportFileName();
    }
    else {
      return null;
    }

  }


  public String getSysReportFileName(String reportName) {

    Report rpt = findReport(reportName);
    if (rpt != null) {
      return rpt.getReportFileName();
    }
    else {
      return null;
    }

  }

}
