/*
 * Stores the five run-time operation values exactly as given, with no range checks on any of them.
 */
package com.calvitro.engine.control.autoclass;

public class RunTimeOperationTypeImpl implements RunTimeOperationType{
	private int TimeType;
	private int weekNum;
	private int dayNum;
	private int hourNum;
	private int minuteNum;
	
	/**
	 * All five fields are primitives, so each reads 0 until set, and an unset value looks the same
	 * as an explicit 0.
	 */
	public RunTimeOperationTypeImpl(){
	}
	
	public void setHourNum(int hourNum){
		this.hourNum=hourNum;
	}

	public int getHourNum(){
		return this.hourNum;
	}
	public void setMinuteNum(int minuteNum){
		this.minuteNum=minuteNum;
	}

	public int getMinuteNum(){
		return this.minuteNum;
	}
	public void setWeekNum(int weekNum){
		this.weekNum=weekNum;
	}

	public int getWeekNum(){
		return this.weekNum;
	}
	public void setTimeType(int TimeType){
		this.TimeType=TimeType;
	}

	public int getTimeType(){
		return this.TimeType;
	}
	public void setDayNum(int dayNum){
		this.dayNum=dayNum;
	}

	public int getDayNum(){
		return this.dayNum;
	}

}
