/*
 * Holds one parameter's name, display name, type code, value and an extra text string in plain
 * fields, with no validation or cross-field checks. getValue and get_ParamText read separate
 * fields, so setting one leaves the other unchanged.
 */
package com.calvitro.engine.control.autoclass;

public class ParamTypeImpl implements ParamType {
   private String Name;
   private String DisplayName;
   private int Type;
   private String Value;
   private String _ParamText;
   
   public ParamTypeImpl(){

   }
   
   public void setType(int Type) {
      this.Type = Type;      
   }

   public int getType(){
      return Type;
   }

   public void setDisplayName(String DisplayName) {
      this.DisplayName = DisplayName;      
   }

   public String getDisplayName(){
      return DisplayName;
   }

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

   public String get_ParamText() {
      return _ParamText;
   }

   public void set_ParamText(String ParamText) {
      _ParamText = ParamText;
   }

}
