/*
 * Contract for a report function identified only by its name.
 */
package com.calvitro.engine.control.autoclass;

public interface ReportFunctionType {
   public void setName(String Name);
   public String getName();

}
