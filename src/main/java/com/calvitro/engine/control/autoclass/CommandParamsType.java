package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the CommandParamsType class.
 */
public interface CommandParamsType {

  /**
   * This property defines the multiple Command Param.<br>
   * 
   * This is the collection of: <br>
   * CommandParamType
   */
  void setCommandParam(CommandParamType commandParam);

  /**
   * This property defines the multiple Command Param.<br>
   * Get CommandParam by index
   * 
   * @param index
   *          index of {@link #setCommandParam).
   * @return CommandParam finded by given key returned to the user.
   */
  public CommandParamType getCommandParam(
      int index);

  /**
   * This property defines the multiple Command Param.<br>
   * Delete CommandParam by index
   * 
   * @param index
   *          name of {@link #setCommandParam).
   * @return boolean  true|false,delete .
   */
  public boolean removeCommandParam(int index);

  /**
   * This property defines the multiple Command Param.<br>
   * Get the number of CommandParam Elements.
   * 
   * @return int {@value}, the number of CommandParam Elements.
   */
  public int get_$CommandParamCount();

  /**
   * This property defines the multiple Command Param.<br>
   * Get all the CommandParam Elements.
   * 
   * @return HashMap all the CommandParam Elements.
   */
  public java.util.HashMap get_$AllCommandParam();

}
