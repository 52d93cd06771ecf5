/*
 * Holds one column's description: its name, type, width, display name and an optional subtype. The
 * constructor and setters normalise these values, and toXml renders them as a single self-closing
 * FIELD element. The types "Binary" and "Text" are stored as type "bin.hex", and the original word
 * is kept as the subtype. Names and display names are XML-escaped before they are written into
 * attributes.
 */
package com.calvitro.dataimport;

import com.calvitro.report.data.DataSourceFieldFace;

/**
 * <p>
 * Title: 控制台报表应用<br>
 * Description: 解析出每一行对应的字段<br>
 * </p>
 */
public class DataSourceField2 implements DataSourceFieldFace {


    private String fieldName = ""; // 字段名

    private String fieldType = ""; // 字段类型

    private int fieldWidth = 0; // 字段长度

    private String subtype = null;  //还要一个bin.hex字段的子类型

    private String  displayName = ""; //字段的中文名称

    public DataSourceField2() {
    }

    public DataSourceField2(String fieldName, String fieldType, int fieldWidth, String displayName) {
        // The name is stored lowercased, but the display-name fallback below uses the parameter as
        // passed. For example, ("UserId","Binary",0,"") gives the name "userid", type "bin.hex",
        // subtype "Binary" and display name "UserId".
        this.fieldName = fieldName;
        if(this.fieldName != null )
            this.fieldName = this.fieldName.toLowerCase();
        
        if ( "Binary".equalsIgnoreCase(fieldType)){
            this.subtype = "Binary";
            this.fieldType = "bin.hex" ;
        }else if ( "Text".equalsIgnoreCase(fieldType)){
            this.subtype = "Text"; 
            this.fieldType = "bin.hex" ;
        }else {
            // Other types are kept in their given case, which is fine because toXml compares them
            // case-insensitively.
            this.fieldType = fieldType;
        }
        this.fieldWidth = fieldWidth;
        if  ((displayName !=null) && (displayName.length()>0)){
            this.displayName= displayName;
        }else {
            this.displayName =fieldName;
        }
    }

    /***************************************************************************
     * Function: toXml();
     * ------------------------------------------------------------------------
     * 功能: 获取字段的xml代码
     * 参数： 无
     * 返回: 字段的xml代码
     **************************************************************************/
    public String toXml() {
        String resultXml = "";
        String fieldName = escapeAttribute(this.fieldName);
        // The type is mapped to a FIELD fieldtype: integer becomes i4 and float becomes r8. Only
        // string carries a width. bin.hex also writes the subtype.
        if (this.fieldType.equalsIgnoreCase("integer")) {
            resultXml += "<FIELD attrname=\"" + fieldName +
                "\" fieldtype=\"i4\" ";
        } else if (this.fieldType.equalsIgnoreCase("float")) {
            resultXml += "<FIELD attrname=\"" + fieldName +
                "\" fieldtype=\"r8\" ";
        } else if (this.fieldType.equalsIgnoreCase("string")) {
            resultXml += "<FIELD attrname=\"" + fieldName +
                "\" fieldtype=\"string\" width=\"" + this.fieldWidth + "\" ";
        } else if (this.fieldType.equalsIgnoreCase("date")) {
            resultXml += "<FIELD attrname=\"" + fieldName +
                "\" fieldtype=\"date\" ";
        } else if (this.fieldType.equalsIgnoreCase("datetime")) {
            resultXml += "<FIELD attrname=\"" + fieldName +
                "\" fieldtype=\"datetime\" ";
        } else if (this.fieldType.equalsIgnoreCase("bin.hex")){
            resultXml += "<FIELD attrname=\"" + fieldName +
            "\" fieldtype=\"bin.hex\" Subtype=\""+ this.subtype + "\"";
        }
        // Every element closes with the display name. For example: <FIELD attrname="userid"
        // fieldtype="bin.hex" Subtype="Binary" displayname="UserId"/>.
        resultXml +=" displayname=\""+escapeAttribute(displayName) + "\"/>";
        return resultXml;
    }

    /**
     * Replaces the five XML-special characters with entities so values fit inside double-quoted
     * attributes. For example, a<"b> becomes a&lt;&quot;b&gt;. Null input returns null.
     */
    private static String escapeAttribute(String value) {
        if (value == null)
            return null;
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }


    public String getDisplayname() {
        return displayName;
    }

    public void setDisplayname(String displayName) {
        this.displayName = displayName;
    }

    /**
     * fieldname 属性方法
     */
    public String getFieldname() {
        return fieldName;
    }

    public void setFieldname(String fieldName) {
        // Null or empty names are stored unchanged, and anything else is lowercased.
        if(  (fieldName !=null) && (fieldName.length() >0) ) {
            fieldName = fieldName.toLowerCase() ;
        }
        this.fieldName = fieldName;
    }

    /**
     * fieldtype 属性方法
     */
    public String getFieldtype() {
        return fieldType;
    }

    public void setFieldtype(String fieldType) {
        // Null or empty types default to "string". Otherwise the type is lowercased before the
        // Binary/Text check, which still matches because that check ignores case.
        if(  (fieldType !=null) && (fieldType.length() >0) ) {
            fieldType = fieldType.toLowerCase() ;
        } else  fieldType = "string" ;

        if ( "Binary".equalsIgnoreCase(fieldType)){
            this.subtype = "Binary";
            this.fieldType = "bin.hex" ;
        }else if ( "Text".equalsIgnoreCase(fieldType)){
            this.subtype = "Text"; 
            this.fieldType = "bin.hex" ;
        }else {
            this.fieldType = fieldType;
        }
    }

    /**
     * fieldwidth 属性方法
     */
    public int getFieldwidth() {
        // The width is reported only for string fields. Every other type yields -1, whatever width
        // was stored.
        if ("string".equalsIgnoreCase(fieldType)) {
            return fieldWidth;
        } else {
            return -1;
        }
    }

    public void setFieldwidth(int fieldWidth) {
        this.fieldWidth = fieldWidth;
        
    }
    
    /** 
     * 确定是否有附属类型数据。
     * 
     * @return  如果有，返回true，否则为false。
     */
    public boolean hasSubtype(){
        // True once the constructor or setFieldtype has seen "Binary" or "Text".
        return (this.subtype != null);
    }
    
    /**
     * subtype 属性方法。
     * 
     * @return subtype的字段值。
     */
    public String getSubtype(){
        return this.subtype ;
    }


}
