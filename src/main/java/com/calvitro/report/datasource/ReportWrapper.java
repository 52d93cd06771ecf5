/*
 * Gives name-based and index-based access to the reports and parameters held in a SysReportsImpl,
 * tagging each returned Report with the project name passed in. Lookups read the collections at
 * position 1 of getReports and getParams, whose entries are numbered from 1, and compare names
 * without regard to case, taking the first match. Each query method returns null, 0, false or a
 * fixed string when no SysReportsImpl was given.
 */
package com.calvitro.report.datasource;

import com.calvitro.maxreport.log.Logger;
import com.calvitro.tokenizer.LicenseChecker;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

/**
 * 简单报表数据类
 */
public class ReportWrapper {
    private SysReportsImpl sysReports = null;

    private String projectName = null;

    public ReportWrapper(String projectName, Object sysReports) {
        this.projectName = projectName;

        // A non-null argument that is not a SysReportsImpl fails here with ClassCastException.
        this.sysReports = (SysReportsImpl) sysReports;
    }

    /**
     * 获取指定名称的报表
     * 
     * @param name
     *            名称(不区分大小写)
     * @return 报表
     */
    public Report getReport(String name) {
        if (sysReports == null) {
            return null;
        }
        int count = sysReports.getReports(1).get_$ReportCount();
        for (int i = 1; i <= count; i++) {
            if (sysReports.getReports(1).getReport(i).getName()
                    .equalsIgnoreCase(name)) {
                return new Report(projectName, sysReports,
                        (ReportTypeImpl) sysReports.getReports(1).getReport(i));
            }
        }
        return null;
    }
    /**
     * 删除指定名称的报表及其报表文件
     * 
     * @param name
     *            名称(不区分大小写)
     * @return 报表文件是否删除成功
     */
    public boolean removeReport(String name) {
    	// The report is looked up first so its file name is still available after the entry is
    	// removed from the collection.
    	Report rpt = getReport(name);
    	if(rpt == null) return false;
        int count = sysReports.getReports(1).get_$ReportCount();
        for (int i = 1; i <= count; i++) {
            if (sysReports.getReports(1).getReport(i).getName()
                    .equalsIgnoreCase(name)) {
            	sysReports.getReports(1).removeReport(i);
            	break;
            }
        }
        // The entry stays removed even if deleting the file fails or throws, in which case false
        // is returned.
        String fullfilename = rpt.getReportFileName();
        try 
        {
        	File file = new File(fullfilename);
            return file.delete();     
        } catch (Exception e) 
        {
       	 Logger.error("delete report error:"+e);
		}
		return false;
	}

    /**
     * 获取指定索引的报表
     * 
     * @param index
     *            索引
     * @return 报表
     */
    public Report getReport(int index) {
        if (sysReports == null) {
            return null;
        }
        // Callers pass a 0-based index, converted to the collection's 1-based numbering: index 0
        // gives report 1, and an index equal to getReportCount() gives null.
        index = index + 1;
        if ((index < 1) || (index > sysReports.getReports(1).get_$ReportCount())) {
            return null;
        }
        return new Report(projectName, sysReports,
                (ReportTypeImpl) sysReports.getReports(1).getReport(index));

    }

    /**
     * 获取报表数
     * 
     * @return 报表数
     */
    public int getReportCount() {
        if (sysReports == null) {
            return 0;
        }
        return sysReports.getReports(1).get_$ReportCount();
    }

    /**
     * 获取指定名称的参数
     * 
     * @param name
     *            参数名(不区分大小写)
     * @return 参数
     */
    public ParamWrapper getParam(String name) {
        if (sysReports == null) {
            return null;
        }
        int count = sysReports.getParams(1).get_$ParamCount();
        for (int i = 1; i <= count; i++) {
            if (sysReports.getParams(1).getParam(i).getName()
                    .equalsIgnoreCase(name)) {
                return new ParamWrapper((ParamTypeImpl) sysReports.getParams(1)
                        .getParam(i));
            }
        }
        return null;
    }

    public String getSysVersion() {
        if (sysReports == null) {
            return "10";
        }
        String version = sysReports.getSysversion();
        return version;
    }

    public String getProductType() {
        if (sysReports == null) {
            return "probational";
        }

        // When LicenseChecker reports a check token, "probational" is returned regardless of the
        // product type stored in the report definitions.
        boolean probational = LicenseChecker.hasCheckToken();
        if (probational == false) {
            String productType = sysReports.getProductType();
            return productType;
        }
        return "probational";
    }

}
