/*
 * Wraps a FunctionTypeImpl and reads its name, display name, message, description and result type
 * straight from it. toXml turns those values into one Function element. Each value is inserted
 * exactly as the getter returns it.
 */
package com.calvitro.maxreport.model2;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

public class FunctionInfo {
    private FunctionTypeImpl function=null;
    public FunctionInfo(FunctionTypeImpl function) {
        this.function=function;
    }

    public String getName() {
        return function.getName();
    }

    public String getDisplayName(){
        return function.getDisplayName();
    }

    public String getFunMessage(){
        return function.getfunMessage();
    }

    public String getFunDescInfo(){
        return function.getfunDescInfo();
    }

    public int getResultType(){
        return function.getResultType();
    }

    /**
     * 导出函数节点的XML
     * @return StringBuffer XML
     */
    public StringBuffer toXml() {
         // ---- 0.声明 ----
         StringBuffer xml = new StringBuffer("");
         // ---- 1.写入该节点 ----
         xml.append("<Function");
         // Name, DisplayName and ResultType become attributes. The int result type is appended as
         // decimal text, so 3 gives ResultType="3".
         xml.append(" Name"); xml.append("=\""); xml.append(getName()); xml.append("\"");
         xml.append(" DisplayName"); xml.append("=\""); xml.append(getDisplayName()); xml.append("\"");
         xml.append(" ResultType"); xml.append("=\""); xml.append(getResultType()); xml.append("\"");
         xml.append(" >");

          // The message and the description become child elements, message first, inside the
          // Function element.
          xml.append("<FunMessage>");
          xml.append(getFunMessage());
          xml.append("</FunMessage>");

          xml.append("<FunDescInfo>");
          xml.append(getFunDescInfo());
          xml.append("</FunDescInfo>");

         xml.append("</Function>");
         // ---- 返回XML ----
         return xml;
    }
}
