package com.calvitro.tokenizer;

/**
 * 按分隔符依次读取 token
 */
public class TypeTokenizer {
	protected String value = null;

	protected String delimiter = " ";

	protected String token = null;

	protected String rest = null;

	public TypeTokenizer() {
	}

	public TypeTokenizer(String value) {
		setValue(value);
	}
	public void resetRest() {
		rest = value;
	}

	public String nextToken() {
		if (value == null) {
			return null;
		}
		if (rest == null) {
			return null;
		}
		int index = rest.indexOf(delimiter);
		if (index < 0) {
			token = rest;
			rest = null;
		} else {
			token = rest.substring(0, index);
			rest = trimLeadingDelimiters(rest.substring(index + 1));
		}
		if (token == null) {
		} else if (token.length() == 0) {
			token = null;
		}
		return token;
	}

	private void clearAll() {
		value = null;
		token = null;
		rest = null;
	}

	public String getToken() {
		return token;
	}

	public String getRest() {
		return rest;
	}
	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		clearAll();
		this.value = trimLeadingDelimiters(value);
		resetRest();
	}

	public String toString() {
		return value;
	}

	private String trimLeadingDelimiters(String value) {
		if (value == null) {
			return null;
		} else if (value.length() == 0) {
			return null;
		}
		int index;
		for (index = 0; index <= value.length() - 1; index++) {
			char c = value.charAt(index);
			if (c != this.delimiter.charAt(0)) {
				break;
			}
		}
		value = value.substring(index);
		return value;
	}
}
