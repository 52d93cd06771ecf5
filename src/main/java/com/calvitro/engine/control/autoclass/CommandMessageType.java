package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the CommandMessageType class.
 */
public interface CommandMessageType {

  /**
   * This property defines the exec command result visable .
   */
  void setNeedShow(boolean needShow);

  /**
   * This property defines the exec command result visable .
   */
  public boolean getNeedShow();

  /**
   * This property defines the exec command call back result mess .
   * 
   * if ResultState is not visable,the value of
   * _CommandMessageText is sys result.
   * if ResultState is visable ,the value of _CommandMessageText is
   * configresutl.
   */
  void set_CommandMessageText(java.lang.String commandMessageText);

  /**
   * This property defines the exec command call back result mess .
   */
  public String get_CommandMessageText();

}
