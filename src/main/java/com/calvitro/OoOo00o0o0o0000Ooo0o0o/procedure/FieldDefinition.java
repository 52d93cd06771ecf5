/*
 * Describes one report field and renders it as a FIELD XML element. The constructor and setters
 * normalize their input: names are stored in lower case, and "Binary" or "Text" types are stored
 * as bin.hex with the original kind kept as a subtype. toXml then maps the stored type to the
 * attribute values it writes, escaping the name, display text and any passed-through type.
 */
package com.calvitro.OoOo00o0o0o0000Ooo0o0o.procedure;

import com.calvitro.report.data.DataSourceFieldFace;

public class FieldDefinition
  implements DataSourceFieldFace
{
  private String fieldName = "";
  private String fieldType = "";
  private int width = 0;
  /**
   * Null until a Binary or Text type is given; hasSubtype tests it, and toXml writes it for
   * bin.hex fields.
   */
  private String subtype = null;
  private String displayName = "";

  public FieldDefinition()
  {
  }

  public FieldDefinition(String fieldName, String fieldType, int width, String displayName) {
    this.fieldName = fieldName;
    if (this.fieldName != null) {
      this.fieldName = this.fieldName.toLowerCase();
    }
    if ("Binary".equalsIgnoreCase(fieldType))
    {
      this.subtype = "Binary";
      this.fieldType = "bin.hex";
    }
    else if ("Text".equalsIgnoreCase(fieldType))
    {
      this.subtype = "Text";
      this.fieldType = "bin.hex";
    } else {
      this.fieldType = fieldType;
    }
    this.width = width;

    // Falls back to the fieldName argument as passed, so a constructor-given "Amount" keeps its
    // case here while the stored name becomes "amount".
    if ((displayName != null) && (displayName.length() > 0))
      this.displayName = displayName;
    else
      this.displayName = fieldName;
  }

  public String toXml()
  {
    String xml = "";
    String name = escapeXml(this.fieldName);
    // Types are matched case-insensitively: integer becomes i4 and float becomes r8, and only
    // string also writes its width; unknown types pass through escaped.
    if (this.fieldType.equalsIgnoreCase("integer")) {
      xml = "<FIELD attrname=\"" + name + "\" fieldtype=\"i4\" ";
    }
    else if (this.fieldType.equalsIgnoreCase("float")) {
      xml = "<FIELD attrname=\"" + name + "\" fieldtype=\"r8\" ";
    }
    else if (this.fieldType.equalsIgnoreCase("string")) {
      xml = "<FIELD attrname=\"" + name + "\" fieldtype=\"string\" width=\"" + this.width + "\" ";
    }
    else if (this.fieldType.equalsIgnoreCase("date")) {
      xml = "<FIELD attrname=\"" + name + "\" fieldtype=\"date\" ";
    }
    else if (this.fieldType.equalsIgnoreCase("datetime")) {
      xml = "<FIELD attrname=\"" + name + "\" fieldtype=\"datetime\" ";
    }
    else if (this.fieldType.equalsIgnoreCase("bin.hex")) {
      // No trailing space here, but the displayname text added below begins with one, so the
      // attributes stay separated.
      xml = "<FIELD attrname=\"" + name + "\" fieldtype=\"bin.hex\" Subtype=\"" + this.subtype + "\"";
    }
    else {
      xml = "<FIELD attrname=\"" + name + "\" fieldtype=\"" + escapeXml(this.fieldType) + "\" ";
    }

    xml = xml + " displayname=\"" + escapeXml(this.displayName) + "\"/>";
    return xml;
  }

  /**
   * Replaces the five XML special characters with entities, so a name like a<b is written as
   * a&lt;b; null input returns null.
   */
  private static String escapeXml(String text)
  {
    if (text == null) {
      return null;
    }
    StringBuffer out = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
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

  public String getDisplayname() {
    return this.displayName;
  }
  public void setDisplayname(String displayName) {
    this.displayName = displayName;
  }
  public String getFieldname() {
    return this.fieldName;
  }
  public void setFieldname(String fieldName) {
    if ((fieldName != null) && (fieldName.length() > 0)) {
      fieldName = fieldName.toLowerCase();
    }
    this.fieldName = fieldName;
  }

  public String getFieldtype() {
    return this.fieldType;
  }

  public void setFieldtype(String fieldType) {
    if ((fieldType != null) && (fieldType.length() > 0)) {
      fieldType = fieldType.toLowerCase();
    }
    else {
      // A null or empty type defaults to string, which also makes getFieldwidth return the stored
      // width.
      fieldType = "string";
    }
    if ("Binary".equalsIgnoreCase(fieldType))
    {
      this.subtype = "Binary";
      this.fieldType = "bin.hex";
    }
    else if ("Text".equalsIgnoreCase(fieldType))
    {
      this.subtype = "Text";
      this.fieldType = "bin.hex";
    } else {
      this.fieldType = fieldType;
    }
  }
  public int getFieldwidth() {
    // Width only applies to string fields; every other type reports -1, even though setFieldwidth
    // stores any value.
    if ("string".equalsIgnoreCase(this.fieldType)) {
      return this.width;
    }
    return -1;
  }

  public void setFieldwidth(int width)
  {
    this.width = width;
  }

  public boolean hasSubtype()
  {
    return this.subtype != null;
  }

  public String getSubtype() {
    return this.subtype;
  }
}
