/*
 * Wraps a report parameter definition and turns raw input into SQL literal text chosen by the
 * parameter's type code. formatValue checks numeric and list input against whole-string regexes,
 * and quotes string and date input after doubling single quotes. setValue stores a value that
 * toXml writes, escaped, into a Param element.
 */
package com.calvitro.maxreport.model2;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

import java.util.regex.Pattern;

public class ParamInfo {
    /**
     * Matches an optional sign, digits with an optional fraction or a leading-dot fraction, and an
     * optional exponent, e.g. "-1.5e3" or ".5".
     */
    private static final String NUMBER =
        "[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?";
    /**
     * Either a number or a single-quoted string whose embedded quotes are doubled, e.g. 'O''Neil'.
     */
    private static final String LITERAL = "(?:" + NUMBER + "|'(?:[^']|'')*')";
    /**
     * Surrounding spaces are allowed, and an empty or blank value also matches.
     */
    private static final Pattern NUMBER_VALUE =
        Pattern.compile("\\s*(?:" + NUMBER + ")?\\s*");
    /**
     * Comma-separated literals such as "1, 'a', 2.5"; blank input matches too.
     */
    private static final Pattern LIST_VALUE =
        Pattern.compile("\\s*(?:" + LITERAL + "(?:\\s*,\\s*" + LITERAL + ")*)?\\s*");

    private ParamTypeImpl param=null;
    /**
     * Starts empty, so toXml writes Value="" until setValue is called.
     */
    private String value="";
    public ParamInfo(ParamTypeImpl param) {
        this.param=param;
    }

    public String getName() {
        return param.getName();
    }

    public int getType(){
        return param.getType();
    }

    public String getTypeName(){
        // Codes 0 to 4 line up with formatValue's branches, and an unknown code is labelled
        // String.
        switch(param.getType()){
            case 0:
                return "Integer";
            case 1:
                return "Float";
            case 2:
                return "String";
            case 3:
                return "Date";
            case 4:
                return "Arrary";
            default:
                return "String";
        }
    }

    public String getDisplayName(){
        return param.getDisplayName();
    }


    public String formatValue(String _value){
        // 单引号加倍，防止SQL注入
        String quoted = (_value == null) ? null : _value.replace("'", "''");
        switch(param.getType()){
            case 0:
                // Numbers go out unquoted only after validation, so "1; x" fails the pattern and
                // throws.
                return checkedValue(_value, NUMBER_VALUE);
            case 1:
                return checkedValue(_value, NUMBER_VALUE);
            case 2:
                return "'"+quoted+"'";
            case 3:
                return "to_date('"+quoted+"','YYYY-MM-DD')";
            case 4:
                return checkedValue(_value, LIST_VALUE);
            default:
                return _value;
        }
    }

    private String checkedValue(String _value, Pattern pattern) {
        // A null value returns null unchecked, and matches() requires the entire string to fit the
        // pattern.
        if (_value == null || pattern.matcher(_value).matches()) {
            return _value;
        }
        throw new IllegalArgumentException("Invalid value for parameter " + getName());
    }

    public void setValue(String value){
        this.value=value;
    }

    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * 导出参数节点的XML
     * @return StringBuffer
     */
    public StringBuffer toXml() {
         // ---- 0.声明 ----
         StringBuffer xml = new StringBuffer("");
         // ---- 1.写入该节点 ----
         xml.append("<Param");
         xml.append(" Name"); xml.append("=\""); xml.append(getName()); xml.append("\"");
         xml.append(" DisplayName"); xml.append("=\""); xml.append(getDisplayName()); xml.append("\"");
         xml.append(" Type"); xml.append("=\""); xml.append(getType()); xml.append("\"");
         xml.append(" Value"); xml.append("=\""); xml.append(escapeXml(this.value)); xml.append("\"");
         xml.append(" />");
         // ---- 返回XML ----
         return xml;
    }
}
