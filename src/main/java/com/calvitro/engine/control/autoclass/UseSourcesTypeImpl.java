package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the UseSourcesType element.
 */
public class UseSourcesTypeImpl implements UseSourcesType {
  private String SourceName;

  public void setSourceName(String SourceName) {
    this.SourceName = SourceName;
  }

  public String getSourceName() {
    return SourceName;
  }
}
