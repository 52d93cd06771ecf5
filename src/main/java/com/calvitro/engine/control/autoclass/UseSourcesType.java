package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the UseSourcesType class:
 * one data source (by name) that a report uses.
 */
public interface UseSourcesType {
  public void setSourceName(String SourceName);
  public String getSourceName();

}
