package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the FunctionType element.
 */
public class FunctionTypeImpl implements FunctionType {

  /**
   * 指定特定的 class 类的名称.
   */
  private java.lang.String Name;
  /**
   * 显示的名称.
   */
  private java.lang.String DisplayName;
  /**
   * 返回值 0: Success 1: 异常.
   */
  private int ResultType;  
  /**
   * 结果调用的回调的函数
   */
  private java.lang.String FunMessage;
  /**
   * Function description info.
   */
  private java.lang.String FunDescInfo;

  /**
   * Setter method for element {@link DisplayName}.
   * 
   * @param DisplayName
   *          {@link #setDisplayName)  parameter.
   */
  public void setDisplayName(java.lang.String DisplayName) {
    this.DisplayName = DisplayName;
  }

  /**
   * Getter method for element {@link DisplayName}.
   * 
   * @return DisplayName {@link #setDisplayName)returned to the user.
   */
  public String getDisplayName() {
    return DisplayName;
  }

  /**
   * Setter method for element {@link ResultType}.
   * 
   * @param ResultType
   *          {@link #setResultType)  parameter.
   */
  public void setResultType(int ResultType) {
    this.ResultType = ResultType;
  }

  /**
   * Getter method for element {@link ResultType}.
   * 
   * @return ResultType {@link #setResultType)returned to the user.
   */
  public int getResultType() {
    return ResultType;
  }

  /**
   * Setter method for element {@link FunDescInfo}.
   * 
   * @param FunDescInfo
   *          {@link #setfunDescInfo)  parameter.
   */
  public void setfunDescInfo(java.lang.String FunDescInfo) {
    this.FunDescInfo = FunDescInfo;
  }

  /**
   * Getter method for element {@link FunDescInfo}.
   * 
   * @return FunDescInfo {@link #setfunDescInfo)returned to the user.
   */
  public String getfunDescInfo() {
    return FunDescInfo;
  }

  /**
   * Setter method for element {@link Name}.
   * 
   * @param Name
   *          {@link #setName)  parameter.
   */
  public void setName(java.lang.String Name) {
    this.Name = Name;
  }

  /**
   * Getter method for element {@link Name}.
   * 
   * @return Name {@link #setName)returned to the user.
   */
  public String getName() {
    return Name;
  }

  /**
   * Setter method for element {@link FunMessage}.
   * 
   * @param FunMessage
   *          {@link #setfunMessage)  parameter.
   */
  public void setfunMessage(java.lang.String FunMessage) {
    this.FunMessage = FunMessage;
  }

  /**
   * Getter method for element {@link FunMessage}.
   * 
   * @return FunMessage {@link #setfunMessage)returned to the user.
   */
  public String getfunMessage() {
    return FunMessage; 
  }

}
