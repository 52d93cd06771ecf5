package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the MastSourceType element.
 */
public class MastSourceTypeImpl implements MastSourceType {

  /**
   * Indicates whether MastSourceName is selected or not, MastSourceName
   * Mast源名称.
   */
  private java.lang.String MastSourceName;
  /**
   * Indicates whether MastIndexName is selected or not, MastIndexName
   *  Mast索引名称.
   */
  private java.lang.String MastIndexName;
  /**
   * Indicates whether DetailIndexName is selected or not, DetailIndexName  Detail索引名称.
   */
  private java.lang.String DetailIndexName;

  /**
   * Setter method for element {@link DetailIndexName}.
   * 
   * @param DetailIndexName
   *          {@link #setDetailIndexName)  parameter.
   */
  public void setDetailIndexName(java.lang.String DetailIndexName) {
    this.DetailIndexName = DetailIndexName;
  }

  /**
   * Getter method for element {@link DetailIndexName}.
   * 
   * @return DetailIndexName {@link #setDetailIndexName)returned to the user.
   */
  public String getDetailIndexName() {
    return DetailIndexName;
  }

  /**
   * Setter method for element {@link MastSourceName}.
   * 
   * @param MastSourceName
   *          {@link #setMastSourceName)  parameter.
   */
  public void setMastSourceName(java.lang.String MastSourceName) {
    this.MastSourceName = MastSourceName;
  }

  /**
   * Getter method for element {@link MastSourceName}.
   * 
   * @return MastSourceName {@link #setMastSourceName)returned to the user.
   */
  public String getMastSourceName() {
    return MastSourceName;
  }

  /**
   * Setter method for element {@link MastIndexName}.
   * 
   * @param MastIndexName
   *          {@link #setMastIndexName)  parameter.
   */
  public void setMastIndexName(java.lang.String MastIndexName) {
    this.MastIndexName = MastIndexName;
  }

  /**
   * Getter method for element {@link MastIndexName}.
   * 
   * @return MastIndexName {@link #setMastIndexName)returned to the user.
   */
  public String getMastIndexName() {
    return MastIndexName;
  }
}
