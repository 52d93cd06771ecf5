package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the DataSourceSetsType class.
 */
public interface DataSourceSetsType { 
 
  /**
   * This property defines the multiple DataSource.<br>
   * 
   * This is the collection of: <br>
   * DataSourceType
   */
  void setDataSource(DataSourceType dataSource);

  /**
   * This property defines the multiple DataSource.<br>
   * Get DataSource by index
   * 
   * @param index
   *          index of {@link #setDataSource).
   * @return DataSource finded by given key returned to the user.
   */
  public DataSourceType getDataSource(
      int index);

  /**
   * This property defines the multiple DataSource.<br>
   * Delete DataSource by index
   * 
   * @param index
   *          name of {@link #setDataSource).
   * @return boolean  true|false,delete .
   */
  public boolean removeDataSource(int index);

 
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
   * This property defines the multiple DataSource.<br>
   * Get the number of DataSource Elements.
   * 
   * @return int {@value}, the number of DataSource Elements.
   */
  public int get_$DataSourceCount();

  /**
   * This property defines the multiple DataSource.<br>
   * Get all the DataSource Elements.
   * 
   * @return HashMap all the DataSource Elements.
   */
  public java.util.HashMap get_$AllDataSource();

}
