/*
 * Serves as the listener that ReportAppBootstrap gives to AutoRunService, walking every report of
 * every project in the ReportManager singleton and starting one AutorunThread per report flagged
 * for autorun.
 */
package com.calvitro.maxreport.web;

import com.calvitro.maxreport.model2.Report;
import com.calvitro.maxreport.model2.ReportManager;
import com.calvitro.maxreport.model2.ReportProject;
import com.calvitro.maxreport.util.Log;
import com.calvitro.archive.ReportAutoRunListener;
import com.calvitro.archive.AutoRunService;

public class ReportAutoRunner implements ReportAutoRunListener{
	Object lock = new Object();

	public void runAutoReports(AutoRunService autoRunService) {
		ReportManager reportManager = ReportManager.getInstance();
		ReportProject reportProject = null;
		Report report = null;
		for (int i = 0; i <= reportManager.getProjectCount() - 1; i++) {
			reportProject = reportManager.getProject(i);
			for (int j = 0; j <= reportProject.getReportCount() - 1; j++) {
				try {
					report = reportProject.getReport(j);
					// Null entries and reports without the autorun flag are skipped.
					if ((report == null) || (!report.isAutoRun())) {
						continue;
					}
					if (Log.isWarnEnabled) {
						Log.logMessage("Starting autorun report:" + report.getReportName());
					}
					
					// Threads are started but not joined, so the method returns while reports may
					// still be running.
					AutorunThread thread = new AutorunThread(report);
					thread.start();
				} catch(Exception ee){
					Log.logMessage("Report autorun error:" + ee);
				}
			}
		}
	}
}
