package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the Configuration class.
 */ 
public class ConfigurationImpl implements  Configuration{
 
	/**
	 * DisplayName property determines project displayname.
	 */
	private java.lang.String DisplayName;
	/**
	 * ProjectDesc property determines project description.
	 */
	private java.lang.String ProjectDesc;
	/**
	 * Sysversion property determines project localversion.
	 */
	private java.lang.String Sysversion;
    /**
     * ProductType property determines project producttype.
     */
	private java.lang.String ProductType;
    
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
   * Setter method for element {@link ProjectDesc}.
   * 
   * @param ProjectDesc
   *          {@link #setProjectDesc)  parameter.
   */
  public void setProjectDesc(java.lang.String ProjectDesc) {
    this.ProjectDesc = ProjectDesc;
  }


  /**
   * Getter method for element {@link ProjectDesc}.
   * 
   * @return ProjectDesc {@link #setProjectDesc)returned to the user.
   */
  public java.lang.String getProjectDesc() {
    return ProjectDesc;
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
   * @return sysversion {@link #setSysversion)returned to the user.
   */
  public java.lang.String getSysversion() {
    return Sysversion;
  }

  public java.lang.String getProductType() {
    return ProductType;
  }

  public void setProductType(java.lang.String ProductType) {
    this.ProductType = ProductType;
  }

}
