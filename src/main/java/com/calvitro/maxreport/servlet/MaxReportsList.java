/*
 * Lists, looks up, removes and saves reports, either for one named project or, with no project
 * name, across every project the shared MaxProjectManager holds. The constructor sets the mode
 * through noProjectName and resolves the named project's ReportWrapper once. Listing, lookup and
 * removal then branch on that flag. Lookups go through findReport, and saving goes to the manager
 * by project name.
 */
package com.calvitro.maxreport.servlet;

import com.calvitro.report.datasource.ReportWrapper;
import com.calvitro.report.datasource.MaxProjectManager;
import com.calvitro.report.datasource.Report;
import com.calvitro.maxreport.log.Logger;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class MaxReportsList implements SysReportsListFace{
    private ReportWrapper project = null;
    private MaxProjectManager projectManager = MaxProjectManager.getInstance();
    private String projectName = null;
    /**
     * True means the instance spans all projects; the flag never changes after construction.
     */
    private boolean noProjectName = false;

    public MaxReportsList(String projectName) {
        this.projectName = projectName;
        noProjectName = projectName == null;
        if (!noProjectName) {
            // If the manager returns null here, listing yields an empty map and removal fails.
            project = projectManager.getReportWrapper(projectName);
        }
    }

    public MaxReportsList() {
        noProjectName = true;
    }

    public HashMap getMaxReportsList() {
        HashMap list = new HashMap();
        // An unresolved named project gives an empty map rather than falling back to all projects.
        if (!noProjectName && project == null) {
            return list;
        }
        Report ms = null;
        if (!noProjectName) {
            // A count of 0 skips the loop and null entries are skipped. HashMap.put replaces equal
            // keys, so reports named A, B, A give two entries, holding the last A.
            for (int j = 0; j <= project.getReportCount() - 1; j++) {
                ms = project.getReport(j);
                if (ms != null) {
                    list.put(ms.getReportName(),new SysReportInfo(ms,0));
                }
            }
        } else {
            for (int i = 0; i <= projectManager.getProjectCount() - 1; i++) {
                // This overwrites the project field, which ends on the last wrapper visited;
                // noProjectName stays true, so later lookups still search the whole manager.
                project = projectManager.getReportWrapper(i);
                for (int j = 0; j <= project.getReportCount() - 1; j++) {
                    ms = project.getReport(j);
                    if (ms != null) {
                        list.put(ms.getReportName(),new SysReportInfo(ms,0));
                    }
                }
            }
        }
        return list;
    }

    public boolean updateMaxReports(String maxreportname) {
        // Saves whichever project is named, whatever this instance's mode.
        return this.projectManager.saveProject(maxreportname, false);
    }

    public boolean updateMaxReports() {
        if (noProjectName) {
            Logger.error(
                    "can not find update project,must use new SysReportsList(String projectName)");
            return false;
        }
        return this.projectManager.saveProject(this.projectName, false);
    }

    public boolean removeMaxReport(String reportName) {
        if (noProjectName) {
            Logger.error(
                    "can not find project,must use new SysReportsList(String projectName)");
            return false;
        }
        if (project == null) {
            Logger.error(
                    "can not find project,must use new SysReportsList(String projectName)");
            return false;
        }
        return this.project.removeReport(reportName);
    }

    /**
     * Logs and returns null on a miss; the file-name methods then return null.
     */
    private Report findReport(String reportName) {
        Report newReport = null;
        if (!noProjectName) {
            newReport = project.getReport(reportName);
        } else {
            newReport = projectManager.findReport(reportName);
        }
        if (newReport == null) {
            Logger.error("Report name error" + reportName);
        }
        return newReport;
    }

    public SysReportInfo getMaxReport(String maxReportName) {
        Report newMaxReport = findReport(maxReportName);
        return new SysReportInfo(newMaxReport,0);
    }

    public String getMaxReportFileName(String maxReportName) {
        Report newMaxReport = findReport(maxReportName);
        if (newMaxReport != null) {
            return newMaxReport.getReportFileName();
        } else {
            return null;
        }
    }

    public String getSysReportFileName(String sysReportName) {
        Report newMaxReport = findReport(sysReportName);
        if (newMaxReport != null) {
            return newMaxReport.getReportFileName();
        } else {
            return null;
        }
    }
}
