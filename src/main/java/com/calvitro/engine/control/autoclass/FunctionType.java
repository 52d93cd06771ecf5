package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the FunctionType class.
 */
public interface FunctionType { 


  /**
   * This property defines the DisplayName.
   */
  void setDisplayName(java.lang.String displayName);

  /**
   * This property defines the DisplayName.
   */
  public String getDisplayName();

  /**
   * This property defines the Resultstate.
   */
  void setResultType(int resultType);

  /**
   * This property defines the Resultstate.
   */
  public int getResultType();

  /**
   * This property defines the function description info.
   */
  void setfunDescInfo(java.lang.String funDescInfo);

  /**
   * This property defines the function description info.
   */
  public String getfunDescInfo();
  /**
   * This property defines the Class full Name.
   */
  void setName(java.lang.String name);

  /**
   * This property defines the Class full Name.
   */
  public String getName();
  /**
   * This property defines the functionMsg .
   * 
   * 结果调用的回调的函数.
   */
  void setfunMessage(java.lang.String funMessage);

  /**
   * This property defines the functionMsg .
   * 
   * 结果调用的回调的函数
   */
  public String getfunMessage();
}
