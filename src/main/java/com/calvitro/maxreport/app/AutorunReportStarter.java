/*
 * Walks every report of every project held by the ProjectManager singleton and starts a
 * ReportRunner for each report flagged as autorun, logging each start when standard logging is
 * enabled.
 */
package com.calvitro.maxreport.app;

import com.calvitro.maxreport.core.AutorunService;
import com.calvitro.maxreport.core.AutorunTask;
import com.calvitro.maxreport.log.ReportLogger;
import com.calvitro.maxreport.project.ProjectManager;
import com.calvitro.maxreport.project.Report;
import com.calvitro.maxreport.project.ReportProject;

public class AutorunReportStarter implements AutorunTask{

	Object lock = new Object();

	
	/**
	 * 启动自动运行的报表运行线程。
	 *
	 */
	public void startAutorunReports(AutorunService watchTimer) {
			ProjectManager pmanager = ProjectManager.getInstance();

			ReportProject tempproject = null;
			Report tempreport = null;

			// The bound m <= count-1 is the same as m < count, so with zero projects or zero
			// reports the loops simply do nothing.
			for(int m=0;m <= pmanager.getProjectCount()-1;m++){
				tempproject = pmanager.getReportProject(m);
				for(int n=0;n <=tempproject.getReportCount()-1;n++){
					// The try sits inside the report loop so one failing report is logged and the
					// remaining reports still start.
					try{
						tempreport = tempproject.getReport(n);
						if(tempreport!=null&&tempreport.isAutorun()){
							if (ReportLogger.levelStandardEnabled) {
								ReportLogger.logMessage("Starting autorun report:"+tempreport.getReportName());
							}
							// Each matching report gets its own new ReportRunner, created and
							// started here.
							ReportRunner reportRunner = new ReportRunner(tempreport);
							reportRunner.start();
						}
					}catch(Exception e){
						ReportLogger.logMessage("Report autorun error:"+e);
					}

				}
			}

	}

}
