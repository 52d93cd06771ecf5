/*
 * Adds to MaxProjectsConfigImpl a list of MaxProjectType entries kept in a HashMap under string
 * keys "1" to "n", where n is the counter _$MaxProjectCount. These methods leave the inherited
 * state untouched.
 */
package com.calvitro.engine.control.autoclass;

import java.util.HashMap;

public class MaxReportsProjectsImpl extends com.calvitro.engine.control.autoclass.MaxProjectsConfigImpl implements MaxReportsProjects {
   private int _$MaxProjectCount = 0;
   private HashMap MaxProject = new HashMap();
   public MaxReportsProjectsImpl(){
   }

   public void setMaxProject(MaxProjectType MaxProject){
      _$MaxProjectCount ++;
      this.MaxProject.put(Integer.toString(_$MaxProjectCount), MaxProject);
   }


   /**
    * An index outside 1..count yields null without a map lookup; inside that range, a null stored
    * value also comes back as null.
    */
   public MaxProjectType getMaxProject(int Index) {
      if((Index <=_$MaxProjectCount)&&(Index >=1)){
        return (MaxProjectType)MaxProject.get(Integer.toString(Index));
      }
      else return null;
   }


   public boolean removeMaxProject(int iIndex){
      if((iIndex <=_$MaxProjectCount)&&(iIndex >=1)){
        this.MaxProject.remove(Integer.toString(iIndex));
      	MaxProjectType MaxProjectTypeClass = null;
      	// Each later entry moves down one key. For example, removing 2 of 4 moves "3" to "2" and
      	// "4" to "3", which leaves keys 1 to 3 for the decremented count.
      	for(int nindex = iIndex + 1;nindex <= _$MaxProjectCount;nindex++){
      	   MaxProjectTypeClass = (MaxProjectType)MaxProject.get(Integer.toString(nindex));
           this.MaxProject.remove(Integer.toString(nindex));
           this.MaxProject.put(Integer.toString(nindex-1),MaxProjectTypeClass);
      	}
        _$MaxProjectCount--;
        return true;
      }
      else return false;
   }

   public int get_$MaxProjectCount(){
      return _$MaxProjectCount;
   }

   public HashMap get_$AllMaxProject(){
      return MaxProject;
   }

}
