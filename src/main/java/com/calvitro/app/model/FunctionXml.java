/*
 * Wraps a function definition as a read-only view and renders its name, display name, result type,
 * message and description as one XML element string. Every getter simply delegates to the wrapped
 * object.
 */
package com.calvitro.app.model;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

public class FunctionXml {
    /**
     * Set only by the constructor. If it is null, every getter and toXml throw
     * NullPointerException when they dereference it.
     */
    private FunctionTypeImpl function = null;

    public FunctionXml(FunctionTypeImpl func) {
        this.function = func;
    }

    public String getName() {
        return function.getName();
    }

    public String getDisplayName() {
        return function.getDisplayName();
    }

    public String getFunMessage() {
      return function.getfunMessage();
    }
    public String getFunDescInfo() {
      return function.getfunDescInfo();
    }


    public int getResultType() {
      return function.getResultType();
    }
    /**
     * Builds, for example, <Function Name="n" DisplayName="d" ResultType="2"
     * ><FunMessage>m</FunMessage><FunDescInfo>i</FunDescInfo></Function>. Values are appended
     * exactly as returned, so a null string getter inserts the text "null".
     */
    public StringBuffer toXml() {
        StringBuffer result = new StringBuffer("");
        result.append("<Function Name=\"");
        result.append(this.getName());
        result.append("\" DisplayName=\"");
        result.append(this.getDisplayName());
        result.append("\" ResultType=\"");
        result.append(this.getResultType());
        result.append("\" >");
        result.append("<FunMessage>");
        result.append(this.getFunMessage());
        result.append("</FunMessage>");
        result.append("<FunDescInfo>");
        result.append(this.getFunDescInfo());
        result.append("</FunDescInfo>");

        result.append("</Function>");

        return result;
    }
}
