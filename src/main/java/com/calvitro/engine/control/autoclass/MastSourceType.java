package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the MastSourceType class.
 */
public interface MastSourceType {

  /**
   * This property defines the DetailIndexName Name.
   */
  void setDetailIndexName(java.lang.String detailIndexName);

  /**
   * This property defines the DetailIndexName.
   * 
   * DetailIndexName  Detail索引名称.
   */
  public String getDetailIndexName();

  /**
   * This property defines the MastSourceName Name.
   */
  void setMastSourceName(java.lang.String mastSourceName);

  /**
   * This property defines the MastSourceName.
   * 
   * MastSourceName  Mast源名称.
   */
  public String getMastSourceName();

  /**
   * This property defines the MastIndexName Name.
   */
  void setMastIndexName(java.lang.String mastIndexName);

  /**
   * This property defines the MastIndexName.
   * 
   * MastIndexName  Mast索引名称.
   */
  public String getMastIndexName();
  

}
