/*
 * Contract for a command string paired with a boolean result flag.
 */
package com.calvitro.engine.control.autoclass;

public interface MaxTrsCommandConfig {
   public void setCommandResult(boolean CommandResult);
   public boolean getCommandResult();
   public void setCommand(String Command);
   public String getCommand();

}
