/*
 * Holds one row as field-name-to-string pairs, with names lowercased on both write and read so
 * lookups ignore case. Stream content is Base64 encoded into an ordinary value, and toXml writes
 * all pairs as attributes of one ROW element.
 */
package com.calvitro.jdbc.procedure2;

import com.calvitro.report.data.DataSourceRecordFace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import sun.misc.BASE64Encoder;

public class RecordData implements DataSourceRecordFace {
    /**
     * 节点名称
     */
    protected String rowName = null;
    /**
     * 记录数据
     */
    private HashMap fieldValues = new HashMap();

    /**
     * 设置字段值
     * @param fieldName
     * @param value
     */
    public void setFieldValue(String fieldName, String value) {
        // fieldName must be non-null; a second value for the same name, in any case, replaces the
        // first.
        fieldName = fieldName.toLowerCase();
        this.fieldValues.put(fieldName, value);
    }

    /**
     * 获得字段值
     * @param fieldName
     * @return
     */
    public String getFieldValue(String fieldName) {
        fieldName = fieldName.toLowerCase();
        return (String)this.fieldValues.get(fieldName);
    }

    /**
     * 加载并设置字段数据 (Base64编码)
     * @param fieldName
     * @param is
     */
    public void loadBolbFieldValue(String fieldName, InputStream is) {
        if (is == null) {
            return;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        String value = "";
        // If encoding fails, the exception is dropped and an empty string is stored; only the
        // output buffer is closed here, and the input stream is left to the caller.
        try {
            BASE64Encoder be = new BASE64Encoder();
            be.encodeBuffer(is, os);
            value = os.toString();
        } catch (Exception ex) {

        } finally {
            try {
                os.close();
            } catch (Exception ex1) {
            }
        }
        this.setFieldValue(fieldName, value);
    }

    /**
     * 返回XML
     * @return
     */
    public String toXml() {
        //<ROWxx field1="" field2="" ...></ROWxx>
        StringBuffer buff = new StringBuffer("<");
        String rowName = "ROW";
        // A row name of Detail gives the element ROWdetail; without one the element is plain ROW.
        if (this.rowName != null && this.rowName.length() > 0) {
            rowName = rowName + this.rowName.toLowerCase();
        }
        buff.append(rowName);
        // Attribute order follows HashMap iteration rather than insertion order, and a null value
        // is written as the text null.
        Iterator it = this.fieldValues.keySet().iterator();
        String key = "";
        String value = "";
        while (it.hasNext()) {
            key = (String)it.next();
            value = (String)this.fieldValues.get(key);
            buff.append(" " + key + "=\"" + value + "\" ");
        }
        buff.append(">");
        buff.append("</" + rowName + ">");
        return buff.toString();
    }

    /**
     * 获得记录数据
     * @return
     */
    public HashMap getRecordData() {
        // Returns the live map, so entries callers put into it skip the lowercasing.
        return this.fieldValues;
    }
}
