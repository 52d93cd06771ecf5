/*
 * Describes one SQL result column as a field entry in an XML field list. The constructor or
 * setters normalize the name to lower case and fold the SQL types Binary and Text into the single
 * type bin.hex, remembering which one in subtype. toXml then turns the stored name, type, width,
 * subtype and display name into one self-closing FIELD element.
 */
package com.calvitro.report.datasource.sql;

import com.calvitro.report.data.DataSourceFieldFace;

public class FieldDefinition implements DataSourceFieldFace {

    private String fieldName = "";

    private String fieldType = "";

    private int fieldWidth = 0;

    /**
     * Stays null unless a Binary or Text type was supplied; hasSubtype tests exactly this.
     */
    private String subtype = null;

    private String displayName = "";

    public FieldDefinition() {
    }

    public FieldDefinition(String name, String sqltype,
            int sqlwidth, String displayName) {
        fieldName = name;

        if (fieldName != null) {
            fieldName = fieldName.toLowerCase();
        }

        // The type comparison ignores case, so "BINARY" or "text" also becomes bin.hex; any other
        // type is stored exactly as given.
        if ("Binary".equalsIgnoreCase(sqltype)) {
            subtype = "Binary";
            fieldType = "bin.hex";
        } else if ("Text".equalsIgnoreCase(sqltype)) {
            subtype = "Text";
            fieldType = "bin.hex";
        } else {
            fieldType = sqltype;
        }

        fieldWidth = sqlwidth;
        // An empty or null display name falls back to the name as passed in, before lower-casing:
        // for ("OrderID", "Text", 0, "") the display name is "OrderID" while fieldName is
        // "orderid".
        if (displayName != null && displayName.length() > 0)
            this.displayName = displayName;
        else
            this.displayName = name;
    }

    public String toXml() {
        String strXml = "";

        // Known types map to short codes (integer to i4, float to r8), and only string writes a
        // width attribute.
        if (fieldType.equalsIgnoreCase("integer")) {
            strXml = "<FIELD attrname=\"" + fieldName
                    + "\" fieldtype=\"i4\" ";
        } else if (fieldType.equalsIgnoreCase("float")) {
            strXml = "<FIELD attrname=\"" + fieldName
                    + "\" fieldtype=\"r8\" ";
        } else if (fieldType.equalsIgnoreCase("string")) {
            strXml = "<FIELD attrname=\"" + fieldName
                    + "\" fieldtype=\"string\" width=\"" + fieldWidth
                    + "\" ";
        } else if (fieldType.equalsIgnoreCase("date")) {
            strXml = "<FIELD attrname=\"" + fieldName
                    + "\" fieldtype=\"date\" ";
        } else if (fieldType.equalsIgnoreCase("datetime")) {
            strXml = "<FIELD attrname=\"" + fieldName
                    + "\" fieldtype=\"datetime\" ";
        } else if (fieldType.equalsIgnoreCase("bin.hex")) {
            // Continuing the example above, this yields <FIELD attrname="orderid"
            // fieldtype="bin.hex" Subtype="Text" displayname="OrderID"/>.
            strXml = "<FIELD attrname=\"" + fieldName
                    + "\" fieldtype=\"bin.hex\" Subtype=\"" + subtype
                    + "\"";
        } else {
            // An unrecognized type is written through unchanged, apart from escaping of XML
            // special characters.
            strXml = "<FIELD attrname=\"" + fieldName
                    + "\" fieldtype=\"" + escapeAttribute(fieldType) + "\" ";
        }

        strXml += " displayname=\"" + escapeAttribute(displayName) + "\"/>";

        return strXml;
    }

    public String getDisplayname() {
        return displayName;
    }

    public void setDisplayname(String newDisplayName) {
        displayName = newDisplayName;
    }

    public String getFieldname() {
        return fieldName;
    }

    public void setFieldname(String newFieldName) {
        if (newFieldName != null && newFieldName.length() > 0) {
            newFieldName = newFieldName.toLowerCase();
        }
        fieldName = newFieldName;
    }

    public String getFieldtype() {
        return fieldType;
    }

    /**
     * A null or empty type defaults to "string". Lower-casing happens before the Binary/Text test,
     * which still matches because it ignores case.
     */
    public void setFieldtype(String newFieldType) {
        if (newFieldType != null && newFieldType.length() > 0) {
            newFieldType = newFieldType.toLowerCase();
        } else {
            newFieldType = "string";
        }

        if ("Binary".equalsIgnoreCase(newFieldType)) {
            subtype = "Binary";
            fieldType = "bin.hex";
        } else if ("Text".equalsIgnoreCase(newFieldType)) {
            subtype = "Text";
            fieldType = "bin.hex";
        } else {
            fieldType = newFieldType;
        }
    }

    /**
     * Width only has meaning for string fields; every other type reports -1 regardless of the
     * stored width.
     */
    public int getFieldwidth() {
        if ("string".equalsIgnoreCase(fieldType)) {
            return fieldWidth;
        } else {
            return -1;
        }
    }

    public void setFieldwidth(int newFieldWidth) {
        fieldWidth = newFieldWidth;
    }

    public boolean hasSubtype() {
        return (subtype != null);
    }

    public String getSubtype() {
        return subtype;
    }

    /**
     * Replaces the five XML special characters with their entities, so that quotes in a value
     * cannot end the attribute early; for example a"b becomes a&quot;b.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer out = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }
}
