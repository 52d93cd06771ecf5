/*
 * Contract for a command carrying two independent 1-based lists, of CommandParamsType and
 * CommandMessageType entries. Each list has append, fetch, shifting removal, count and raw map
 * access, on top of MaxTrsCommandConfig.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public interface MaxTrsCommand extends MaxTrsCommandConfig{
  public void setCommandParams(CommandParamsType CommandParams);


  public CommandParamsType getCommandParams(int Index);


  public boolean removeCommandParams(int iIndex);


  public void setCommandMessage(CommandMessageType CommandMessage);


  public CommandMessageType getCommandMessage(int Index);


  public boolean removeCommandMessage(int iIndex);


  public int get_$CommandParamsCount();

  public HashMap get_$AllCommandParams();

  public int get_$CommandMessageCount();

  public HashMap get_$AllCommandMessage();

}
