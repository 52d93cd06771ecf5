/*
 * Finds every report marked as autorun across all report groups held by the ParamManager
 * singleton, and starts each one on its own AutorunReportThread. As a Listener, it is meant to be
 * called by an AutorunService, but the service argument is not read.
 */
package com.calvitro.report.engine;

import com.calvitro.core.log.AutorunLog;
import com.calvitro.report.adapter.ReportGroup;
import com.calvitro.report.adapter.Report;
import com.calvitro.report.adapter.ParamManager;
import com.calvitro.report.codec.Listener;
import com.calvitro.report.codec.AutorunService;

public class AutorunReportScheduler implements Listener
{
	Object lock = new Object();

	public AutorunReportScheduler()
	{

	}

	public void runAutorunReports(AutorunService time)
	{
		ParamManager manager = ParamManager.getInstance();
		ReportGroup group = null;
		Report report = null;
		// The bound count minus one is inclusive, so a group count of 0 runs no iterations.
		for (int i = 0; i <= manager.getGroupCount() - 1; i++)
		{
			group = manager.getGroup(i);
			for (int k = 0; k <= group.getReportCount() - 1; k++)
			{
				// The try sits inside the inner loop, so an exception from one report is logged
				// and the scan moves on to the next index.
				try
				{
					report = group.getReport(k);
					if (report != null && report.isAutorun())
					{
						if (AutorunLog.enabled)
						{
							AutorunLog.log("Starting autorun report:" + report.getReportName());
						}
						AutorunReportThread thread = new AutorunReportThread(report);
						// Threads are started and not joined, so this method returns while the
						// reports are still running.
						thread.start();
					}
				}
				catch (Exception ex)
				{
					AutorunLog.log("Report autorun error:" + ex);
				}
			}
		}
	}
}
