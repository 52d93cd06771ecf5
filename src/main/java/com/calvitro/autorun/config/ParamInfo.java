/*
 * Wraps a ParamTypeImpl parameter descriptor and adds a string value, SQL literal formatting and
 * XML output. Name, type code and display name come from the wrapped descriptor. formatValue turns
 * raw input into a SQL fragment chosen by the type code. toXml writes one Param element from the
 * descriptor and the value stored by setValue.
 */
package com.calvitro.autorun.config;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

import java.util.regex.Pattern;

public class ParamInfo
{
    /**
     * Matches an optional sign, digits with an optional fraction or a leading-dot fraction, and an
     * optional exponent, with whitespace around it; the number part is optional, so
     * whitespace-only input also matches, while " -1.5e3 " matches and "12abc" does not.
     */
    private static final Pattern NUMBER_VALUE = Pattern.compile("\\s*(?:[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?)?\\s*");
    private ParamTypeImpl param = null;
    /**
     * Stays "" until setValue is called, so toXml then writes Value="".
     */
    private String value = "";

    public ParamInfo(ParamTypeImpl inParam)
    {
        this.param = inParam;
    }
    public String getName()
    {
        return this.param.getName();
    }
    public int getType()
    {
        return this.param.getType();
    }
    public String getTypeName()
    {
        String result = "";
        // Type codes 0 to 4 get their own names; any other code is reported as "String".
        switch(this.param.getType())
        {
        case 0:
            result = "Integer";
            break;
        case 1:
            result = "Float";
            break;
        case 2:
            result = "String";
            break;
        case 3:
            result = "Date";
            break;
        case 4:
            result = "Arrary";
            break;
        default:
            result = "String";
        }
        return result;
    }
    public String getDisplayName()
    {
        return this.param.getDisplayName();
    }
    public String formatValue(String inValue)
    {
        String result = inValue;
        switch(this.param.getType())
        {
        // Codes 0 and 1 share the same check, so "4.5" passes for code 0; "4x" becomes null and
        // null stays null.
        case 0:
             result = inValue == null || NUMBER_VALUE.matcher(inValue).matches() ? inValue : null;
             break;
        case 1:
             result = inValue == null || NUMBER_VALUE.matcher(inValue).matches() ? inValue : null;

             break;
        case 2:
             // O'Brien becomes 'O''Brien'; a null input yields 'null' because StringBuffer appends
             // null as that text.
             result = new StringBuffer().append("'").append(escapeSql(inValue)).append("'").toString();
             break;
        case 3:
             // The input must be in year-month-day form to match the format mask given to to_date.
             result = new StringBuffer().append("to_date('").append(escapeSql(inValue)).append("','YYYY-MM-DD')").toString();
             break;
        case 4:
             result = inValue;
             break;
        default:
             result = inValue;
        }
        return result;
    }
    public void setValue(String inValue)
    {
        this.value = inValue;
    }
    public StringBuffer toXml()
    {
        StringBuffer xml = new StringBuffer("");
        xml.append("<Param Name=\"");
        xml.append(escapeXml(this.getName()));
        xml.append("\" DisplayName=\"");
        xml.append(escapeXml(this.getDisplayName()));
        xml.append("\" Type=\"");
        xml.append(this.getType());
        xml.append("\" Value=\"");
        // Name and display name are escaped the same way, so quotes in any of them cannot end the
        // attribute early.
        xml.append(escapeXml(this.value));
        xml.append("\" />");
        return xml;
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String s)
    {
        return s == null ? null : s.replace("'", "''");
    }

    // escapes characters that are not allowed raw in a double-quoted XML attribute
    private static String escapeXml(String s)
    {
        if (s == null) return null;
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
