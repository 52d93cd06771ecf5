/*
 * Exports one report on its own thread: the report name is inserted into a new ReportEngine and
 * encoded data is written out, with any export exception logged, not thrown.
 */
package com.calvitro.app.autorun;

import com.calvitro.app.model.Report;
import com.calvitro.app.log.Logger;

/**
 * 报表导出线程
 */
public class ReportExportThread extends Thread{

	private Report report = null;
	private String fileSuffix = ".yhd";
    Object lock = new Object();

    public ReportExportThread(Report report){
        this.report = report;
    }

    public void run(){
        ReportEngine engine = new ReportEngine(1);
        if(this.report==null)return;
        engine.insertReport(this.report.getReportName());
        try {
            engine.outEncodeData();
        } catch (Exception ex) {
            Logger.error("Autorun report "+this.report.getReportName()+" error:"+ex);
        }
    }
}
