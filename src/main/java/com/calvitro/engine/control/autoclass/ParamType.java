/*
 * Contract for one parameter: name, display name, integer type, string value and a separate text
 * field.
 */
package com.calvitro.engine.control.autoclass;

public interface ParamType {
   public void setType(int Type);
   public int getType();
   public void setDisplayName(String DisplayName);
   public String getDisplayName();
   public void setValue(String Value);
   public String getValue();
   public void setName(String Name);
   public String getName();
   public String get_ParamText();
   public void set_ParamText(String ParamText);

}
