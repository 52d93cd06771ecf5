/*
 * Holds one data-source record as a map from lowercased field names to string values, and renders
 * it as a single XML element whose attributes are those fields. Binary stream content is turned
 * into Base64 text before it is stored, so every value stays a string that toXml can escape.
 */
package com.calvitro.OoOo00o0o0o0000Ooo0o0o.procedure;

import com.calvitro.report.data.DataSourceRecordFace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import sun.misc.BASE64Encoder;
import sun.misc.CharacterEncoder;

public class FieldMapRecord implements DataSourceRecordFace
{
  protected String recordName = null;
  private HashMap fields = new HashMap();

  public void setFieldValue(String fieldName, String value)
  {
    // Lowercasing on both set and get makes names case-insensitive, so "Name" and "NAME" share one
    // entry.
    fieldName = fieldName.toLowerCase();

    this.fields.put(fieldName, value);
  }

  public String getFieldValue(String fieldName) {
    fieldName = fieldName.toLowerCase();
    String value = (String)this.fields.get(fieldName);

    return value;
  }

  public void loadBolbFieldValue(String fieldName, InputStream input)
  {
    // A null stream leaves any existing value for the field untouched.
    if (input == null) {
      return;
    }
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // If encoding throws, this empty string is what gets stored.
    String encoded = "";
    try
    {
      // Binary content is stored as Base64 text
      CharacterEncoder encoder = new BASE64Encoder();
      encoder.encodeBuffer(input, buffer);

      encoded = buffer.toString();
    }
    catch (Exception encodeError)
    {
    }
    finally
    {
      try
      {
        buffer.close();
      }
      catch (Exception closeError)
      {
      }
    }

    setFieldValue(fieldName, encoded);
  }

  public String toXml()
  {
    StringBuffer xml = new StringBuffer("<");
    String tagName = "ROW";
    if ((this.recordName != null) && (this.recordName.length() > 0)) {
      // The lowercased name is appended with no separator, so recordName "Emp" gives the tag
      // "ROWemp".
      tagName = tagName + this.recordName.toLowerCase();
    }

    xml.append(tagName);

    // Attributes follow HashMap iteration order, which is not insertion order.
    Iterator keyIterator = this.fields.keySet().iterator();
    String key = "";
    String value = "";
    while (keyIterator.hasNext())
    {
      key = (String)keyIterator.next();
      value = (String)this.fields.get(key);
      xml.append(" " + key + "=\"" + escapeXml(value) + "\" ");
    }

    xml.append(">");
    xml.append("</" + tagName + ">");
    return xml.toString();
  }

  public HashMap getRecordData()
  {
    // Returns the live map, so callers' changes show up in this record and skip the lowercasing.
    return this.fields;
  }

  private static String escapeXml(String text)
  {
    if (text == null) {
      return null;
    }
    StringBuffer out = new StringBuffer(text.length());
    // Each of the five special characters becomes its entity, so a<b yields a&lt;b.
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
}
