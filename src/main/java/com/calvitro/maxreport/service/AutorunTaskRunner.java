/*
 * Serves as the polling handler: each call to handle walks every report of every project in the
 * MaxProjectManager singleton and starts one new AutorunThread for each non-null report flagged
 * for autorun.
 */
package com.calvitro.maxreport.service;

import com.calvitro.csvtokens.Handler;
import com.calvitro.csvtokens.PollingThread;
import com.calvitro.report.log.MessageLog;
import com.calvitro.report.model.MaxProjectManager;
import com.calvitro.report.model.Report;
import com.calvitro.report.model.ReportManager;

/**
 * 报表自动运行任务驱动
 */

public class AutorunTaskRunner implements Handler {
	Object lock = new Object();

	/**
	 * 遍历所有项目的报表，为每个自动运行的报表启动线程
	 * @param event event
	 */
	public void handle(PollingThread event) {
		MaxProjectManager projectManager = MaxProjectManager.getInstance();
		ReportManager projectReports = null;
		Report report = null;
		// Projects and reports are indexed from 0 to count minus 1, so a count of zero skips the
		// loop.
		for (int i = 0; i <= projectManager.getProjectCount() - 1; i++) {
			projectReports = projectManager.getReportManager(i);
			for (int j = 0; j <= projectReports.getReportCount() - 1; j++) {
				// Exceptions are caught per report, so a failing report is logged and the scan
				// goes on with the next index.
				try {
					report = projectReports.getReport(j);
					if (report != null && report.isAutoRun()) {
						if (MessageLog.twoBitsSet) {
							MessageLog.log("Starting autorun report:"
									+ report.getReportName());
						}
						// New threads are created on every call to handle and are neither kept nor
						// tracked here.
						AutorunThread autorunThread = new AutorunThread(report);
						autorunThread.start();
					}
				} catch (Exception ex) {
					MessageLog.log("Report autorun error:" + ex);
				}
			}
		}

	}

}
