/*
 * Holds one row of named string values and renders it as a single XML element whose attributes are
 * the fields. Names are lowercased on every set and get, so lookups ignore case, and setting a
 * differently cased name replaces the earlier value. Binary content enters through
 * loadBolbFieldValue as Base64 text, and toXml passes every name and value through escapeXml.
 */
package com.calvitro.jdbc.procedure;

import com.calvitro.report.data.DataSourceRecordFace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import sun.misc.BASE64Encoder;

public class DataRecord implements DataSourceRecordFace {
	
	/**
	 * When non-empty, its lowercased form is appended to ROW to name the element built by toXml.
	 */
	protected String tableName = null;
	
	private HashMap fieldValues = new HashMap();
	
	
	public void setFieldValue(String name,String value) {
		name = name.toLowerCase();
		fieldValues.put(name,value);
	}
	
	public String getFieldValue(String name) {
		name = name.toLowerCase();
		String value = (String) fieldValues.get(name);
		return value;
	}
	

	
   // stores the stream's content as Base64 text
   public void loadBolbFieldValue(String name,InputStream ins){
       if( ins==null ) return ;
       ByteArrayOutputStream bs = new ByteArrayOutputStream();
       String fieldvalue = "";
       try{
       	   BASE64Encoder encoder = new BASE64Encoder();
           // The value is assigned only after encoding completes, so an exception stores the empty
           // string; a null stream returns early and leaves the field untouched.
           encoder.encodeBuffer(ins, bs);
           fieldvalue = bs.toString();   
       }catch(Exception ex){
       }finally{
           try {
              bs.close();
           }
           catch (Exception ex) {
           }
       }
       setFieldValue(name, fieldvalue);
   }
	
	
	public String toXml() {
		StringBuffer detail = new StringBuffer();
		String lastElement = "ROW";
		detail.append("<");
		
		// Example: tableName Orders with one field qty=5 gives <ROWorders qty="5" ></ROWorders>.
		if (tableName != null && tableName.length() > 0) {
			lastElement =  lastElement + tableName.toLowerCase();
		}
		
		detail.append(lastElement);
		String key = "";
		String fieldValue ="";
		// Attribute order follows HashMap iteration, not the order in which fields were set.
		Iterator itr = fieldValues.keySet().iterator();
		while(itr.hasNext()) {
			key = (String) itr.next();
			fieldValue = (String) fieldValues.get(key); 
			detail.append(" "+ escapeXml(key)+"=\""+escapeXml(fieldValue)+"\" ");
		}
		detail.append(">");
		detail.append("</"+lastElement+">");
		
		return detail.toString();
	}
	
	private static String escapeXml(String s){
		if(s==null) return null;
		StringBuffer sb = new StringBuffer(s.length());
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			switch(c){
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
	 * Returns the live map, so changes made through it alter this record.
	 */
	public HashMap getRecordData() {
	   return fieldValues;	
	}

}
