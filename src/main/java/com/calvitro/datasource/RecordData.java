/*
 * Holds one data-source record as a map from lower-cased field names to string values and renders
 * it as a single empty XML element whose attributes are those fields. Binary stream content is
 * Base64-encoded and stored as an ordinary field through the same setter. Lookups ignore case
 * because the setter and getter both lower-case the key.
 */
package com.calvitro.datasource;

import com.calvitro.report.data.DataSourceRecordFace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

import sun.misc.BASE64Encoder;

public class RecordData implements DataSourceRecordFace {

	protected String rowName = null;
	/**
	 * Raw map, so attribute order in toXml follows HashMap iteration, not insertion order.
	 */
	private HashMap values = new HashMap();

	public RecordData() {
		super();
	}

	/**
	 * @see com.calvitro.report.data.DataSourceRecordFace#setFieldValue(String, String)
	 */
	public void setFieldValue(String key, String value) {
		// "Name" and "NAME" overwrite each other here; a null key throws NullPointerException.
		key = key.toLowerCase();
		values.put(key, value);
	}

	/**
	 * @see com.calvitro.report.data.DataSourceRecordFace#getFieldValue(String)
	 */
	public String getFieldValue(String key) {
		key = key.toLowerCase();
		return (String) values.get(key);
	}

	/**
	 * @see com.calvitro.report.data.DataSourceRecordFace#loadBolbFieldValue(String, InputStream)
	 */
	public void loadBolbFieldValue(String key, InputStream image) {

		// if the stream is null, don't do anything
		if (image == null) {
			return;
		}

		// open a stream to hold the data
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		// If encoding throws, content stays empty and the field is still set to it.
		String content = "";

		try {
			BASE64Encoder enc = new sun.misc.BASE64Encoder();
			enc.encodeBuffer(image, bas);
			content = bas.toString();
		} catch (Exception ex) {
			// on failure the field gets an empty value
		} finally {
			// clean up
			try {
				bas.close();
			} catch (Exception ex) {
			}
			;
		}

		setFieldValue(key, content);

	}

	/**
	 * @see com.calvitro.report.data.DataSourceRecordFace#toXml()
	 */
	public String toXml() {

		StringBuffer sb = new StringBuffer();
		sb.append("<");
		String tag = "ROW";
		if (rowName != null && rowName.length() > 0) {
			// For example, rowName "Item" yields the tag "ROWitem".
			tag = "ROW".concat(rowName.toLowerCase());
		}
		sb.append(tag);

		Iterator keysIter = values.keySet().iterator();
		String s = "";
		String val = "";
		while (keysIter.hasNext()) {
			s = (String) keysIter.next();
			val = (String) values.get(s);
			// String.valueOf turns a null value into the text "null", so escapeXml never gets
			// null; keys are written unescaped.
			sb.append(" ".concat(s).concat("=\"").concat(escapeXml(String.valueOf(val))).concat("\" "));
		}

		sb.append(">");

		sb.append("</".concat(tag).concat(">"));

		return sb.toString();
	}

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
	 * @return Returns the recordData.
	 */
	public HashMap getRecordData() {
		// Returns the live map, so caller changes show up in later toXml output.
		return values;
	}
}
