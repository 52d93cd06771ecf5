/*
 * Contract for a display-named, 1-based list of ParamType entries with append, fetch, shifting
 * removal, count and raw map access.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public interface ParamsType {
   public void setDisplayName(String DisplayName);
   public String getDisplayName();
  public void setParam(ParamType Param);


  public ParamType getParam(int Index);


  public boolean removeParam(int iIndex);


  public int get_$ParamCount();

  public HashMap get_$AllParam();

}
