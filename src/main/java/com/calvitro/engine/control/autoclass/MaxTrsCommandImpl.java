/*
 * Extends the command-and-result holder with two separate lists, parameters and messages. Each
 * list is stored in its own HashMap under string keys "1" to "n" and has its own counter. The two
 * lists share no state, so adding or removing a parameter never renumbers messages. Each counter
 * must equal its map's entry count, because the range checks in the get and remove methods rely on
 * it.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public class MaxTrsCommandImpl extends com.calvitro.engine.control.autoclass.MaxTrsCommandConfigImpl implements MaxTrsCommand {
   
   
   private int _$CommandParamsCount = 0;
   private HashMap CommandParams = new HashMap();
   private int _$CommandMessageCount = 0;
   private HashMap CommandMessage = new HashMap();
   
  
   public MaxTrsCommandImpl(){

   }
   
   /**
    * Appends rather than replaces: the counter is raised first, so the first parameter lands under
    * "1", and a null argument still takes a slot.
    */
   public void setCommandParams(CommandParamsType CommandParams){
      _$CommandParamsCount ++;
      this.CommandParams.put(Integer.toString(_$CommandParamsCount), CommandParams);
   }


   public CommandParamsType getCommandParams(int Index) {
      if((Index <=_$CommandParamsCount)&&(Index >=1)){
        return (CommandParamsType)CommandParams.get(Integer.toString(Index));
      }
      else return null;
   }


   /**
    * Removing index 1 of 2 deletes "1", moves "2" to "1" and lowers the count to 1. An index
    * outside 1..count returns false without changes.
    */
   public boolean removeCommandParams(int iIndex){
      if((iIndex <=_$CommandParamsCount)&&(iIndex >=1)){
        this.CommandParams.remove(Integer.toString(iIndex));
      	CommandParamsType CommandParamsTypeClass = null;
      	for(int nindex = iIndex + 1;nindex <= _$CommandParamsCount;nindex++){
      	   CommandParamsTypeClass = (CommandParamsType)CommandParams.get(Integer.toString(nindex));
           this.CommandParams.remove(Integer.toString(nindex));
           this.CommandParams.put(Integer.toString(nindex-1),CommandParamsTypeClass);
      	}
        _$CommandParamsCount--;
        return true;
      }
      else return false;
   }

   public void setCommandMessage(CommandMessageType CommandMessage){
      _$CommandMessageCount ++;
      this.CommandMessage.put(Integer.toString(_$CommandMessageCount), CommandMessage);
   }


   /**
    * Returns null for index 0, for negative numbers and for anything above the message count.
    */
   public CommandMessageType getCommandMessage(int Index) {
      if((Index <=_$CommandMessageCount)&&(Index >=1)){
        return (CommandMessageType)CommandMessage.get(Integer.toString(Index));
      }
      else return null;
   }


   public boolean removeCommandMessage(int iIndex){
      if((iIndex <=_$CommandMessageCount)&&(iIndex >=1)){
        this.CommandMessage.remove(Integer.toString(iIndex));
      	CommandMessageType CommandMessageTypeClass = null;
      	for(int nindex = iIndex + 1;nindex <= _$CommandMessageCount;nindex++){
      	   CommandMessageTypeClass = (CommandMessageType)CommandMessage.get(Integer.toString(nindex));
           this.CommandMessage.remove(Integer.toString(nindex));
           this.CommandMessage.put(Integer.toString(nindex-1),CommandMessageTypeClass);
      	}
        _$CommandMessageCount--;
        return true;
      }
      else return false;
   }

   public int get_$CommandParamsCount(){
      return _$CommandParamsCount;
   }

   /**
    * Keys in the returned map are Strings, so lookups need Integer.toString(index). HashMap
    * iteration does not follow index order.
    */
   public HashMap get_$AllCommandParams(){
      return CommandParams;
   }


   public int get_$CommandMessageCount(){
      return _$CommandMessageCount;
   }

   public HashMap get_$AllCommandMessage(){
      return CommandMessage;
   }
}
