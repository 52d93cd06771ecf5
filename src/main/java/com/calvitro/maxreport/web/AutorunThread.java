/*
 * Runs one report on its own thread: it builds a SysReportEngine with argument 1, inserts the
 * report's name, then calls outEncodeData.
 */
package com.calvitro.maxreport.web;

import com.calvitro.maxreport.model2.Report;
import com.calvitro.maxreport.util.Log;

public class AutorunThread extends Thread {
    private Report report = null;
    private String fileExtension = ".yhd";
    Object lock = new Object();

    public AutorunThread(Report r) {
        report = r;
    }

    public void run() {
        SysReportEngine engine = new SysReportEngine(1);
        // A null report ends the thread with no work done.
        if (report == null) {
            return;
        }
        engine.insertReport(report.getReportName());
        try {
            engine.outEncodeData();
        } catch (Exception ex) {
            // Failures are only logged, so the thread still ends normally.
            Log.logMessage("Autorun report " + report.getReportName() +
                           " error:" + ex);
        }
    }

}
