/*
 * Holds a report submission's settings as three strings and an int command type, each stored and
 * returned unchanged by its setter and getter; nothing is validated.
 */
package com.calvitro.engine.control.autoclass;

public class ReportSubmitConfImpl implements ReportSubmitConf{
	private String ReportName;
	private String Sysversion;
	private String ProductType;

	private int CommandType;
	
	/**
	 * Leaves the strings null and the command type 0 until their setters are called.
	 */
	public ReportSubmitConfImpl(){
	}
	
	public void setReportName(String ReportName){
		this.ReportName=ReportName;
	}

	public String getReportName(){
		return this.ReportName;
	}
	public void setSysversion(String Sysversion){
		this.Sysversion=Sysversion;
	}

	public String getSysversion(){
		return this.Sysversion;
	}
	public void setProductType(String ProductType){
		this.ProductType=ProductType;
	}

	public String getProductType(){
		return this.ProductType;
	}
	public void setCommandType(int CommandType){
		this.CommandType=CommandType;
	}

	public int getCommandType(){
		return this.CommandType;
	}

}
