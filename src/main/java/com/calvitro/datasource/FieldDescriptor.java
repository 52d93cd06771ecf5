/*
 * Describes one data-source column (name, type, width and display name) and renders it as a
 * self-closing FIELD XML element. The type names Binary, Text and Clob, in any case, all become
 * type "bin.hex" with a subtype. A separate data kind remembers which of the three was given, so
 * isBinary, isText and isClob can tell them apart. The constructor and setFieldtype apply the same
 * mapping, and field names are stored in lower case.
 */
package com.calvitro.datasource;

import com.calvitro.report.data.DataSourceFieldFace;

public class FieldDescriptor implements DataSourceFieldFace {

	private String fieldname = "";
	private String fieldtype = "";
	private int fieldwidth = 0;
	private String subtype = null;
	private String dataKind = null;
	private String displayname = "";

	/**
	 * 
	 * @param name String
	 * @param ftype String
	 * @param width int
	 * @param dispname String
	 */
	public FieldDescriptor(String name, String ftype, int width, String dispname) {
		super();
		// The name is lowercased, but the display-name fallback below uses the name as passed. For
		// example, "CustName" with no display name gives fieldname "custname" and displayname
		// "CustName".
		fieldname = name;
		if (fieldname != null)
			fieldname = fieldname.toLowerCase();

		if ("Binary".equalsIgnoreCase(ftype)) {
			subtype = "Binary";
			fieldtype = "bin.hex";
			dataKind = "Binary";
		} else if ("Text".equalsIgnoreCase(ftype)) {
			subtype = "Text";
			fieldtype = "bin.hex";
			dataKind = "Text";
		} else if ("Clob".equalsIgnoreCase(ftype)) {
			subtype = "Text";
			fieldtype = "bin.hex";
			dataKind = "Clob";
		} else {
			// Other type names are stored exactly as passed here, without the lowercasing and
			// "string" default that setFieldtype applies.
			fieldtype = ftype;
			dataKind = ftype;
		}
		fieldwidth = width;

		// without a display name the field name is shown as given
		if ((dispname == null) || (dispname.length() <= 0))
			displayname = name;
		else
			displayname = dispname;

	}

	public FieldDescriptor() {
		super();
	}

	/**
	 * 
	 * @return String
	 */
	public String toXml() {
		String fieldXml = "";
		// String.valueOf turns a null name into the text "null" before it reaches escapeXml, which
		// would fail on null.
		String attrname = escapeXml(String.valueOf(fieldname));
		// Type names are matched case-insensitively: integer becomes "i4" and float becomes "r8",
		// and any unlisted type is written through escaped. Only string adds a width attribute,
		// e.g. name "qty" with width 20 gives attrname="qty" fieldtype="string" width="20".
		if (fieldtype.equalsIgnoreCase("integer")) {
			fieldXml = "<FIELD".concat(" attrname=\"").concat(attrname).concat("\" ").concat("fieldtype=\"i4\" ");
		} else if (fieldtype.equalsIgnoreCase("float")) {
			fieldXml = "<FIELD".concat(" attrname=\"").concat(attrname).concat("\" ").concat("fieldtype=\"r8\" ");
		} else if (fieldtype.equalsIgnoreCase("string")) {
			fieldXml = "<FIELD".concat(" attrname=\"").concat(attrname).concat("\" ").concat("fieldtype=\"string\" ").concat("width=\"")
					.concat(Integer.toString(fieldwidth)).concat("\" ");
		} else if (fieldtype.equalsIgnoreCase("date")) {
			fieldXml = "<FIELD".concat(" attrname=\"").concat(attrname).concat("\" ").concat("fieldtype=\"date\" ");
		} else if (fieldtype.equalsIgnoreCase("datetime")) {
			fieldXml = "<FIELD".concat(" attrname=\"").concat(attrname).concat("\" ").concat("fieldtype=\"datetime\" ");
		} else if (fieldtype.equalsIgnoreCase("bin.hex")) {
			// The bin.hex element carries the subtype, so Text and Clob fields both appear here as
			// Subtype="Text".
			fieldXml = "<FIELD".concat(" attrname=\"").concat(attrname).concat("\" ").concat("fieldtype=\"bin.hex\" ").concat("Subtype=\"").concat(escapeXml(String.valueOf(subtype)))
					.concat("\"");
		} else {
			fieldXml = "<FIELD".concat(" attrname=\"").concat(attrname).concat("\" ").concat("fieldtype=\"").concat(escapeXml(fieldtype)).concat("\" ");
		}
		// The closing display-name attribute is appended after whichever type branch ran.
		fieldXml = fieldXml.concat(" ")
.concat("displayname=\"").concat(escapeXml(String.valueOf(displayname))).concat("\"/>");

		return fieldXml;
	}

	/**
	 * Replaces the five XML special characters with entities and copies all other characters
	 * unchanged.
	 */
	private static String escapeXml(String text) {
		StringBuffer out = new StringBuffer(text.length());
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

	/**
	 * 
	 * @return String
	 */
	public String getDisplayname() {
		return displayname;
	}

	/**
	 * 
	 * @param displayname String
	 */
	public void setDisplayname(String displayname) {
		this.displayname = displayname;
	}

	/**
	 * 
	 * @return String
	 */
	public String getFieldname() {
		return fieldname;
	}

	/**
	 * 
	 * @param fieldname String
	 */
	public void setFieldname(String fieldname) {
		// Null or empty names are stored as given, not lowercased.
		if ((fieldname != null) && (fieldname.length() > 0))
			fieldname = fieldname.toLowerCase();
		this.fieldname = fieldname;
	}

	/**
	 * 
	 * @return String
	 */
	public String getFieldtype() {
		return fieldtype;
	}

	/**
	 * 
	 * @param ftype String
	 */
	public void setFieldtype(String ftype) {
		// A null or empty type becomes "string", and others are lowercased, so "VARCHAR" is stored
		// as "varchar". The Binary, Text and Clob checks below still match because they ignore
		// case.
		if ((ftype != null) && (ftype.length() > 0))
			ftype = ftype.toLowerCase();
		else
			ftype = "string";

		if ("Binary".equalsIgnoreCase(ftype)) {
			subtype = "Binary";
			fieldtype = "bin.hex";
			dataKind = "Binary";
		} else if ("Text".equalsIgnoreCase(ftype)) {
			subtype = "Text";
			fieldtype = "bin.hex";
			dataKind = "Text";
		} else if ("Clob".equalsIgnoreCase(ftype)) {
			subtype = "Text";
			fieldtype = "bin.hex";
			dataKind = "Clob";
		} else {
			fieldtype = ftype;
			dataKind = ftype;
		}
	}

	/**
	 * 
	 * @return int
	 */
	public int getFieldwidth() {
		// Width is reported only for string fields, and every other type returns -1 even if a
		// width was set.
		if ("string".equalsIgnoreCase(fieldtype))
			return fieldwidth;
		else
			return -1;
	}

	/**
	 * 
	 * @param fieldwidth int
	 */
	public void setFieldwidth(int fieldwidth) {
		this.fieldwidth = fieldwidth;
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean isBinary() {
		// Only dataKind separates a Text field from a Clob field, since both share subtype "Text".
		return dataKind != null && dataKind.equalsIgnoreCase("Binary");
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean isText() {
		return dataKind != null && dataKind.equalsIgnoreCase("Text");
	}

	/**
	 * 
	 * @return boolean
	 */
	public boolean isClob() {
		return dataKind != null && dataKind.equalsIgnoreCase("Clob");
	}

	/**
	 * @return String
	 */
	public String getSubtype() {
		return subtype;
	}
}
