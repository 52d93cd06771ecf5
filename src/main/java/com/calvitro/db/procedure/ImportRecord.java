/*
 * Holds one imported row as field name/value strings, keyed by lower-cased names so that
 * setFieldValue and getFieldValue match whatever the case. Binary input is Base64-encoded into
 * text and then stored like any other value. toXml writes the row as one element named "ROW" plus
 * the lower-cased table name, with each field as an escaped attribute. getRecordData returns the
 * map this record uses itself.
 */
package com.calvitro.db.procedure;

import com.calvitro.report.data.DataSourceRecordFace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import sun.misc.BASE64Encoder;

public class ImportRecord 
implements DataSourceRecordFace

{
    /**
     * When null or empty, the element is named plain ROW; "Orders" gives ROWorders.
     */
    protected String tableName = null;
    
    /**
     * the hashmap containing the
     * fieldname / value pairs.
     * 
     */
    
    private HashMap fieldValues = new HashMap();
   
   /**
    * @param fieldName  name of field (as specified in field def) 
    * @param value      the fields value
    */
    
    public void setFieldValue(String fieldName, String value) 

    	{ fieldName = fieldName.toLowerCase();
    	  // Keys are lower-cased, so "Name" and then "NAME" leave a single entry holding the later
    	  // value.
    	  fieldValues.put(fieldName,value);
        }

    /**
    * @param fieldName  name of field 
    */
        
    public String getFieldValue(String fieldName) 

    	{ fieldName = fieldName.toLowerCase();
    	  return (String) fieldValues.get(fieldName);
    	}
    
    
    /**
     * Loads a binary field value.
     * 
     * @param fieldName     name of string field
     * @param instream      the binary stream to insert
     */
   
   public void loadBolbFieldValue(String fieldName, InputStream instream) 

    	{ if (instream == null) return;
    	  ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    	  String fieldValue = "";
    	  try
    	  { BASE64Encoder encoder = new BASE64Encoder();
   		  encoder.encodeBuffer(instream,byteOut);
   		  fieldValue = byteOut.toString();
   		} catch(Exception e)
   		{ } finally
   		{ try
   		  { byteOut.close();
   		  } catch(Exception ex)
   		  {}
   		}
    	  // If encoding throws, the empty string is still stored and replaces any earlier value.
    	  this.setFieldValue(fieldName,fieldValue);
        }
   
    /**
     * returns a xml string representation of the record.
     * 
     * @return String converted record
     * 
     */
    
    public String toXml()
    
       { StringBuffer xml = new StringBuffer("<");
    	 String root = "ROW";
    	 if ((tableName != null) && (tableName.length()>0))
    	  { root += tableName.toLowerCase();
    	  }
         xml.append(root);
         // Attributes come out in HashMap iteration order, not insertion order.
         Iterator keys = fieldValues.keySet().iterator();
         String key = "";
         String value = "";
         while(keys.hasNext())
         { key = (String) keys.next();
           value = (String) fieldValues.get(key);
           xml.append(" " + key + "=\"" + escapeAttribute(value) + "\" ");
         }
         xml.append(">");
         // The element has no content, so a table "Orders" with id 7 gives <ROWorders id="7"
         // ></ROWorders>.
         xml.append("</" + root +">");
         return(xml.toString());
       }
    
    public HashMap getRecordData()

       { return fieldValues;
    	}

    private static String escapeAttribute(String value)

       { if (value == null) return "null";
         StringBuffer out = new StringBuffer(value.length());
         for (int i = 0; i < value.length(); i++)
         { char c = value.charAt(i);
           switch (c)
           { case '&': out.append("&amp;"); break;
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
