package com.calvitro.report.project;

import com.calvitro.report.util.DebugLog;
import com.calvitro.core.common.AppConfig;
import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.engine.control.autoclass.ReportTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;

import java.io.File;

/**
 * <p>管理当前报表的工程及获取相应的报表信息
 *列如：增加报表 删除报表 等等
 */
public class ReportManager {
	/**
	 *内部的构造数
	 */
	private SysReportsImpl sysReports = null;
	/**
	 * 当前报表工程的名字
	 */
	private String sysName = null;

	/**
	 *构造数
	 * @param _sysName 工程的名字
	 * @param sysreports 包含当前所有报表的构造数
	 */
	public ReportManager(String _sysName, Object sysreports) {
		sysName = _sysName;
		sysReports = (SysReportsImpl) sysreports;
	}

	/**
	 * 根据报表的名字在当前的工程中获取报表信息
	 * @param pName 报表的名字
	 * @return 返回报表相关信息 <code> ReportDefinition </code> Object类型
	 */
	public ReportDefinition getReport(String pName) {
		if (sysReports == null)
			return null;
		for (int i = 1; i <= sysReports.getReports(1).get_$ReportCount(); i++) {
			if (sysReports.getReports(1).getReport(i).getName()
					.equalsIgnoreCase(pName))
				return new ReportDefinition(sysName, sysReports,
						(ReportTypeImpl) sysReports.getReports(1).getReport(i));
		}
		return null;
	}

	/**
	 * 删除报表
	 * @param pName 要删除报表的名字
	 * @return 删除情况 boolean 类型
	 */
	public boolean removeReport(String pName) {
		ReportDefinition report;
		boolean out;
		report = getReport(pName);
		if (report == null)
			return false;

		for (int i = 1; i <= sysReports.getReports(1).get_$ReportCount(); i++) {
			if (sysReports.getReports(1).getReport(i).getName()
					.equalsIgnoreCase(pName)) {
				sysReports.getReports(1).removeReport(i);
				break;
			}
		}

		String id = report.getReportFileName();
		out = false;
		try {
			File f = new File(id);
			out = f.delete();

		} catch (Exception e) {
			DebugLog.log("delete report error:" + e);
			out = false;
		}
		return out;
	}

	/**
	 * 根据报表的索引在当前的工程中获取报表信息
	 * @param index 报表的索引
	 * @return 返回报表相关信息 <code> ReportDefinition </code> Object类型
	 */
	public ReportDefinition getReport(int index) {
		if (sysReports == null)
			return null;
		index = index + 1;
		if (index >= 1 && index <= sysReports.getReports(1).get_$ReportCount())
			return new ReportDefinition(sysName, sysReports,
					(ReportTypeImpl) sysReports.getReports(1).getReport(index));
		return null;
	}

	/**
	 * 获取当前工程中报表的总数量
	 * @return 当前工程中报表的总数量,int 类型
	 */
	public int getReportCount() {
		if (sysReports == null)
			return 0;
		return sysReports.getReports(1).get_$ReportCount();
	}

	/**
	 * 获取当前工程中指定参数的信息
	 * @param pName 参数的名字
	 * @return 参数的信息, 找不到时返回 null
	 */
	public ParamConverter getParam2(String pName) {
		if (sysReports == null)
			return null;
		for (int i = 1; i <= sysReports.getParams(1).get_$ParamCount(); i++) {
			if (sysReports.getParams(1).getParam(i).getName()
					.equalsIgnoreCase(pName))
				return new ParamConverter(
						(ParamTypeImpl) sysReports.getParams(1).getParam(i));
		}
		return null;
	}

	/**
	 *获取当前工程的版本号
	 * @return 返回工程的版本号 ,String 类型
	 */
	public String getSysVersion() {
		if (sysReports == null)
			return "10";
		return sysReports.getSysversion();
	}

	/**
	 *获取当前工程的产品类型
	 * @return 返回工程的产品类型 ,String 类型
	 */
	public String getProductType() {
		if (sysReports == null)
			return "probational";
		if (AppConfig.hasIpCheckToken())
			return "probational";
		else
			return sysReports.getProductType();
	}

}
