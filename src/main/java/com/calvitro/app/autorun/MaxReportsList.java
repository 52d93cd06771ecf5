/*
 * Exposes reports held by ParamDecryptorFactory through SysReportsListFace, either for one named
 * project or, when no name is given, across every project the factory holds. The named constructor
 * loads that project's ReportList once and caches it in project. Listing, lookup and removal then
 * use that cached list, while updates go back to the factory by project name. Without a name,
 * listing walks all projects by index and lookups search through the factory.
 */
package com.calvitro.app.autorun;

import com.calvitro.app.model.ParamDecryptorFactory;
import com.calvitro.app.model.Report;
import com.calvitro.app.model.ReportList;
import com.calvitro.app.log.Logger;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class MaxReportsList implements SysReportsListFace{

    private ReportList project = null;
    private ParamDecryptorFactory manager = ParamDecryptorFactory.getInstance();
    private String projectName = null;
    /**
     * True when built without a name or with a null name; every method uses it to choose between
     * the single-project path and the all-projects path.
     */
    private boolean noProject = false;

    public MaxReportsList(String projectName) {
        this.projectName = projectName;
        noProject = (projectName==null);
        if(!noProject){
           project = manager.getProjectReports(projectName);
        }
    }

    public MaxReportsList() {
        noProject = true;
    }

    public HashMap getMaxReportsList() {

        HashMap map = new HashMap();

        // a named project that could not be loaded yields an empty list
        if(!noProject&&project==null){
            return map;
        }

        Report report = null;
        if(!noProject){

            // Reports are keyed by name, so a later report with the same name replaces an earlier
            // one in the map.
            for(int i=0; i<=project.getReportCount()-1; i++) {

                report = project.getReport(i);
                if(report!=null){
                   map.put(report.getReportName(),
                   new SysReportInfo(report,0));
                }
            }
        }
        else{

            int pCount = manager.getProjectCount();
            for(int i=0;i<=pCount-1;i++){

                // In all-projects mode this overwrites the project field, so after listing it
                // holds the last project walked; other methods check noProject first and ignore
                // it.
                project = manager.getProjectReports(i);
                for(int j=0; j<=project.getReportCount()-1; j++) {

                    report = project.getReport(j);
                    if(report!=null){
                       map.put(report.getReportName(),
                       new SysReportInfo(report,0));
                    }
                }
            }
        }
        return map;
    }

    /**
     * Ignores this instance's mode and updates whichever project is named.
     */
    public boolean updateMaxReports(String projectName) {
        return manager.updateProjectReports(projectName, false);
    }

    public boolean updateMaxReports() {

        if(noProject){
            Logger.error("can not find update project,must use new SysReportsList(String projectName)");
            return false;
        }

        return manager.updateProjectReports(projectName, false);
    }

    public boolean removeMaxReport(String reportName) {

        if(noProject){
           Logger.error("can not find project,must use new SysReportsList(String projectName)");
           return false;
        }
        if(project==null){
           Logger.error("can not find project,must use new SysReportsList(String projectName)");
           return false;
        }

        // Removal only touches the cached list for the named project.
        return project.removeReport(reportName);
    }

    /**
     * Returns null and logs an error when the name is not found, including when the named project
     * failed to load.
     */
    private Report findReport(String reportName){

        Report report = null;
        if(!noProject)
        report = project==null ? null : project.getReport(reportName);
        else
        report = manager.findReportInProjects(reportName);

        if(report==null)
        Logger.error("Report name error"+reportName);

        return report;
    }

    public SysReportInfo getMaxReport(String reportName) {

        Report report = findReport(reportName);
        return new SysReportInfo(report,0);
    }

    public String getMaxReportFileName(String reportName){

        Report report = findReport(reportName);
        if(report!=null){
           return report.getReportFileName();
        }
        return null;
    }

    /**
     * Same result as getMaxReportFileName, so null when the name is not found.
     */
    public String getSysReportFileName(String reportName) {
       Report report = findReport(reportName);
       if(report!=null){
           return report.getReportFileName();
       }
        return null;
    }

}
