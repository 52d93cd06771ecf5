/*
 * Wraps a FunctionTypeImpl, exposing its name, display name, message, description and result type
 * through getters, and writes them as one XML Function element with escaped text.
 */
package com.calvitro.OoOo00o0o0o0000Ooo0o0o.params;

import com.calvitro.engine.control.autoclass.FunctionTypeImpl;

public class FunctionInfo {

	private FunctionTypeImpl function = null;

	/**
	 * Getters call through the stored reference, so a null argument makes each one throw
	 * NullPointerException.
	 */
	public FunctionInfo(FunctionTypeImpl function) {
		this.function = function;
	}

	public String getName() {
		return function.getName();
	}

	public String getDisplayName() {
		return function.getDisplayName();
	}

	public String getFunMessage() {
		return function.getfunMessage();
	}

	public String getFunDescInfo() {
		return function.getfunDescInfo();
	}

	public int getResultType() {
		return function.getResultType();
	}

	public StringBuffer toXml() {

		StringBuffer xml = new StringBuffer("");

		xml.append("<Function");
		xml.append(" Name=\"");
		xml.append(escapeXml(getName()));
		xml.append("\" DisplayName=\"");
		xml.append(escapeXml(getDisplayName()));
		xml.append("\" ResultType=\"");
		// The int result type needs no escaping.
		xml.append(getResultType());
		xml.append("\" >");

		xml.append("<FunMessage>");
		xml.append(escapeXml(getFunMessage()));
		xml.append("</FunMessage>");

		xml.append("<FunDescInfo>");
		xml.append(escapeXml(getFunDescInfo()));
		xml.append("</FunDescInfo>");

		xml.append("</Function>");

		return xml;
	}

	private static String escapeXml(String s) {
		// A null passes through, and StringBuffer.append then writes the literal text null.
		if (s == null) {
			return null;
		}
		// Ampersand goes first so later entities aren't escaped twice: "<" becomes "&lt;", not
		// "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
