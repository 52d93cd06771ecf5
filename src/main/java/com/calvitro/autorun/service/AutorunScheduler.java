/*
 * Scans every report in every collection of the shared AutorunConfig instance and launches an
 * AutorunReportThread for each report whose shouldAutorun check returns true. The scheduler is
 * driven through the AutorunTaskHandler execute callback and does not wait for the threads it
 * starts.
 */
package com.calvitro.autorun.service;

import com.calvitro.autorun.config.ReportCollection;
import com.calvitro.autorun.config.AutorunConfig;
import com.calvitro.autorun.config.Report;
import com.calvitro.autorun.model.AutorunTaskHandler;
import com.calvitro.autorun.model.TaskThread;
import com.calvitro.autorun.log.ReportLogger;

	public class AutorunScheduler implements AutorunTaskHandler{
		
		Object lock = new Object();
		
		public AutorunScheduler(){}
		
		// Starts a separate thread for every configured report that is due to run.
		public void execute(TaskThread thread){
			
			AutorunConfig ac = AutorunConfig.getInstance();
			
			ReportCollection rc = null;
			Report r = null;
			
			for(int i=0;i<=ac.getCollectionCount()-1;i++){
				rc = ac.getCollection(i);
				for(int j=0;j<=rc.getReportCount()-1;j++){
					// The try sits inside the inner loop, so an exception from one report is
					// logged and scanning continues with the next report and collection.
					try{
						r = rc.getReport(j);
						if(r!=null){
							boolean tt = r.shouldAutorun();
							if(tt){
								if(ReportLogger.debugEnabled){
									ReportLogger.log("Starting autorun report:"+r.getReportName());
								}
								
								AutorunReportThread art = new AutorunReportThread(r);
								// start returns at once, so due reports run concurrently with each
								// other and with later scheduler calls.
								art.start();
							}
						}
					}
					catch(Exception e){
						ReportLogger.log("Report autorun error:"+e);
					}
				}
			}
		}
	}
