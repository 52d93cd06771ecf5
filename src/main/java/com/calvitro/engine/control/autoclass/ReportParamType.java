/*
 * Contract for one report parameter as a name and string value pair.
 */
package com.calvitro.engine.control.autoclass;

public interface ReportParamType {
   public void setValue(String Value);
   public String getValue();
   public void setName(String Name);
   public String getName();

}
