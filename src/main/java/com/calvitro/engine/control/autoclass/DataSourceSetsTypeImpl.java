package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the DataSourceSetsType element.
 */
public  class DataSourceSetsTypeImpl implements DataSourceSetsType { 


  /**
   * DisplayName  
   */
  private java.lang.String DisplayName;

  private int _$DataSourceCount = 0;
  private java.util.HashMap DataSource = new  java.util.HashMap();

  /**
   * Setter method for element {@link DataSource}.
   * 
   * @param DataSource
   *          {@link #setDataSource)  parameter.
   */
  public void setDataSource(
      DataSourceType DataSource) {
    _$DataSourceCount++;
    this.DataSource.put(Integer.toString(_$DataSourceCount), DataSource);
  }

  /**
   * Getter method for element {@link DataSource}.
   * 
   * Get DataSource by index
   * 
   * @param Index
   *          index for {@link #setDataSource(DataSourceType) }.
   * @return DataSource finded by given Index | null.
   */
  public DataSourceType getDataSource(int Index) {
    if (Index > _$DataSourceCount || Index < 1) {
      return null;
    } else {
      return (DataSourceType) DataSource.get(Integer.toString(Index));
    }
  }

  /**
   * Deletes DataSource by given index.
   * 
   * @param Index
   *          index of {@link #getDataSource(int) }.
   * @return true | false.
   */
  public boolean removeDataSource(int Index) {
    if (Index > _$DataSourceCount || Index < 1) {
      return false;
    } else {
      DataSource.remove(Integer.toString(Index));
      DataSourceType DataSourceTypeClass = null;
      for (int nindex = Index + 1; nindex <= _$DataSourceCount; nindex++) {
        DataSourceTypeClass = (DataSourceType) DataSource.get(Integer
            .toString(nindex));
        DataSource.remove(Integer.toString(nindex));
        DataSource.put(Integer.toString(nindex - 1), DataSourceTypeClass);
      }
      _$DataSourceCount--;
      return true;
    }

  }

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
   * Getter method for element {@link DataSource }. <br>
   * Get the number of DataSource Elements.
   * 
   * @return int {@value}, the number of DataSource Elements.
   */
  public int get_$DataSourceCount() {
    return _$DataSourceCount;
  }

  /**
   * Getter method for element {@link DataSource }. <br>
   * Get all the DataSource Elements.
   * 
   * @return HashMap all the DataSource Elements.
   */
  public java.util.HashMap get_$AllDataSource() {
    return DataSource;
  }

}
