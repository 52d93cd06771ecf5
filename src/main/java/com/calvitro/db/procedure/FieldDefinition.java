/*
 * Describes one data-source column (lower-cased name, type, width and display name) and renders it
 * as a single FIELD XML element. The requested types Binary, Text and Clob are all stored as the
 * type bin.hex, and the requested kind is kept in subtype and kind. isBinary, isText and isClob
 * test kind. toXml maps the stored type onto attribute codes and escapes the values through
 * escapeAttribute.
 */
package com.calvitro.db.procedure;

import com.calvitro.report.data.DataSourceFieldFace;

public class FieldDefinition 
implements DataSourceFieldFace 
{
   private String fieldname = "";
   private String fieldtype = "";
   private int fieldwidth= 0;
   /**
    * Stays null unless the type was mapped to bin.hex; toXml writes it as the Subtype attribute.
    */
   private String subtype = null;
   /**
    * Holds the requested kind (Binary, Text, Clob or the raw type), and the is* methods test it.
    */
   private String kind = null;
   private String displayname = "";
   
   public FieldDefinition()
	{
	}
	
   public FieldDefinition(String fieldname,String fieldtype,int fieldwidth, String displayname) 
   
	{ this.fieldname = fieldname;
	// A null name is left null; any other name is lower-cased.
	if (this.fieldname != null)
	  { this.fieldname = this.fieldname.toLowerCase();
	  }
	  // The match ignores case, so "binary" and "BINARY" also become bin.hex with subtype Binary.
	  if ("Binary".equalsIgnoreCase(fieldtype))
	  	{ this.subtype = "Binary";
	  	  this.fieldtype = "bin.hex";
	  	  this.kind = "Binary";
	  	}
	  else
	  {
  	   if ("Text".equalsIgnoreCase(fieldtype))
	  	{ this.subtype = "Text";
	  	  this.fieldtype = "bin.hex";
	  	  this.kind = "Text";
	  	}
	  else
	   if ("Clob".equalsIgnoreCase(fieldtype))
	  	{ this.subtype = "Text";
	  	  this.fieldtype = "bin.hex";
	  	  this.kind = "Clob";
	  	}
	  else
	  { this.fieldtype = fieldtype;
	    this.kind = fieldtype;
	  }
	  }
	  this.fieldwidth = fieldwidth;
	  // The fallback uses the parameter as passed, so "OrderId" becomes the display name while
	  // fieldname is "orderid".
	  if ((displayname != null) && (displayname.length() > 0))
		{ this.displayname = displayname;
		} else
		{ this.displayname = fieldname;
		}

   }
    
    public String toXml()
    
    {	String xml = "";
    	// These escaped locals shadow the fields only inside this method.
    	String fieldname = escapeAttribute(this.fieldname);
    	String displayname = escapeAttribute(this.displayname);
    	if (fieldtype.equalsIgnoreCase("integer"))
    		
    		{
    			xml = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"i4\" ";
			}
			else
			if (fieldtype.equalsIgnoreCase("float"))
				
			{
				xml = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"r8\" ";
			}
			else
			if (fieldtype.equalsIgnoreCase("string"))
				
			{
				xml = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"string\" width=\"" + fieldwidth + "\" ";
			} 
			else
			if (fieldtype.equalsIgnoreCase("date"))
				
			{
				xml = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"date\" ";
			} 
			else
			if (fieldtype.equalsIgnoreCase("datetime"))
				
			{
				xml = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"datetime\" ";
			} else   // Blob
			if (fieldtype.equalsIgnoreCase("bin.hex"))
			{
				xml = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"bin.hex\" Subtype=\"" + subtype + "\"";
		  }
			else
			{
				// Unrecognised types are written through escaped.
				xml = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"" + escapeAttribute(fieldtype) + "\" ";
			}
		  xml = xml + " displayname=\"" + displayname + "\"/>";
         
         return xml;
       } 
   
    
	public String getDisplayname() 
	
	{	return displayname;
	}

	public void setDisplayname(String displayname)
		
	{	this.displayname = displayname;
		
	}

	public String getFieldname() 
	
	{  return fieldname;
	}

	public void setFieldname(String fieldname)
		
	{ if ((fieldname != null) && (fieldname.length() > 0))
	  { fieldname = fieldname.toLowerCase();
	  }
	  this.fieldname = fieldname;
	  
	}

	/* (non-Javadoc)
	 * @see com.calvitro.report.data.DataSourceFieldFace#getFieldtype()
	 */
	public String getFieldtype()
		
	{
		
		return fieldtype;
		
	}

	public void setFieldtype(String fieldtype) 
	
	{	
		// A null or empty type defaults to "string"; other types are lower-cased first, unlike in
		// the constructor.
		if ((fieldtype != null) && (fieldtype.length() > 0))
		{ fieldtype = fieldtype.toLowerCase();
		}
		else
		{ fieldtype = "string";
		}
	    if ("Binary".equalsIgnoreCase(fieldtype))
  	    { this.subtype = "Binary";
  	      this.fieldtype = "bin.hex";
  	      this.kind = "Binary";
  	    }
  	    else
       	if ("Text".equalsIgnoreCase(fieldtype))
  	    { this.subtype = "Text";
  	      this.fieldtype = "bin.hex";
  	      this.kind = "Text";
  	    }
  	    else
	    if ("Clob".equalsIgnoreCase(fieldtype))
  	    { this.subtype = "Text";
  	      this.fieldtype = "bin.hex";
  	      this.kind = "Text";
  	    }
  	    else
  	    { this.fieldtype = fieldtype;
  	      this.kind = fieldtype;
  	    }
		
	}

	public int getFieldwidth() 
	
	{	if ("string".equalsIgnoreCase(fieldtype))
		{  return fieldwidth;
		}
		else
		{ return -1;
		}
	}

	public void setFieldwidth(int fieldwidth) 
	
	{	this.fieldwidth = fieldwidth;
		
	}
	
	public boolean isBinary()
	
	{ return (kind != null && kind.equalsIgnoreCase("Binary"));
	}
	
	public boolean isText()
	
	{ return (kind != null && kind.equalsIgnoreCase("Text"));
	}
	
	public boolean isClob()
	
	{ return (kind != null && kind.equalsIgnoreCase("Clob"));
	}
	
   /**
    * The text or binary subtype of the blob
    */
   
   public String getSubtype ()
   
   { return subtype;
   }

   private static String escapeAttribute(String value)

   { if (value == null) return "null";
     StringBuffer out = new StringBuffer(value.length());
     for (int i = 0; i < value.length(); i++)
     { char c = value.charAt(i);
       // Each of the five XML-special characters is replaced by its entity; all others are copied.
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
