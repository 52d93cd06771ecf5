package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the MaxReportInfoType class.
 */
public interface MaxReportInfoType {

  /**
   * This property defines the ReportName.
   */
  void setReportName(java.lang.String reportName);

  /**
   * This property defines the ReportName.
   */
  public String getReportName();
  /**
   * This property defines the ReturnSucess.
   */
  void setReturnSucess(int returnSucess);

  /**
   * This property defines the ReturnSucess.
   */
  public int getReturnSucess();
  /**
   * This property defines the returnDesc.
   */
  void setreturnDesc(java.lang.String returnDesc);

  /**
   * This property defines the returnDesc.
   */
  public String getreturnDesc();

  /**
   * This property defines the RunTime.
   */
  void setRunTime(java.lang.String runTime);

  /**
   * This property defines the RunTime.
   */
  public String getRunTime();
  /**
   * This property defines the DisplayName.
   */
  void setDisplayName(java.lang.String displayName);

  /**
   * This property defines the DisplayName.
   */
  public String getDisplayName();
}
