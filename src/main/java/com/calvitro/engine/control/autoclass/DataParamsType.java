package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the DataParamsType class.
 */
public interface  DataParamsType{

  /**
   * This property defines the multiple DataParam.<br>
   * 
   * This is the collection of: <br>
   * DataParamType
   */
  void setDataParam(DataParamType dataParam);

  /**
   * This property defines the multiple DataParam.<br>
   * Get DataParam by index
   * 
   * @param index
   *          index of {@link #setDataParam).
   * @return DataParam finded by given key returned to the user.
   */
  public DataParamType getDataParam(
      int index);

  /**
   * This property defines the multiple DataParam.<br>
   * Delete DataParam by index
   * 
   * @param index
   *          name of {@link #setDataParam).
   * @return boolean  true|false,delete .
   */
  public boolean removeDataParam(int index);

  /**
   * This property defines the multiple DataParam.<br>
   * Get the number of DataParam Elements.
   * 
   * @return int {@value}, the number of DataParam Elements.
   */
  public int get_$DataParamCount();

  /**
   * This property defines the multiple DataParam.<br>
   * Get all the DataParam Elements.
   * 
   * @return HashMap all the DataParam Elements.
   */
  public java.util.HashMap get_$AllDataParam();

}
