/*
 * Holds one data row as a map from lowercased field names to string values. Values are set
 * directly or by reading a binary stream into Base64 text, and toXml writes the whole map as
 * attributes of one empty element. Lowercasing on both put and get makes field lookups
 * case-insensitive, and getRecordData exposes the same map that toXml reads.
 */
package com.calvitro.dataimport;

import com.calvitro.report.data.DataSourceRecordFace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import sun.misc.BASE64Encoder;
import sun.misc.CharacterEncoder;

/**
 * <p>
 * Title: 控制台报表应用<br>
 * Description:解析出每记录<br>
 * </p>
 */
public class DataSourceRecord2 implements DataSourceRecordFace {

    /**
     * No setter exists here, so only code in this package or a subclass can give a value that
     * changes the tag name in toXml.
     */
    protected String rowName = null;

    private HashMap fieldValues = new HashMap();

    // 存储字段名及对应的字段值
 
    public DataSourceRecord2() {
    }

    /**
     * 设置指定字段的字段值
     * 
     * @param fieldName
     *            字段名
     * @param fieldValue
     *            字段值
     */
    public void setFieldValue(String fieldName, String fieldValue) {
        // A null name fails here, because toLowerCase is called on it.
        fieldName = fieldName.toLowerCase();
        this.fieldValues.put(fieldName, fieldValue);
    }

    /**
     * 获取指定字段的字段值。
     * 
     * @param fieldName
     *            字段名。
     * 
     * @return 所获取的字段值。
     */
    public String getFieldValue(String fieldName) {
        fieldName = fieldName.toLowerCase();
        return (String) this.fieldValues.get(fieldName);
    }

    /**
     * 读取Blob数据，并且存储到指定字段中。
     * 
     * @param fieldName
     *            字段名。
     * @param blobInput
     *            Blob输入流。
     */
    public void loadBolbFieldValue(String fieldName, InputStream blobInput) {
        // With a null stream the field is left untouched rather than being set to an empty value.
        if (blobInput == null)
            return;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String  fieldValue = "";
        try {
            CharacterEncoder base64Encoder = new BASE64Encoder();
            // Reads the stream to its end and writes the bytes to baos as Base64 text. The output
            // is all ASCII, so the default-charset toString keeps it intact.
            base64Encoder.encodeBuffer(blobInput, baos);
            // If encoding throws, this assignment is skipped and the field is stored as "". The
            // exception itself is dropped.
            fieldValue = baos.toString();
        } catch (Exception err) {
            
        } finally {
            try{
                baos.close();
            }catch(Exception e1){
                
            }
        }
        
        this.setFieldValue(fieldName, fieldValue);
    }


    /***************************************************************************
     * Function: toXml();
     * ------------------------------------------------------------------------
     * 功能: 获取行的xml代码
     * 参数： 无
     * 返回: 每行的xml代码
     **************************************************************************/
    public String toXml() {
        StringBuffer resultXml = new StringBuffer("<");

        // The tag is "ROW" plus the lowercased rowName. For example, rowName "Data" gives <ROWdata
        // ...></ROWdata>, and a null or empty rowName gives plain ROW.
        String tagName = "ROW";
        if ((rowName != null) && (rowName.length() > 0)) {
            tagName += this.rowName.toLowerCase();
        }

        resultXml.append(tagName);
        // HashMap iteration order decides the attribute order, so it can differ from the order the
        // fields were set.
        Iterator iter = this.fieldValues.keySet().iterator();
        String fieldName = "";
        String fieldValue = "";
        while (iter.hasNext()) { // 循环每字段
            fieldName = (String) iter.next();
            fieldValue = (String) this.fieldValues.get(fieldName);
            // Only the value is escaped, and the key is written as stored. For example, a key
            // "qty" with value 5 gives qty="5" with a space on each side.
            resultXml.append(" " + fieldName + "=\"" + escapeAttribute(fieldValue) + "\" ");
        }

        resultXml.append(">");
        resultXml.append("</" + tagName + ">");
        return resultXml.toString();
    }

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
    
    /**
     * 获取行数据集合。
     * 
     * @return 存储数据的散列表。
     */
    public HashMap getRecordData(){
        // Returns the live map, so entries added through it appear in toXml. Keys put there
        // directly are not lowercased.
        return this.fieldValues;
    }    
}
