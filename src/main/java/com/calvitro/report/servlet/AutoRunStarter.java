/*
 * Walks every project manager held by the ProjectCacher singleton and starts a separate
 * AutoRunThread for each report flagged as auto-run, so the reports run concurrently with the
 * caller. The event argument is never read. A null report is skipped, and an exception on one
 * report is logged so the loop goes on to the next.
 */
package com.calvitro.report.servlet;

import com.calvitro.report.log.ReportLog;
import com.calvitro.report.core.ReportItem;
import com.calvitro.report.core.ProjectCacher;
import com.calvitro.report.core.ProjectManager;
import com.calvitro.report.common.EngineEvent;
import com.calvitro.report.common.EngineListener;

public class AutoRunStarter implements EngineListener {
	Object lock = new Object();
	
	public AutoRunStarter(){
		
	}
	
	public void startAutoRuns(EngineEvent req){
		ProjectCacher prjCacher = null;
		ProjectManager prjmanager = null;
		ReportItem rpt = null;
		
		prjCacher = ProjectCacher.getInstance();
		
		for(int i = 0;i<=prjCacher.getProjectCount()-1;i++){
			prjmanager = prjCacher.getManager(i);
			for(int j = 0;j<=prjmanager.getReportCount()-1;j++){
				// The try sits inside the inner loop, so one failing report only skips that report
				// and not the rest of its project.
				try{
					rpt = prjmanager.getReport(j);
					if(rpt==null)continue;
					if(!rpt.isAutoRun())continue;
					if(ReportLog.debugOn){
						ReportLog.log("Starting autorun report:"+rpt.getReportName());
					}
					AutoRunThread ar = new AutoRunThread(rpt);
					ar.start();
				}catch(Exception e){
					ReportLog.log("Report autorun error:"+e);					
				}
			}
		}
		
	}
	
	
}
