/*
 * Wraps a function definition and renders it as an XML fragment: a Function element with name,
 * display-name and result-type attributes, plus FunMessage and FunDescInfo child elements. Every
 * getter forwards to the wrapped object, so the function passed in must be non-null.
 */
package com.calvitro.report.model;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

public class FunctionInfo {

   private FunctionTypeImpl function = null;

   public FunctionInfo(FunctionTypeImpl function) {
      this.function = function;
   }

   public String getName() {
      return this.function.getName();
   }


   public String getDisplayName() {
      return this.function.getDisplayName();
   }

   public String getMessage() {
      return this.function.getfunMessage();
   }

   public String getDescInfo() {
      return this.function.getfunDescInfo();
   }



 public int getResultType(){
      return this.function.getResultType();
  }

   /**
    * Each value is appended verbatim between the tags, and a null value shows up as the text null;
    * the returned buffer can be appended directly into a larger document.
    */
   public StringBuffer toXml()
   {
      StringBuffer sf = new StringBuffer("");
      sf.append("<Function");
      sf.append(" Name=\"");
      sf.append(this.getName());
      sf.append("\"");
      sf.append(" DisplayName=\"");
      sf.append(this.getDisplayName());
      sf.append("\"");
      //函数返回值类型标识
      sf.append(" ResultType=\"");
      sf.append(this.getResultType());
      sf.append("\"");
      sf.append(" >");
      //函数返回值信息
		sf.append("<FunMessage>");
		sf.append(this.getMessage());
		sf.append("</FunMessage>");
		sf.append("<FunDescInfo>");
		sf.append(this.getDescInfo());
		sf.append("</FunDescInfo>");

      sf.append("</Function>");
      return sf;
   }
}
