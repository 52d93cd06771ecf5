/*
 * Stores a report's state code and its description as given, and decodes the description from
 * Base64 on each getreportDesc call, while newget_$reportDesc returns the undecoded text.
 */
package com.calvitro.engine.control.autoclass;

import sun.misc.BASE64Decoder;

public class MaxReportsTypeImpl implements MaxReportsType {
   private int reportState;
   private String reportDesc;
   
   
   public MaxReportsTypeImpl(){

   }
   
   public void setreportDesc(String reportDesc) {
      this.reportDesc = reportDesc;      
   }

   // Returns the Base64-decoded description, or the raw value if decoding fails
   public String getreportDesc(){
      String resulet = this.reportDesc;
      try{
      // A null description skips decoding and is returned as null.
      if(resulet != null)
      {
         BASE64Decoder de = new BASE64Decoder();			
         // The bytes become text through the platform default charset, so non-ASCII results depend
         // on the JVM setting.
         resulet = new String(de.decodeBuffer(resulet));      
      }
      }catch(Exception ex){
      
      }
      return resulet;
   
   }

   
   public void setReportState(int reportState) {
      this.reportState = reportState;      
   }

   public int getReportState(){
      return reportState;
   }
   
   public String newget_$reportDesc() {
      return reportDesc;   
   }

}
