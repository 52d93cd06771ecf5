/*
 * Holds a command string and a boolean result as plain fields; until their setters run, the result
 * reads false and the command reads null.
 */
package com.calvitro.engine.control.autoclass;

public class MaxTrsCommandConfigImpl implements MaxTrsCommandConfig {
   private String Command;
   private boolean CommandResult;
   public MaxTrsCommandConfigImpl(){
   
   }

   public void setCommandResult(boolean CommandResult) {
      this.CommandResult = CommandResult;      
   }
   public boolean getCommandResult(){
      return CommandResult;
   }

   public void setCommand(String Command) {
      this.Command = Command;      
   }

   public String getCommand(){
      return Command;
   }
}
