/*
 * Runs one report on its own thread: run passes the report's name to a new ReportEngine and then
 * calls outEncodeData, logging any exception from that call with the report name. A null report
 * makes run return before anything is inserted.
 */
package com.calvitro.maxreport.servlet;

import com.calvitro.report.datasource.Report;
import com.calvitro.maxreport.log.Logger;

public class ReportAutorunThread extends Thread {
    private Report report = null;
    private String reportExtension = ".yhd";
    Object lock = new Object();    

    public ReportAutorunThread(Report report) {
        this.report = report;
    }


    public void run() {
        ReportEngine reportEngine = new ReportEngine(1);
        if (report == null) {
            return;
        }

            // This call sits outside the try, so its exceptions are not logged here.
            reportEngine.insertReport(report.getReportName());
        try {
            reportEngine.outEncodeData();
        }
        catch (Exception ex) {
            Logger.error("Autorun report " + report.getReportName() + " error:"+
                         ex);
        }
    }
}
