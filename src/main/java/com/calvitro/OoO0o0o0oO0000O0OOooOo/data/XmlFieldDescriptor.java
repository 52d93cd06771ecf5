/*
 * Describes one data-source field and renders it as a single FIELD element. The constructor and
 * the setters lowercase the field name and fold the types "Binary" and "Text" into the type
 * "bin.hex", keeping the original kind as the subtype. toXml maps the stored type to a fieldtype
 * code (integer to i4, float to r8). It adds a width attribute only for strings and a Subtype
 * attribute only for bin.hex.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.data;

import com.calvitro.report.data.DataSourceFieldFace;

public class XmlFieldDescriptor implements DataSourceFieldFace {
	private String fieldname = "";
	private String fieldtype = "";
	private int fieldwidth = 0;
	/**
	 * Stays null unless the type was given as Binary or Text, which is what hasSubtype reports.
	 */
	private String subtype = null;
	private String displayname = "";

	public XmlFieldDescriptor() {
		super();
	}

	public XmlFieldDescriptor(String fname, String ftype, int fwidth, String dname) {
		super();
		fieldname = fname;
		if (fieldname != null)
			fieldname = fieldname.toLowerCase();
		// Types match ignoring case, so "BINARY" gives fieldtype "bin.hex" with subtype "Binary";
		// any other type is stored exactly as passed, case included.
		if ("Binary".equalsIgnoreCase(ftype)) {
			subtype = "Binary";
			fieldtype = "bin.hex";
		} else if ("Text".equalsIgnoreCase(ftype)) {
			subtype = "Text";
			fieldtype = "bin.hex";
		} else {
			fieldtype = ftype;
		}
		fieldwidth = fwidth;
		// the display name falls back to the field name as passed in, not lowercased
		if (dname == null || dname.length() <= 0)
			displayname = fname;
		else
			displayname = dname;
	}

	public String toXml() {
		String xmlString = "";
		// Example: a field built as ("Amount", "float", 0, null) renders with attrname "amount",
		// fieldtype "r8" and displayname "Amount".
		if (fieldtype.equalsIgnoreCase("integer"))
			xmlString = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"i4\" ";
		else if (fieldtype.equalsIgnoreCase("float"))
			xmlString = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"r8\" ";
		else if (fieldtype.equalsIgnoreCase("string"))
			xmlString = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"string\" width=\"" + fieldwidth + "\" ";
		else if (fieldtype.equalsIgnoreCase("date"))
			xmlString = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"date\" ";
		else if (fieldtype.equalsIgnoreCase("datetime"))
			xmlString = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"datetime\" ";
		else if (fieldtype.equalsIgnoreCase("bin.hex"))
			xmlString = "<FIELD attrname=\"" + fieldname + "\" fieldtype=\"bin.hex\" Subtype=\"" + subtype + "\"";
		// The display name is appended whichever type branch ran.
		xmlString = xmlString + " displayname=\"" + displayname + "\"/>";
		return xmlString;
	}

	public String getDisplayname() {
		return displayname;
	}

	public void setDisplayname(String string) {
		displayname = string;
	}

	public String getFieldname() {
		return fieldname;
	}

	/**
	 * Null and empty names are stored as given, without lowercasing.
	 */
	public void setFieldname(String string) {
		if (string != null && string.length() > 0)
			string = string.toLowerCase();
		fieldname = string;
	}

	public String getFieldtype() {
		return fieldtype;
	}

	public void setFieldtype(String string) {
		// Unlike the constructor, this setter lowercases the type and treats null or empty as
		// "string".
		if (string != null && string.length() > 0)
			string = string.toLowerCase();
		else
			string = "string";
		if ("Binary".equalsIgnoreCase(string)) {
			subtype = "Binary";
			fieldtype = "bin.hex";
		} else if ("Text".equalsIgnoreCase(string)) {
			subtype = "Text";
			fieldtype = "bin.hex";
		} else {
			fieldtype = string;
		}
	}

	public int getFieldwidth() {
		// The stored width counts only for strings; for example, a date field set to width 10
		// still reports -1.
		if ("string".equalsIgnoreCase(fieldtype))
			return fieldwidth;
		else
			return -1;
	}

	public void setFieldwidth(int iWidth) {
		fieldwidth = iWidth;
	}

	public boolean hasSubtype() {
		if (subtype == null)
			return false;
		else
			return true;
	}

	public String getSubtype() {
		return subtype;
	}
}
