package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the ReportFunctionType element.
 */
public class ReportFunctionTypeImpl implements ReportFunctionType {
   private String Name;

   public void setName(String Name) {
      this.Name = Name;
   }

   public String getName(){
      return Name;
   }
}
