package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the MaxProjectsConfig class.
 */
public class MaxProjectsConfigImpl implements MaxProjectsConfig {
 
	/**
	 * DisplayName property determines project displayname.
	 */
	private java.lang.String DisplayName;
	/**
	 * Sysversion property determines project sysversion.
	 */
	private java.lang.String Sysversion;
    
  /**
   * Setter method for element {@link DisplayName}.
   * 
   * @param DisplayName
   * {@link #setDisplayName(String)} parameter.
   */
  public void setDisplayName(java.lang.String DisplayName) {
    this.DisplayName = DisplayName;
  }

  /**
   * Getter method for element {@link DisplayName}.
   * 
   * @return DisplayName {@link #setDisplayName)returned to the user.
   */
  public java.lang.String getDisplayName() {
    return DisplayName;
  }

  /**
   * Setter method for element {@link Sysversion}.
   * 
   * @param Sysversion
   * {@link #setSysversion(String)} parameter.
   */
  public void setSysversion(java.lang.String Sysversion) {
    this.Sysversion = Sysversion;
  }

  /**
   * Getter method for element {@link Sysversion}.
   * 
   * @return Sysversion {@link #setSysversion)returned to the user.
   */
  public String getSysversion() {
    return Sysversion;
  }

}
