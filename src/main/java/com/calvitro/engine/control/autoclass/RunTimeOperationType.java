/*
 * Declares a run-time operation as five int settings, a time type and week, day, hour and minute
 * numbers, each with a setter and getter.
 */
package com.calvitro.engine.control.autoclass;

public interface RunTimeOperationType{
	
	public void setHourNum(int hourNum);
	public int getHourNum();
	public void setMinuteNum(int minuteNum);
	public int getMinuteNum();
	public void setWeekNum(int weekNum);
	public int getWeekNum();
	public void setTimeType(int timeType);
	public int getTimeType();
	public void setDayNum(int dayNum);
	public int getDayNum();

}
