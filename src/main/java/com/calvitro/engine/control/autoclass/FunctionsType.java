package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the FunctionsType class.
 */
public interface FunctionsType { 
 

  /**
   * This property defines the display name.
   */
  void setDisplayName(java.lang.String displayName);

  /**
   * This property defines the display name.
   */
  public String getDisplayName();

  /**
   * This property defines the multiple Function.<br>
   * 
   * This is the collection of: <br>
   * FunctionType
   */
  void setFunction(FunctionType function);

  /**
   * This property defines the multiple Function.<br>
   * Get Function by index
   * 
   * @param index
   *          index of {@link #setFunction).
   * @return Function finded by given key returned to the user.
   */
  public FunctionType getFunction(
      int index);

  /**
   * This property defines the multiple Function.<br>
   * Delete Function by index
   * 
   * @param index
   *          name of {@link #setFunction).
   * @return boolean  true|false,delete .
   */
  public boolean removeFunction(int index);

  /**
   * This property defines the multiple Function.<br>
   * Get the number of Function Elements.
   * 
   * @return int {@value}, the number of Function Elements.
   */
  public int get_$FunctionCount();

  /**
   * This property defines the multiple Function.<br>
   * Get all the Function Elements.
   * 
   * @return HashMap all the Function Elements.
   */
  public java.util.HashMap get_$AllFunction();

}
