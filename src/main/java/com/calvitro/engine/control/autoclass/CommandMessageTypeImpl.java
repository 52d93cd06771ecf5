package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the CommandMessageType element.
 */
public class CommandMessageTypeImpl implements CommandMessageType {

  /**
   * Indicates whether the command message is shown.
   */
  private boolean NeedShow;
  /**
   * Indicates whether syscommandresult is selected or not, the
   * configresult.
   */
  private java.lang.String _CommandMessageText;

  /**
   * Setter method for element {@link NeedShow}.
   * 
   * @param NeedShow
   *          {@link #setNeedShow)  parameter.
   */
  public void setNeedShow(boolean NeedShow) {
    this.NeedShow = NeedShow;
  }

  /**
   * Getter method for element {@link NeedShow}.
   * 
   * @return NeedShow {@link #setNeedShow)returned to the user.
   */
  public boolean getNeedShow() {
    return NeedShow;
  }

  /**
   * Setter method for element {@link _CommandMessageText}.
   * 
   * @param _CommandMessageText
   *          {@link #set_CommandMessageText) parameter.
   */
  public void set_CommandMessageText(java.lang.String _CommandMessageText) {
    this._CommandMessageText = _CommandMessageText;
  }

  /**
   * Getter method for element {@link _CommandMessageText}.
   * 
   * @return _CommandMessageText {@link #set_CommandMessageText) returned to
   *         the user.
   */
  public String get_CommandMessageText() {
    return _CommandMessageText;
  }

}
