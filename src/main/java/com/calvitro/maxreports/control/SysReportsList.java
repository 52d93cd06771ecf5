/*
 * Lists and looks up report definitions held by the ReportManager singleton, for one named project
 * or for all projects. The named constructor fetches that project's ReportHolder once and keeps
 * it. A null name, or the no-argument constructor, selects all-projects mode. In that mode,
 * lookups go through the manager on each call. Removal and the no-argument reload need a named
 * project.
 */
package com.calvitro.maxreports.control;

import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ReportDefinition;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ReportManager;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ReportHolder;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.util.Log;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportsListFace;

import java.util.HashMap;

public class SysReportsList implements SysReportsListFace
{
    private ReportHolder reportList = null;
    private ReportManager manager = null;
    private String projectName = null;
    private boolean  allProjects = false;

    public SysReportsList(String projectname)
    {
        manager = ReportManager.getInstance();

        projectName = projectname;
        // A null name gives the same mode as the no-argument constructor.
        allProjects = projectName == null;

        if(!allProjects)
        {
            // If getProject returns null, the list method returns an empty map and lookups return
            // null.
            reportList = manager.getProject(projectName);
        }

    }

    public SysReportsList()
    {
        manager = ReportManager.getInstance();
        allProjects = true;
    }
    //---------------------------------------------------------------------------//
    //            Get report list condition
    //---------------------------------------------------------------------------//
    public HashMap getMaxReportsList()
    {
        HashMap result = new HashMap();

        // This reduces to allProjects || reportList != null, so a named but unresolved project
        // yields an empty map.
        if (allProjects || (!allProjects && reportList!=null))
        {
            ReportDefinition rpt = null;
            if (!allProjects)
            {
                for (int i = 0; i <= reportList.getReportCount() - 1; i++)
                {
                    rpt = reportList.getReport(i);
                    if (rpt != null)
                    {
                        // Entries are keyed by report name, so a later report with the same name
                        // replaces an earlier one.
                        result.put(rpt.getReportName(), new SysReportInfo(rpt, 0));
                    }
                }
            }
            else
            {
                for (int p = 0; p <= manager.getProjectCount() - 1; p++)
                {
                    // This overwrites the field. The other methods check allProjects before
                    // reading reportList, so the stale holder is never read in this mode. Because
                    // the map is shared across projects, a name found in both project 0 and
                    // project 1 keeps project 1's definition.
                    reportList = manager.getProjectAt(p);
                    for (int i = 0; i <= reportList.getReportCount() - 1; i++)
                    {
                        rpt = reportList.getReport(i);
                        if (rpt != null)
                        {
                            result.put(rpt.getReportName(), new SysReportInfo(rpt, 0));
                        }
                    }
                }
            }
        }
        return result;

    }
    
    public boolean updateMaxReports(String projectname)
    {
    	// Reloads any named project regardless of this object's mode, passing false through
    	// unchanged.
    	return manager.updateProject(projectname,false);
    }
    
    /**
     * Reloads the project given to the constructor.
     * @return false if no project name was given
     */
    public boolean updateMaxReports()
    {
    	if(allProjects){
    		Log.logMessage("can not find update project,must use new SysReportsList(String projectName)");
    		return false;
    	}else{
    		return manager.updateProject(projectName,false);	
    	}
    }
    
    public boolean removeMaxReport(String reportname)
    {
        // Removal works only on the holder fetched by the named constructor. In all-projects mode
        // it logs and returns false.
        if(allProjects){
        	Log.logMessage("can not find project,must use new SysReportsList(String projectName)");
        	return false;
        }else{
	        if (reportList==null){
	        	Log.logMessage("can not find project,must use new SysReportsList(String projectName)");
	        	return false;	
	        }
	        else return reportList.removeReport(reportname);
        }
    }
    
    //---------------------------------------------------------------------------//
    //           Get report property condition
    //---------------------------------------------------------------------------//
    private ReportDefinition findReport(String reportname)
    {
        ReportDefinition rpt = null;
        if (!allProjects)
        {
            if (reportList != null)
            {
                rpt = reportList.getReport(reportname);
            }
        }
        else
        {
            // In all-projects mode the search across projects is left to the manager.
            rpt = manager.findReport(reportname);
        }

        if (rpt == null)
        {
            // The name is appended with no separator. The method still returns null to its caller.
            Log.logMessage("Report name error"+reportname);
        }
        return rpt;
    }

    public SysReportInfo getMaxReport(String reportname)
    {
        ReportDefinition rpt = findReport(reportname);
        // Unlike the file-name getters, this does not check for null, so an unknown name still
        // produces a SysReportInfo built from null.
        return new SysReportInfo(rpt, 0);
    }

    public String getMaxReportFileName(String reportname)
    {
        ReportDefinition rpt = findReport(reportname);
        if (rpt != null)
        {
            return rpt.getReportFileName();
        }
        else
        {
            return null;
        }
    }

    /**
     * This performs the same lookup and returns the same value as getMaxReportFileName.
     */
    public String getSysReportFileName(String reportname)
    {
        ReportDefinition rpt = findReport(reportname);
        if (rpt != null)
        {
            return rpt.getReportFileName();
        }
        else
        {
            return null;
        }
    }
}
