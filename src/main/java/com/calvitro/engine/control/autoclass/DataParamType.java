package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the DataParamType class.
 */
public interface DataParamType {

  /**
   * This property Get or set  param name
   */
  public void setName(String name);

  /**
   * This property Get or set  param name.
   */
  public String getName();
  /**
   * This property Get or set  param value
   */
  public void setValue(String value);

  /**
   * This property Get or set  param value.
   */
  public String  getValue();

  /**
   * This property Get or set  Object InstanseType
   */
  public void setType(String type);

  /**
   * This property Get or set  Object InstanseType.
   */
  public String getType();

}
