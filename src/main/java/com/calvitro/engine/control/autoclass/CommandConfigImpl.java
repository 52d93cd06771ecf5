package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the CommandConfig element.
 */
public class CommandConfigImpl implements CommandConfig {

  /**
   * Indicates whether runsatte is selected or not, whether the exporion is
   * executed.
   */
  private boolean RunSatte;
  /**
   * Indicates whether resultstate is selected or not, whether the configresult
   * is displayed or not.
   */
  private int ResultState;
  /**
   * Indicates whether syscommandresult is selected or not, the
   * configresult.
   */
  private java.lang.String SysCommandResult;
  /**
   * Number of pages.
   */
  private int PageCount;

  /**
   * Setter method for element {@link ResultState}.
   * 
   * @param ResultState
   *          {@link #setResultState)  parameter.
   */
  public void setResultState(int ResultState) {
    this.ResultState = ResultState;
  }

  /**
   * Getter method for element {@link ResultState}.
   * 
   * @return ResultState {@link #setResultState)returned to the user.
   */
  public int getResultState() {
    return ResultState;
  }

  /**
   * Setter method for element {@link SysCommandResult}.
   * 
   * @param SysCommandResult
   *          {@link #setsysCommandResult)  parameter.
   */
  public void setsysCommandResult(java.lang.String SysCommandResult) {
    this.SysCommandResult = SysCommandResult;
  }

  /**
   * Getter method for element {@link SysCommandResult}.
   * 
   * @return SysCommandResult {@link #setsysCommandResult)returned to the user.
   */
  public String getsysCommandResult() {
    return SysCommandResult;
  }

  /**
   * Setter method for element {@link RunSatte}.
   * 
   * @param RunSatte
   *          {@link #setRunSatte)  parameter.
   */
  public void setRunSatte(boolean RunSatte) {
    this.RunSatte = RunSatte;
  }

  /**
   * Getter method for element {@link RunSatte}.
   * 
   * @return RunSatte {@link #setRunSatte)returned to the user.
   */
  public boolean getRunSatte() {
    return RunSatte;
  }

  public void setPageCount(int PageCount) {
    this.PageCount = PageCount;
  }

  /**
   * Getter method for element {@link PageCount}.
   * 
   * @return PageCount {@link #setPageCount)returned to the user.
   */
  public int getPageCount() {
    return PageCount;
  }

}
