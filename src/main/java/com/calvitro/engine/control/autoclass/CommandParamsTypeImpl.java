package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the CommandParamsType element.
 */
public  class CommandParamsTypeImpl implements CommandParamsType { 
 
  private int _$CommandParamCount = 0;
  private java.util.HashMap CommandParam = new  java.util.HashMap();

  /**
   * Setter method for element {@link CommandParam}.
   * 
   * @param CommandParam
   *          {@link #setCommandParam)  parameter.
   */
  public void setCommandParam(
      CommandParamType CommandParam) {
    _$CommandParamCount++;
    this.CommandParam.put(Integer.toString(_$CommandParamCount), CommandParam);
  }

  /**
   * Getter method for element {@link CommandParam}.
   * 
   * Get CommandParam by index
   * 
   * @param Index
   *          index for {@link #setCommandParam(CommandParamType) }.
   * @return CommandParam finded by given Index | null.
   */
  public CommandParamType getCommandParam(int Index) {
    if (Index > _$CommandParamCount || Index < 1) {
      return null;
    } else {
      return (CommandParamType) CommandParam.get(Integer.toString(Index));
    }
  }

  /**
   * Deletes CommandParam by given index.
   * 
   * @param Index
   *          index of {@link #getCommandParam(int) }.
   * @return true | false.
   */
  public boolean removeCommandParam(int Index) {
    if (Index > _$CommandParamCount || Index < 1) {
      return false;
    } else {
      CommandParam.remove(Integer.toString(Index));
      CommandParamType CommandParamTypeClass = null;
      for (int nindex = Index + 1; nindex <= _$CommandParamCount; nindex++) {
        CommandParamTypeClass = (CommandParamType) CommandParam.get(Integer
            .toString(nindex));
        CommandParam.remove(Integer.toString(nindex));
        CommandParam.put(Integer.toString(nindex - 1), CommandParamTypeClass);
      }
      _$CommandParamCount--;
      return true;
    }

  }

  /**
   * Getter method for element {@link CommandParam }. <br>
   * Get the number of CommandParam Elements.
   * 
   * @return int {@value}, the number of CommandParam Elements.
   */
  public int get_$CommandParamCount() {
    return _$CommandParamCount;
  }

  /**
   * Getter method for element {@link CommandParam }. <br>
   * Get all the CommandParam Elements.
   * 
   * @return HashMap all the CommandParam Elements.
   */
  public java.util.HashMap get_$AllCommandParam() {
    return CommandParam;
  }

}
