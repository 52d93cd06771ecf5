package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the MaxProjectsConfig class.
 */
public interface MaxProjectsConfig {

  /**
   * This property defines the DisplayerName of the node
   *
   */
  void setDisplayName(java.lang.String displayName);

  /**
   * Getter method for element {@link #setDisplayName(String)).
   * 
   * return DisplayerName {@link String)returned to the user.
   */
  public java.lang.String getDisplayName();

  /**
   * This property defines the SysVersion.
   */
  void setSysversion(java.lang.String sysversion);

  /**
   * Getter method for element {@link #setSysversion(String)).
   * 
   * return SysVersion {@link String)returned to the user.
   */
  public String getSysversion();
}
