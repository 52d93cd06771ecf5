/*
 * Holds one database row as a map from field name to string value and renders it as a single XML
 * element. Field names are lowercased on both set and get, so lookups ignore case. Binary columns
 * are stored as Base64 text and then handled like any other string field.
 */
package com.calvitro.report.datasource.sql;

import com.calvitro.report.data.DataSourceRecordFace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import sun.misc.BASE64Encoder;
import sun.misc.CharacterEncoder;

public class DataRecord implements DataSourceRecordFace {

    protected String tableName = null;

    private HashMap fields = new HashMap();

    public DataRecord() {
    }

    public void setFieldValue(String name, String value) {
        // Both "ID" and "id" map to the same key, so the later set overwrites the earlier one.
        name = name.toLowerCase();
        fields.put(name, value);
    }

    public String getFieldValue(String name) {
        name = name.toLowerCase();

        return (String) fields.get(name);
    }

    /**
     * A null stream leaves any existing value for the field unchanged.
     */
    public void loadBolbFieldValue(String name, InputStream is) {
        if (is == null) {
            return;
        }

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        CharacterEncoder b64 = new BASE64Encoder();
        String value = "";

        // on an encoding error the field is stored as an empty string
        try {
            // encodeBuffer reads the stream to its end, and the encoded text may contain line
            // breaks.
            b64.encodeBuffer(is, bo);

            value = bo.toString();
        } catch (Exception e) {
        } finally {
            try {
                bo.close();
            } catch (Exception e) {
            }
        }

        setFieldValue(name, value);
    }

    public String toXml() {
        StringBuffer sb = new StringBuffer();
        sb.append("<");

        String rowName = "ROW";
        // A tableName of "Orders" gives the element name "ROWorders". With null or empty, the name
        // is just "ROW".
        if (tableName != null && tableName.length() > 0)
            rowName += tableName.toLowerCase();
        sb.append(rowName);

        // Attributes come out in HashMap iteration order, not in the order the fields were set.
        Iterator it = fields.keySet().iterator();
        String fieldName = "", fieldVaule = "";
        while (it.hasNext()) {
            fieldName = (String) it.next();
            fieldVaule = (String) fields.get(fieldName);
            // A null value makes escapeAttribute return null, which is appended as the text null.
            sb.append(" " + fieldName + "=\"" + escapeAttribute(fieldVaule) + "\" ");
        }

        sb.append(">");
        sb.append("</" + rowName + ">");

        return sb.toString();
    }

    public HashMap getRecordData() {
        // Returns the live map, so changes made by the caller alter this record.
        return fields;
    }

    /**
     * For example, a<"b" becomes a&lt;&quot;b&quot;, which keeps the value valid inside a
     * double-quoted attribute.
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
