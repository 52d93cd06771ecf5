package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the DataParamType element.
 */
public class DataParamTypeImpl implements DataParamType {
  private String Name;
  private String Value;
  private String Type;

  public void setName(String Name) {
    this.Name = Name;
  }

  public String getName() {
    return Name;
  }

  public void setValue(String Value) {
    this.Value = Value;
  }

  public String getValue() {
    return Value;
  }

  public void setType(String Type) {
    this.Type = Type;
  }

  public String getType() {
    return Type;
  }
}
