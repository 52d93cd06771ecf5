/*
 * Pairs a ParamTypeImpl definition with a string value and turns values into SQL literal text
 * according to the parameter's numeric type code. Numbers are checked against a pattern, strings
 * and dates are wrapped in single quotes with embedded quotes doubled, and other types pass
 * through unchanged. toXml writes the definition together with the value stored through setValue
 * as a Param element.
 */
package com.calvitro.report.datasource;

import java.util.regex.Pattern;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;
import com.calvitro.tokenizer.ByteHelper;

/**
 * 报表参数数据类
 */
public class ParamWrapper {
    // 数值（可带空白，可为空）
    private static final Pattern NUMBER_VALUE = Pattern.compile("\\s*(?:[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?)?\\s*");

    private ParamTypeImpl param = null;

    /**
     * Starts as the empty string, so toXml emits Value="" until setValue is called; formatValue
     * works on its own argument and never reads this field.
     */
    private String value = "";

    public ParamWrapper(ParamTypeImpl param) {
        this.param = param;
    }

    /**
     * 获取变量名
     * 
     * @return 变量名
     */
    public String getName() {
        return param.getName();
    }

    /**
     * 获取变量类型
     * 
     * @return 变量类型(0:Integer/1:Float/2:String/3:Date/4:Array)
     */
    public int getType() {
        return param.getType();
    }

    /**
     * 获取变量类型的文字描述
     * 
     * @return 变量类型的文字描述
     */
    public String getTypeName() {
        // Any type code outside 0 to 4 is reported as "String".
        String typeName = "";
        switch (param.getType()) {
         
        case 0:
            typeName = "Integer";
            break;
        case 1:
            typeName = "Float";
            break;
        case 2:
            typeName = "String";
            break;
        case 3:
            typeName = "Date";
            break;
        case 4:
            typeName = "Arrary";
            break;

        default:
            typeName = "String";
            break;
        }
        return typeName;
    }

    public String getDisplayName() {
        return param.getDisplayName();
    }

    /**
     * 获取指定值格式化后的字符串，如果是日期型为
     * 
     * to_date('2008-01-01','YYYY-MM-DD'),字符型带''
     * 
     * @param value
     * @return 格式化后的字符串
     */
    public String formatValue(String value) {
        // Example: type 2 with O'Neil gives 'O''Neil', and type 3 with 2008-01-01 gives
        // to_date('2008-01-01','YYYY-MM-DD'). A null value under type 2 or 3 becomes the text null
        // inside the quotes through string concatenation.
        switch (param.getType()) {
        case 0:
            return numberValue(value);
        case 1:
            return numberValue(value);
        case 2:
            return "'" + escapeQuotes(value) + "'";
        case 3:
            return "to_date('" + escapeQuotes(value) + "','YYYY-MM-DD')";
        case 4:
            return value;
        default:
            return value;
        }
    }

    // 数值型参数只把数字放入 SQL，其他值作为空值
    private static String numberValue(String value) {
        // The pattern also accepts empty or whitespace-only text and keeps surrounding spaces, so
        // " 12.5 " and "" come back unchanged while "12abc" becomes null. A null input stays null.
        return value == null || NUMBER_VALUE.matcher(value).matches() ? value : null;
    }

    // 将单引号转义为两个单引号，防止值跳出 SQL 字符串字面量
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 设置变量值
     * 
     * @param value
     *            变量值
     */
    public void setValue(String value) {
        this.value = value;
    }

    public StringBuffer toXml() {
        StringBuffer sbParam = new StringBuffer("");
        sbParam.append("<Param Name=\"");
        sbParam.append(this.getName());
        sbParam.append("\" DisplayName=\"");
        sbParam.append(this.getDisplayName());
        sbParam.append("\" Type=\"");
        sbParam.append(this.getType());

        sbParam.append("\" Value=\"");
        sbParam.append(ByteHelper.escapeXml(this.value));

        sbParam.append("\" />");
        return sbParam;
    }
}
