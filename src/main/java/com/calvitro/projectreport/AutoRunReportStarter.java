/*
 * Starts each report that is flagged for auto-run. The outer loop fetches report groups by index
 * up to the project manager's project count, the inner loop visits each report in that group, and
 * each qualifying report is launched on its own ReportRunner.
 */
package com.calvitro.projectreport;

import com.calvitro.project.settings.ReportGroup;
import com.calvitro.project.settings.ProjectManager;
import com.calvitro.project.settings.Report;
import com.calvitro.project.autorun.AutoRunListener;
import com.calvitro.project.autorun.AutoRunContext;
import com.calvitro.project.log.Logger;

public class AutoRunReportStarter implements AutoRunListener {

	Object lock = new Object();
	
	public void startAutoRunReports(AutoRunContext context) {
		ProjectManager projectManager = ProjectManager.getInstance();
		
		ReportGroup group = null;
		Report report = null;
		
		for(int i=0;i<=(projectManager.getProjectCount()-1);i++){
			group = projectManager.getReportGroupAt(i);
			for(int j=0;j<=(group.getReportCount()-1);j++){
				// A failure on one report is logged, and the loop moves on to the next report, so
				// one bad report does not stop the rest.
				try {
					report = group.getReport(j);
					if(report == null)
						continue;
					if(report.isAutoRun() == false)
						continue;
					if(Logger.debugEnabled){
						Logger.log("Starting autorun report:"+report.getReportName());
					}
					ReportRunner runner = new ReportRunner(report);
					runner.start();
				} catch (Exception e) {
					Logger.log("Report autorun error:" + e);
				}
			
			}
		}
		
		
	}	
	

	
	

}
