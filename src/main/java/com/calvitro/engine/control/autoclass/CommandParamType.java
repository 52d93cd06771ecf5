package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the CommandParamType class.
 */
public interface CommandParamType {

  /**
   * This property defines the Command Param Name.
   */
  void setParamName(java.lang.String paramName);

  /**
   * This property defines the Command Param  .
   */
  public String getParamName();

  /**
   * This property defines the Command Param type .
   */
  void setParamType(int paramType);

  /**
   * This property defines the Command Param type .
   */
  public int getParamType();

  void set_CommandParamText(java.lang.String commandParamText);

  /**
   * This property defines the Command Param text .
   */
  public String get_CommandParamText();

}
