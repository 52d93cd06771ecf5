/*
 * Runs one report on its own thread: a ReportEngine built with 1 registers the report by name and
 * then produces its encoded output. A null report ends the thread at once, and an exception from
 * the output step is logged rather than rethrown.
 */
package com.calvitro.autorun.service;

import com.calvitro.autorun.config.Report;
import com.calvitro.autorun.log.ReportLogger;

	public class AutorunReportThread extends Thread{
		
		private Report  report = null;
		
		private String extension = ".yhd";
		
		Object lock = new Object();
		
		public AutorunReportThread(Report report){
			this.report = report;
		}
		
		public void run(){
			
			ReportEngine e = new ReportEngine(1);
			
			if(this.report==null){
				return;
			}
			
			e.insertReport(this.report.getReportName());
			
			try{
				
				e.outEncodeData();
			}
			catch(Exception e2){
				
				ReportLogger.log("Autorun report "+this.report.getReportName()+" error:"+e2);
			}
		}
	}
