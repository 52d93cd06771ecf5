package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the ReportParamType element.
 */
public class ReportParamTypeImpl implements ReportParamType {
   private String Name;
   private String Value;

   public void setValue(String Value) {
      this.Value = Value;
   }

   public String getValue(){
      return Value;
   }

   public void setName(String Name) {
      this.Name = Name;
   }

   public String getName(){
      return Name;
   }
}
