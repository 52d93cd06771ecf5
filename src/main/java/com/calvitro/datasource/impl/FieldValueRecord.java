/*
 * Holds one data row as a map from lowercased field name to string value, and serializes it as a
 * single XML element with one attribute per field. Binary columns are read from a stream and
 * stored as Base64 text in the same map.
 */
package com.calvitro.datasource.impl;

import com.calvitro.report.data.DataSourceRecordFace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import sun.misc.BASE64Encoder;

public class FieldValueRecord
    implements DataSourceRecordFace{

  protected String tableName = null;
  private HashMap  fieldValues = new HashMap();

  public void setFieldValue (String field, String value) {
    // Keys are lowercased on both write and read, so Name and name address the same entry.
    field = field.toLowerCase();
    fieldValues.put(field, value);
  }

  public String getFieldValue (String name) {
    name=name.toLowerCase();
    return (String) fieldValues.get(name);
  }

  public void loadBolbFieldValue(String fieldName, InputStream is) {
    // Eject if null
    if (is == null) {
      return;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    String ret = "";
    try {
      BASE64Encoder enc = new BASE64Encoder();
      enc.encodeBuffer(is, baos);
      ret = baos.toString();
    } catch (Exception e) {
    } finally {
      try {
        baos.close();
      } catch (Exception ed) {}
    }
    // If encoding throws, the exception is swallowed and the text written so far, possibly empty,
    // is stored.
    setFieldValue(fieldName, ret);

  }
    public String toXml () {
      StringBuffer rel = new StringBuffer("<");
      //try create the table name for this recond
       String tabNam = "ROW";
       // The element name is ROW followed by the lowercased table name, so table Orders gives
       // ROWorders.
       if (tableName!=null && tableName.length()>0) tabNam += tableName.toLowerCase();
      rel.append(tabNam);

      Iterator i = fieldValues.keySet().iterator();
      String name="";
      String value="";
      while (i.hasNext()) {
	name = (String) i.next();
	value = (String) fieldValues.get(name);
	rel.append (" " + name + "=\"" + value + "\" ");
      }
      rel.append (">");
      rel.append ("</" + tabNam + ">");
      return rel.toString();
    }

/**
 * Returns the entire field:value map for this record
 */
    public HashMap getRecordData() {
         // The live map is returned, so changes to it change this record.
         return fieldValues;
    }

}
