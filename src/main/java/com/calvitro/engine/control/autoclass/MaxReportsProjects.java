/*
 * Contract adding a 1-based list of MaxProjectType entries to MaxProjectsConfig, with append,
 * fetch, shifting removal, count and raw map access.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public interface MaxReportsProjects extends MaxProjectsConfig {
  public void setMaxProject(MaxProjectType MaxProject);


  public MaxProjectType getMaxProject(int Index);


  public boolean removeMaxProject(int iIndex);


  public int get_$MaxProjectCount();

  public HashMap get_$AllMaxProject();

}
