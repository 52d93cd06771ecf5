/*
 * Wraps a FunctionTypeImpl and exposes its name, display name, message, description and result
 * type through delegating getters. toXml then combines these values into one Function XML element.
 */
package com.calvitro.report.datasource;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;
import com.calvitro.tokenizer.ByteHelper;

/**
 * 报表函数，提供对函数定义信息的访问
 */
public class FunctionWrapper {
    /**
     * Set only by the constructor, and every getter dereferences it, so a null here fails on the
     * first getter or toXml call.
     */
    private FunctionTypeImpl function = null;

    public FunctionWrapper(FunctionTypeImpl function) {
        this.function = function;
    }

    /**
     * 获取函数名
     * 
     * @return 函数名
     */
    public String getFunctionName() {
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
     * Builds a Function element with Name, DisplayName and ResultType attributes and FunMessage
     * and FunDescInfo child elements. Text values pass through ByteHelper.escapeXml, while the
     * integer result type is appended as is. A new buffer is built on each call.
     */
    public StringBuffer toXml() {
        StringBuffer sbFunction = new StringBuffer("");
        sbFunction.append("<Function Name=\"");
        sbFunction.append(ByteHelper.escapeXml(this.getFunctionName()));
        sbFunction.append("\" DisplayName=\"");
        sbFunction.append(ByteHelper.escapeXml(this.getDisplayName()));
        sbFunction.append("\" ResultType=\"");
        sbFunction.append(this.getResultType());
        sbFunction.append("\" >");

        sbFunction.append("<FunMessage>");
        sbFunction.append(ByteHelper.escapeXml(this.getFunMessage()));
        sbFunction.append("</FunMessage>");

        sbFunction.append("<FunDescInfo>");
        sbFunction.append(ByteHelper.escapeXml(this.getFunDescInfo()));

        sbFunction.append("</FunDescInfo>");

        sbFunction.append("</Function>");
        return sbFunction;
    }

}
