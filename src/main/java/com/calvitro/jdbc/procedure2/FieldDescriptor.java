/*
 * Describes one column of a data source: its lowercased name, a normalized type, a width and a
 * user-facing display name, and renders them as a FIELD XML element. Binary, Text and Clob inputs
 * are all stored with type bin.hex. Subtype keeps Binary or Text for the XML, while dataKind keeps
 * the finer kind that isBinary, isText and isClob test. Width is kept for every type, but
 * getFieldwidth reports it only for string columns.
 */
package com.calvitro.jdbc.procedure2;

import com.calvitro.report.data.DataSourceFieldFace;

public class FieldDescriptor implements DataSourceFieldFace {

    private String name = "";		//字段名称
    private String type = "";		//字段类型
    private int width = 0;			//字段长度
    private String subtype = null; //字段子类型
    /**
     * Kind before bin.hex folding; it stays null after the no-argument constructor, so all three
     * is* checks return false then.
     */
    private String dataKind = null; // 原始类型
    private String displayName = "";	//显示名称

    public FieldDescriptor() {
    }

    /**
     * Type matching here ignores case, but an unmatched type is stored as given, so "Integer"
     * stays "Integer"; toXml still matches it because it also ignores case.
     */
    public FieldDescriptor(String name, String type, int width, String displayName) {
        this.name = name;
        if(this.name != null)
            this.name = this.name.toLowerCase();
        if("Binary".equalsIgnoreCase(type))
        {
            this.subtype = "Binary";
            this.type = "bin.hex";
            dataKind = "Binary";
        } else
        if("Text".equalsIgnoreCase(type))
        {
            this.subtype = "Text";
            this.type = "bin.hex";
            dataKind = "Text";
        } else
        if ("Clob".equalsIgnoreCase(type)) {
            this.subtype = "Text";
            this.type = "bin.hex";
            dataKind = "Clob";
        }
        else
        {
            this.type = type;
            dataKind = type;
        }
        this.width = width;

        // An empty or null display name falls back to the name argument as passed, before
        // lowercasing, so name "OrderId" gives field name orderid but display name OrderId.
        if (displayName != null && displayName.length() > 0) {
            this.displayName = displayName;
        } else {
            this.displayName = name;
        }
    }

    /**
     * 返回XML
     * @return
     */
    public String toXml() {
        // A type outside the six handled ones leaves result empty, so only the displayname
        // fragment is returned.
        String result = "";
        if (type.equalsIgnoreCase("integer")) {
            result = "<FIELD attrname=\"" + this.name + "\" fieldtype=\"i4\" ";
        } else if (type.equalsIgnoreCase("float")) {
            result = "<FIELD attrname=\"" + this.name + "\" fieldtype=\"r8\" ";
        } else if (type.equalsIgnoreCase("string")) {
            // Only string fields emit a width; for example, name code with width 20 gives
            // attrname="code" fieldtype="string" width="20".
            result = "<FIELD attrname=\"" + this.name + "\" fieldtype=\"string\" width=\"" + this.width + "\" ";
        } else if (type.equalsIgnoreCase("date")) {
            result = "<FIELD attrname=\"" + this.name + "\" fieldtype=\"date\" ";
        } else if (type.equalsIgnoreCase("datetime")) {
            result = "<FIELD attrname=\"" + this.name + "\" fieldtype=\"datetime\" ";
        } else if (type.equalsIgnoreCase("bin.hex")) {
            result = "<FIELD attrname=\"" + this.name + "\" fieldtype=\"bin.hex\" Subtype=\"" + subtype + "\"";
        }

        result = result + " displayname=\"" + this.displayName + "\"/>";

        return result;
    }

    /**
     * 获得显示名称, 对用户可见的字段名称
     * @return
     */
    public String getDisplayname() {
        return displayName;
    }

    /**
     * 设置显示名称
     * @param displayname
     */
    public void setDisplayname(String displayname) {
        this.displayName = displayname;
    }

    /**
     * 获得字段名称
     * @return
     */
    public String getFieldname() {
        return this.name;
    }

    /**
     * 设置字段名称
     * @param fieldname
     */
    public void setFieldname(String fieldname) {
        if (fieldname != null && fieldname.length() > 0) {
            fieldname = fieldname.toLowerCase();
        }
        this.name = fieldname;
    }

    /**
     * 获得字段类型
     * @return
     */
    public String getFieldtype() {
        return this.type;
    }

    /**
     * 设置字段类型
     * @param fieldtype
     */
    public void setFieldtype(String fieldtype) {
        // Null or empty input defaults to string; any other input is lowercased first, so "DATE"
        // is stored as date.
        if (fieldtype != null && fieldtype.length() > 0) {
            fieldtype = fieldtype.toLowerCase();
        }
        else
        {
            fieldtype = "string";
        }
        if("Binary".equalsIgnoreCase(fieldtype))
        {
            this.subtype = "Binary";
            this.type = "bin.hex";
            dataKind = "Binary";
        } else
        if("Text".equalsIgnoreCase(fieldtype))
        {
            this.subtype = "Text";
            this.type = "bin.hex";
            dataKind = "Text";
        } else
        if ("Clob".equalsIgnoreCase(fieldtype)) {
            this.subtype = "Text";
            this.type = "bin.hex";
            dataKind = "Text";
        }
        else
        {
            this.type = fieldtype;
            dataKind = fieldtype;
        }
    }

    /**
     * 获得字段宽度
     * @return
     */
    public int getFieldwidth() {
        // Non-string types report -1 whatever width was set; for example, type integer with width
        // 10 returns -1.
        if ("string".equalsIgnoreCase(this.type)) {
            return this.width;
        }
        return -1;
    }

    /**
     * 设置字段宽度
     * @param fieldwidth
     */
    public void setFieldwidth(int fieldwidth) {
        this.width = fieldwidth;
    }

    public boolean isBinary()
    {
        return dataKind!=null?dataKind.equalsIgnoreCase("Binary"):false;
    }

    public boolean isText()
    {
        return dataKind!=null?dataKind.equalsIgnoreCase("Text"):false;
    }

    public boolean isClob()
    {
        return dataKind!=null?dataKind.equalsIgnoreCase("Clob"):false;
    }

    public String getSubtype()
    {
        return subtype;
    }
}
