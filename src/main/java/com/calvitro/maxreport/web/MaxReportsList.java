/*
 * Lists and looks up reports in one of two modes: scoped to a single named project, or across
 * every project held by the ReportManager singleton when no name (or a null name) is given. The
 * constructor resolves the named project once, and later lookups reuse that reference. Listing
 * wraps each report in a SysReportInfo keyed by report name. Name lookups log a message when
 * nothing matches.
 */
package com.calvitro.maxreport.web;

import com.calvitro.maxreport.model2.Report;
import com.calvitro.maxreport.model2.ReportManager;
import com.calvitro.maxreport.model2.ReportProject;
import com.calvitro.maxreport.util.Log;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class MaxReportsList implements SysReportsListFace {
    /**
     * Stays null when the name matched no project or no name was given; in all-projects mode
     * getMaxReportsList overwrites it with each project it visits, leaving the last one.
     */
    private ReportProject project = null;
    private ReportManager manager = ReportManager.getInstance();
    private String projectName = null;
    /**
     * True selects all-projects mode; removal and the no-argument update refuse to run in this
     * mode.
     */
    private boolean noProjectName = false;

    public MaxReportsList(String projName) {
        projectName = projName;
        if (projectName == null) {
            noProjectName = true;
        }
        if (!noProjectName) {
            project = manager.getProject(projectName);
        }
    }

    public MaxReportsList() {
        noProjectName = true;
    }

    /**
     * Returns an empty map when the named project was not found. Because keys are report names, a
     * name that repeats across projects keeps only the last one put; for example, if projects 0
     * and 1 both hold "sales", project 1's entry stays.
     */
    public HashMap getMaxReportsList() {
        Report report = null;
        HashMap list = new HashMap();

        if (!noProjectName) {
            if (project == null) {
                return list;
            }
        }

        if (!noProjectName) {

            // The bound runs i from 0 to count-1; a project with zero reports adds nothing.
            for (int i = 0;
                         i <= project.getReportCount() - 1; i++) {
                report = project.getReport(i);
                if (report != null) {
                    list.put(report.getReportName(), new SysReportInfo(report,0));
                }
            }

        } else {
            // no project given: collect the reports of all projects
            for (int j = 0;
                         j <= manager.getProjectCount() - 1;
                         j++) {
                project = manager.getProjectAt(j);
                for (int i = 0;
                             i <= project.getReportCount() - 1;
                             i++) {
                    report = project.getReport(i);
                    if (report != null) {
                        list.put(report.getReportName(), new SysReportInfo(report,0));
                    }
                }
            }
        }
        return list;
    }

    /**
     * Ignores the mode and stored name and updates whatever project name the caller passes.
     */
    public boolean updateMaxReports(String projectName) {
        return manager.updateProject(projectName, false);
    }

    public boolean updateMaxReports() {
        if (noProjectName) {
            Log.logMessage(
                    "can not find update project,must use new SysReportsList(String projectName)");
            return false;
        }
        return manager.updateProject(projectName, false);
    }

    /**
     * Removal only works on the single named project; both refusal cases return false after
     * logging.
     */
    public boolean removeMaxReport(String reportName) {
        if (noProjectName) {
            Log.logMessage(
                    "can not find project,must use new SysReportsList(String projectName)");
            return false;
        }
        if (project == null) {
            Log.logMessage(
                    "can not find project,must use new SysReportsList(String projectName)");
            return false;
        }
        return project.removeReport(reportName);

    }

    /**
     * In named mode only that project is searched, and a missing project yields null; otherwise
     * the manager searches every project. Any miss is logged.
     */
    private Report findReport(String name) {
        Report report = null;
        if (!noProjectName) {
            if (project != null) {
                report = project.getReport(name);
            }
        } else {
            report = manager.findReport(name);
        }
        if (report == null) {
            Log.logMessage("Report name error" + name);
        }
        return report;
    }

    /**
     * A missing report still produces a SysReportInfo, built around null.
     */
    public SysReportInfo getMaxReport(String reportName) {
        Report report = findReport(reportName);
        return new SysReportInfo(report,0);
    }

    public String getMaxReportFileName(String reportName) {
        Report report = null;
        report = findReport(reportName);
        if (report != null) {
            return report.getReportFileName();
        } else {
            return null;
        }
    }

    /**
     * Behaves exactly like getMaxReportFileName, including the null result on a miss.
     */
    public String getSysReportFileName(String reportName) {
        Report report = null;
        report = findReport(reportName);
        if (report != null) {
            return report.getReportFileName();
        } else {
            return null;
        }
    }

}
