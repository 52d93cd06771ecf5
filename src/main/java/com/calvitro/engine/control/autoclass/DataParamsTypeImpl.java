package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the DataParamsType element.
 */
public  class DataParamsTypeImpl implements DataParamsType { 
 
  private int _$DataParamCount = 0;
  private java.util.HashMap DataParam = new  java.util.HashMap();

  /**
   * Setter method for element {@link DataParam}.
   * 
   * @param DataParam
   *          {@link #setDataParam)  parameter.
   */
  public void setDataParam(
      DataParamType DataParam) {
    _$DataParamCount++;
    this.DataParam.put(Integer.toString(_$DataParamCount), DataParam);
  }

  /**
   * Getter method for element {@link DataParam}.
   * 
   * Get DataParam by index
   * 
   * @param Index
   *          index for {@link #setDataParam(DataParamType) }.
   * @return DataParam finded by given Index | null.
   */
  public DataParamType getDataParam(int Index) {
    if (Index > _$DataParamCount || Index < 1) {
      return null;
    } else {
      return (DataParamType) DataParam.get(Integer.toString(Index));
    }
  }

  /**
   * Deletes DataParam by given index.
   * 
   * @param Index
   *          index of {@link #getDataParam(int) }.
   * @return true | false.
   */
  public boolean removeDataParam(int Index) {
    if (Index > _$DataParamCount || Index < 1) {
      return false;
    } else {
      DataParam.remove(Integer.toString(Index));
      DataParamType DataParamTypeClass = null;
      for (int nindex = Index + 1; nindex <= _$DataParamCount; nindex++) {
        DataParamTypeClass = (DataParamType) DataParam.get(Integer
            .toString(nindex));
        DataParam.remove(Integer.toString(nindex));
        DataParam.put(Integer.toString(nindex - 1), DataParamTypeClass);
      }
      _$DataParamCount--;
      return true;
    }

  }

  /**
   * Getter method for element {@link DataParam }. <br>
   * Get the number of DataParam Elements.
   * 
   * @return int {@value}, the number of DataParam Elements.
   */
  public int get_$DataParamCount() {
    return _$DataParamCount;
  }

  /**
   * Getter method for element {@link DataParam }. <br>
   * Get all the DataParam Elements.
   * 
   * @return HashMap all the DataParam Elements.
   */
  public java.util.HashMap get_$AllDataParam() {
    return DataParam;
  }

}
