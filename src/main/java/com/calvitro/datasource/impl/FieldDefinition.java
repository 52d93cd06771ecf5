/*
 * Describes one data-source column (a lowercased name, a type string, a width and a display label)
 * and renders it as a self-closing FIELD XML element. The constructor and setFieldtype both fold
 * the types Binary and Text into bin.hex and keep the original kind in subtype, which toXml writes
 * as a Subtype attribute. toXml matches fieldtype case-insensitively, writing i4 for integer and
 * r8 for float, and adds a width only for string fields.
 */
package com.calvitro.datasource.impl;

import com.calvitro.report.data.DataSourceFieldFace;

public class FieldDefinition implements DataSourceFieldFace{
    private String fieldname = "";
    private String fieldtype = "";
    private int fieldwidth = 0;
    /**
     * Stays null unless the type was Binary or Text; hasSubtype tests exactly that.
     */
    private String subtype = null;
    private String displayname = "";

    public FieldDefinition () {
    }

  public FieldDefinition (String name, String type, int width, String displayName) {
    fieldname = name;
    // The name is lowercased, but the display-name fallback below uses the name as passed, so new
    // FieldDefinition("Amount", "float", 0, null) gives fieldname amount and displayname Amount.
    if (fieldname!=null) fieldname = fieldname.toLowerCase();
    if ("Binary".equalsIgnoreCase(type)) {
      subtype = "Binary";
      fieldtype = "bin.hex";
    }
    else if ("Text".equalsIgnoreCase(type)) {
      subtype = "Text";
      fieldtype = "bin.hex";
    }
    else
      fieldtype = type;

    fieldwidth = width;
    if (displayName!=null && displayName.length()>0) displayname = displayName;
    else displayname = name;
  }
    public String toXml() {
        String rel="";
        if (fieldtype.equalsIgnoreCase("integer"))
            rel = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"i4\" ";
        else if (fieldtype.equalsIgnoreCase("float"))
            rel = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"r8\" ";
        else if (fieldtype.equalsIgnoreCase("string"))
            rel = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"string\" width=\"" + fieldwidth + "\" ";
        else if (fieldtype.equalsIgnoreCase("date"))
            rel = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"date\" ";
            else if (fieldtype.equalsIgnoreCase("datetime"))
              rel = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"datetime\" ";
      else if (fieldtype.equalsIgnoreCase("bin.hex"))
        rel = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"bin.hex\" Subtype=\"" + subtype + "\"";

        rel += " displayname=\"" + displayname + "\"/" + ">";
        return rel;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public String getFieldname() {
        return fieldname;
    }

    public void setFieldname(String fieldname) {
        if (fieldname != null && fieldname.length() > 0)
            fieldname = fieldname.toLowerCase();

        this.fieldname = fieldname;
    }

    public String getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(String fieldtype) {
        if (fieldtype != null && fieldtype.length() > 0)
            fieldtype = fieldtype.toLowerCase();
        else
            fieldtype = "string";

      if ("Binary".equalsIgnoreCase(fieldtype)) {
        subtype = "Binary";
        this.fieldtype = "bin.hex";
      }
      else if ("Text".equalsIgnoreCase(fieldtype)) {
        subtype = "Text";
        this.fieldtype = "bin.hex";
      }
      else this.fieldtype = fieldtype;


    }

    public int getFieldwidth() {
        // Width counts only for string fields; any other type reports -1, whatever width was
        // stored.
        if ("string".equalsIgnoreCase(fieldtype)) return fieldwidth;
        else return -1;
    }

    public void setFieldwidth(int fieldwidth) {
        this.fieldwidth = fieldwidth;
    }

  public boolean hasSubtype() {
    return subtype!=null;
  }

  public String getSubtype() {
    return subtype;
  }
}
