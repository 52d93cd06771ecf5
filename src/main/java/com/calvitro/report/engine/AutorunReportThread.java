/*
 * Runs one report on its own thread: run() builds a ReportEngine, registers the report by name,
 * then calls outEncodeData, logging exceptions from that output step through AutorunLog.
 */
package com.calvitro.report.engine;

import com.calvitro.report.log.AutorunLog;
import com.calvitro.report.adapter.Report;

public class AutorunReportThread extends Thread{
    private Report report=null;
    private String fileSuffix=".yhd";
    Object lock = new Object();
    public AutorunReportThread(Report report) {
        this.report=report;        
    }  
    public void run(){
        ReportEngine engine=new ReportEngine(1);
        if(report==null)
            return;
        // insertReport sits outside the try, so its exceptions escape run without being logged.
        engine.insertReport(report.getReportName());        
        try{                                       
            engine.outEncodeData();         
        }catch(Exception ex) {
            AutorunLog.writeLog("Autorun report "+report.getReportName()+" error:"+ex);
        }        
    }
}
