package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the CommandConfig class.
 */
public interface CommandConfig {

  /**
   * This property defines the exec command result visable .
   */
  void setResultState(int resultState);

  /**
   * This property defines the exec command result visable .
   */
  public int getResultState();

  /**
   * This property defines the exec command call back result mess .
   * 
   * if ResultState is not visable,the value of sysCommandResult is sys result.
   * if ResultState is visable ,the value of sysCommandResult is configresutl.
   */
  void setsysCommandResult(java.lang.String sysCommandResult);

  /**
   * This property defines the exec command call back result mess .
   */
  public String getsysCommandResult();

  /**
   * This property defines the exec command test .
   */
  void setRunSatte(boolean runSatte);

  /**
   * This property defines the exec command test .
   */
  public boolean getRunSatte();
  void setPageCount(int pageCount);

  /**
   * This property defines the page count .
   */
  public int getPageCount();

}
