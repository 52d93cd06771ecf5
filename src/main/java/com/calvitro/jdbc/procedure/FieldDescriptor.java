/*
 * Describes one column of a data source: its name, type, width, display name and an optional
 * subtype. It also renders that column as a FIELD XML element. Both the constructor and
 * setFieldtype fold the types Binary and Text into bin.hex and keep the original kind as the
 * subtype. toXml maps the stored type to a fieldtype attribute, adds a width only for strings and
 * a subtype only for bin.hex, and escapes the name and display name.
 */
package com.calvitro.jdbc.procedure;

import com.calvitro.report.data.DataSourceFieldFace;

public class FieldDescriptor implements DataSourceFieldFace{
	private String  fieldName= "";
	private String  fieldType = "";
	private int fieldWidth = 0;
	/**
	 * Stays null unless the type was Binary or Text; hasSubtype tests exactly this.
	 */
	private String subtype = null;
	private String displayName = "";

	public FieldDescriptor(){		
	}
	
	public FieldDescriptor(String fName, String fType, int fWidth,String dispName){
		fieldName = fName;
		
		if(fieldName!=null) {
			fieldName= fieldName.toLowerCase();	
		}
		
		if("Binary".equalsIgnoreCase(fType)) {
		    	subtype = "Binary";
		    	fieldType = "bin.hex"; 
		}else if("Text".equalsIgnoreCase(fType)) {
			subtype = "Text";
			fieldType = "bin.hex"; //text is stored as "bin.hex" with subtype Text
		}else {			
			// Other types keep their original case; toXml and getFieldwidth compare them ignoring
			// case.
			fieldType= fType;
		}
		
		fieldWidth  = fWidth;		
		// without a display name the field name as given is shown
		if(dispName!=null && dispName.length()>0)
			displayName = dispName;
		else
			displayName = fName;
	}
	
	public String toXml(){
		String line = "";
		String fieldName = escapeXml(this.fieldName);
		String displayName = escapeXml(this.displayName);
		// Example: a descriptor built with ("Qty", "integer", 0, null) yields <FIELD
		// attrname="qty" fieldtype="i4"  displayname="Qty"/>, because the display name falls back
		// to the name before lowercasing.
		if(fieldType.equalsIgnoreCase("integer")){
			line = "<FIELD attrname=\"" + fieldName + "\" fieldtype=\"i4\" ";			
		}else if(fieldType.equalsIgnoreCase("float")) {
			line = "<FIELD attrname=\"" + fieldName +  "\" fieldtype=\"r8\" ";
		}else if(fieldType.equalsIgnoreCase("string")) {
			line = "<FIELD attrname=\"" + fieldName +  "\" fieldtype=\"string\" width=\"" + fieldWidth +  "\" ";
		}else if(fieldType.equalsIgnoreCase("date")) {
			line = "<FIELD attrname=\"" + fieldName +  "\" fieldtype=\"date\" ";
		}else if(fieldType.equalsIgnoreCase("datetime")) {
			line = "<FIELD attrname=\"" + fieldName +  "\" fieldtype=\"datetime\" ";
		}else if(fieldType.equalsIgnoreCase("bin.hex")) {
			line = "<FIELD attrname=\"" + fieldName +  "\" fieldtype=\"bin.hex\" Subtype=\"" + subtype +"\"" ;
		}
		
			line += 	" displayname=\"" + displayName +  "\"/>";
		return line;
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
	
	
	public String getDisplayname(){
		return displayName;
	}
	public void setDisplayname(String s){
		displayName=s;
	}
	
	public String getFieldname(){
		return fieldName;
	}
	public void setFieldname(String n){
		if(n!=null && n.length()>0) 
			n= n.toLowerCase();
		fieldName = n;
	}
	
	public String getFieldtype(){
		return fieldType;
	}
	public void setFieldtype(String n){
		// Unlike the constructor, this lowercases the type and uses string for a null or empty
		// one.
		if(n!=null && n.length()>0) 
			n= n.toLowerCase();
		else
			n= "string";
		if("Binary".equalsIgnoreCase(n)) {
	    	subtype = "Binary";
	    	fieldType = "bin.hex"; 
	    }else if("Text".equalsIgnoreCase(n)) {
	    	subtype = "Text";
	    	fieldType = "bin.hex"; 
	    }else{
	    	fieldType= n;	
	    }
	    
	}
	
	/**
	 * Reports the stored width only for string fields and -1 for every other type, matching toXml,
	 * which writes a width only for strings.
	 */
	public int getFieldwidth(){
		if("string".equalsIgnoreCase(fieldType) ) {
			return fieldWidth;
		}else{
			return -1;
		}
	}
	public void setFieldwidth(int n){
		fieldWidth = n;
	}
	
	public boolean hasSubtype(){
		return (subtype!=null);		
	}
	
	public String getSubtype(){
		return subtype;
	}
	
}
