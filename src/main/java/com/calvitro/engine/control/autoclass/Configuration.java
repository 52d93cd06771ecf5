package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the Configuration class.
 */
public interface Configuration { 
 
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
   * This property defines the sysversion  of the node 
   *
   * sysversion verify
   */
  void setSysversion(java.lang.String sysversion);

  /**
   * This property defines the sysversion  of the node 
   *
   * sysversion verify
   */
  public String getSysversion();
  /**
   * This property defines the ProductType  of the node 
   */
  public String getProductType();
  /**
   * This property defines the ProductType  of the node 
   */
  void setProductType(java.lang.String productType);
}
