package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the CommandParamType element.
 */
public class CommandParamTypeImpl implements CommandParamType { 
 
 
  private java.lang.String ParamName; 
  /**
   *0:输入，1：输出
   */
  private int ParamType;   
  private java.lang.String _CommandParamText;
  
  /**
   * Setter method for element {@link ParamName}.
   * 
   * @param ParamName
   *          {@link #setParamName)  parameter.
   */
  public void setParamName(java.lang.String ParamName) {
    this.ParamName = ParamName;
  }

  /**
   * Getter method for element {@link ParamName}.
   * 
   * @return ParamName {@link #setParamName)returned to the user.
   */
  public String getParamName() {
    return ParamName;
  }
  /**
   * Setter method for element {@link ParamType}.
   * 
   * @param ParamType
   *          {@link #setParamType)  parameter.
   */
  public void setParamType(int ParamType) {
    this.ParamType = ParamType;
  }

  /**
   * Getter method for element {@link ParamType}.
   * 
   * @return ParamType {@link #setParamType)returned to the user.
   */
  public int getParamType() {
    return ParamType;
  }
  public void set_CommandParamText(java.lang.String _CommandParamText) {
    this._CommandParamText = _CommandParamText;
  }
  public String get_CommandParamText() {
    return _CommandParamText;
  }

}
