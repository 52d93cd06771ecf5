/*
 * Runs one report export on its own thread. It builds a ReportExporter with argument 1, registers
 * the report's name with it, then has it write the encoded output, logging any exception instead
 * of letting it end the thread.
 */
package com.calvitro.maxreport.config;

import com.calvitro.maxreport.logging.Logger;
import com.calvitro.maxreport.projects.Report;

public class AutorunReportThread extends Thread{
	private Report report = null;
	private String extension = ".yhd";
    Object lock=new Object(); 
	public AutorunReportThread(Report report){
		this.report = report;
	}
	public void run(){
		ReportExporter exportOutput = new ReportExporter(1);
		// A null report ends the thread after the exporter is built but before any name is
		// registered.
		if(report == null) return;
		//初始化report信息
		  exportOutput.insertReport(report.getReportName());
		try {
			exportOutput.outEncodeData();
		} catch (Exception e) {
			Logger.error("Autorun report "+report.getReportName()+" error:"+e);
		}
	}
}
