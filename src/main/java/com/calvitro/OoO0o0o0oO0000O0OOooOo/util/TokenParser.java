/*
 * Splits a string into tokens on a separator, one token per call. setValue clears earlier state,
 * drops leading separators and copies the text into rest. Each nextToken then cuts the front token
 * from rest into first and leaves the trimmed remainder in rest, until rest becomes null and
 * tokens run out.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.util;

public class TokenParser {
	protected String value = null;
	protected String separator = " ";
	protected String first = null;
	protected String rest = null;

	public TokenParser() {
	}

	public TokenParser(String strValue) {
		setValue(strValue);
	}

	public void copyValueToRest() {
		rest = value;
	}

	/**
	 * Example with a space separator: value "a  b" gives "a" (rest " b" trimmed to "b"), then "b"
	 * (rest null), then null.
	 */
	public String nextToken() {
		if (value == null)
			return null;
		if (rest == null)
			return null;

		int posOfRestSet = rest.indexOf(separator);

		if (posOfRestSet < 0) {
			first = rest;
			rest = null;
		} else {
			first = rest.substring(0, posOfRestSet);
			rest = rest.substring(posOfRestSet + 1);
			rest = trimLeadingSeparators(rest);
		}

		// An empty token, as from an all-separator remainder, is reported as null, the same as end
		// of input.
		if ((first == null) || (first.length() == 0))
			first = null;

		return first;
	}

	private void clearAll() {
		value = null;
		first = null;
		rest = null;
	}

	public String getFirst() {
		return first;
	}

	public String getRest() {
		return rest;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String strSep) {
		separator = strSep;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String strValue) {
		clearAll();
		value = trimLeadingSeparators(strValue);
		copyValueToRest();
	}

	public String toString() {
		return value;
	}

	/**
	 * Only the separator's first character is compared, so a multi-character separator trims just
	 * repeats of that character. An all-separator string becomes empty rather than null.
	 */
	private String trimLeadingSeparators(String strTest) {
		if ((strTest == null) || (strTest.length() == 0))
			return null;

		int i = 0;
		for (; i <= strTest.length() - 1; ++i) {
			char c = strTest.charAt(i);
			if (c != separator.charAt(0))
				break;
		}
		strTest = strTest.substring(i);

		return strTest;
	}
}
