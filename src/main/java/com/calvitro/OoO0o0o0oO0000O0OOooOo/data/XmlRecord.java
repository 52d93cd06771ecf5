/*
 * Holds one row's values in a map keyed by lowercased field name and writes them as attributes of
 * a single empty ROW element. loadBolbFieldValue turns stream content into Base64 text before
 * storing it like any other value. Attribute order in toXml follows HashMap iteration, so it is
 * not fixed.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.data;

import com.calvitro.report.data.DataSourceRecordFace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import sun.misc.BASE64Encoder;

public class XmlRecord implements DataSourceRecordFace {
	protected String rowSuffix = null;
	private HashMap fieldValues = new HashMap();

	public XmlRecord() {
		super();
	}

	public void setFieldValue(String fieldName, String fieldValue) {
		// Lowercasing here and in getFieldValue makes lookups case-insensitive: setting "Name"
		// then reading "NAME" returns the same value.
		fieldName = fieldName.toLowerCase();
		fieldValues.put(fieldName, fieldValue);
	}

	public String getFieldValue(String fieldName) {
		fieldName = fieldName.toLowerCase();
		return (String) fieldValues.get(fieldName);
	}

	public void loadBolbFieldValue(String fieldName, InputStream iStream) {
		// A null stream leaves any earlier value for the field unchanged, and the input stream is
		// not closed here.
		if (iStream == null)
			return;
		String fieldValue = "";
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		try {
			BASE64Encoder enc = new BASE64Encoder();
			enc.encodeBuffer(iStream, oStream);
			fieldValue = oStream.toString();
		} catch (Exception e) {
			// on failure the field is stored as an empty string
		} finally {
			try {
				oStream.close();
			} catch (Exception e2) {
			}
		}
		setFieldValue(fieldName, fieldValue);
	}

	public String toXml() {
		StringBuffer rb = new StringBuffer();
		rb.append("<");
		String rName = "ROW";
		if (rowSuffix != null && rowSuffix.length() > 0) {
			// Example: suffix "Detail" gives the element name "ROWdetail".
			rName = rName + rowSuffix.toLowerCase();
		}
		rb.append(rName);
		Iterator keys = fieldValues.keySet().iterator();
		String fname = "";
		String fvalue = "";
		while (keys.hasNext()) {
			fname = (String) keys.next();
			fvalue = (String) fieldValues.get(fname);
			rb.append(" " + fname + "=\"" + fvalue + "\" ");
		}
		rb.append(">");
		rb.append("</" + rName + ">");
		return rb.toString();
	}

	public HashMap getRecordData() {
		// Returns the live map, so entries added through it appear in toXml without being
		// lowercased.
		return fieldValues;
	}
}
