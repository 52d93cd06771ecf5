package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the FunctionsType element.
 */
public class FunctionsTypeImpl implements FunctionsType {

  /**
   * Display name of the function set.
   */
  private java.lang.String DisplayName;

  private int _$FunctionCount = 0;
  private java.util.HashMap Function = new java.util.HashMap();;

  /**
   * Setter method for element {@link DisplayName}.
   * 
   * @param DisplayName
   *          {@link #setDisplayName)  parameter.
   */
  public void setDisplayName(java.lang.String DisplayName) {
    this.DisplayName = DisplayName;
  }

  /**
   * Getter method for element {@link DisplayName}.
   * 
   * @return DisplayName {@link #setDisplayName)returned to the user.
   */
  public String getDisplayName() {
    return DisplayName;
  }

  /**
   * Setter method for element {@link Function}.
   * 
   * @param Function
   *          {@link #setFunction)  parameter.
   */
  public void setFunction(
      FunctionType Function) {
    _$FunctionCount++;
    this.Function.put(Integer.toString(_$FunctionCount), Function);
  }

  /**
   * Getter method for element {@link Function}.
   * 
   * Get Function by index
   * 
   * @param Index
   *          index for {@link #setFunction(FunctionType) }.
   * @return Function finded by given Index | null.
   */
  public FunctionType getFunction(int Index) {
    if (Index > _$FunctionCount || Index < 1) {
      return null;
    } else {
      return (FunctionType) Function.get(Integer.toString(Index));
    }
  }

  /**
   * Deletes Function by given index.
   * 
   * @param Index
   *          index of {@link #getFunction(int) }.
   * @return true | false.
   */
  public boolean removeFunction(int Index) {
    if (Index > _$FunctionCount || Index < 1) {
      return false;
    } else {
      Function.remove(Integer.toString(Index));
      FunctionType FunctionTypeClass = null;
      for (int nindex = Index + 1; nindex <= _$FunctionCount; nindex++) {
        FunctionTypeClass = (FunctionType) Function.get(Integer
            .toString(nindex));
        Function.remove(Integer.toString(nindex));
        Function.put(Integer.toString(nindex - 1), FunctionTypeClass);
      }
      _$FunctionCount--;
      return true;
    }

  }

  /**
   * Getter method for element {@link Function }. <br>
   * Get the number of Function Elements.
   * 
   * @return int {@value}, the number of Function Elements.
   */
  public int get_$FunctionCount() {
    return _$FunctionCount;
  }

  /**
   * Getter method for element {@link Function }. <br>
   * Get all the Function Elements.
   * 
   * @return HashMap all the Function Elements.
   */
  public java.util.HashMap get_$AllFunction() {
    return Function;
  }

}
