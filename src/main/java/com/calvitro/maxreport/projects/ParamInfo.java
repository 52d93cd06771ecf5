/*
 * Wraps a report parameter from ParamTypeImpl, exposing its name, type code and display name.
 * formatValue turns a raw value into an SQL literal chosen by that type code. toXml writes the
 * parameter as a one-line XML element. formatValue stores nothing, and toXml emits only the value
 * that setValue last stored, or an empty string if it was never called.
 */
package com.calvitro.maxreport.projects;

import com.calvitro.engine.control.autoclass.ParamTypeImpl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;

public class ParamInfo
{
	/** 实际的参数封装 */
	private ParamTypeImpl param = null;
	
	/** 参数值 */
	private String value = "";
	
	/** 数组值：以逗号分隔的数字或单引号字符串 */
	private static final String ARRAY_ITEM =
		"(?:[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)(?:[eE][+-]?\\d+)?|'(?:[^']|'')*')";
	/**
	 * Matches a whole comma-separated list, with whitespace allowed around items and commas: "1,
	 * -2.5e3, 'it''s'" matches, while "1;2" or a trailing comma does not.
	 */
	private static final Pattern ARRAY_VALUE = Pattern.compile(
		"\\s*" + ARRAY_ITEM + "(?:\\s*,\\s*" + ARRAY_ITEM + ")*\\s*");
	
	
	public ParamInfo(ParamTypeImpl p)
	{
		this.param = p;
	}
	
	public String getName()
	{
		return param.getName();
	}
	
	public int getType()
	{
		return param.getType();
	}
	
	public String getTypeName()
	{
		int type = param.getType();
		switch(type)
		{
			case 0:
				 return "Integer";

			case 1:
				return "Float";
				
			case 2:
				return "String";
				
			case 3:
				return "Date";
				
			case 4:
				return "Arrary";
				
			default:
				return "String";
		}	
	}
	
	public String getDisplayName()
	{
		return param.getDisplayName();
	}
	
	/**
	 * 合法化值
	 * @param vs 值
	 * @return
	 */
	public String formatValue(String vs)
	{
		int type = param.getType();
		switch(type)
		{
			case 0:
				// Parsing only validates the text: a non-integer throws NumberFormatException, but
				// the original untrimmed text is returned.
				if (vs != null)
					new BigInteger(vs.trim());
				return vs;
			
			case 1:
				if (vs != null)
					new BigDecimal(vs.trim());
				return vs;
				
			case 2:
				// Embedded quotes are doubled, so O'Brien becomes 'O''Brien'. A null value gives
				// the text null inside quotes.
				return "'" + escapeQuotes(vs) + "'";
				
			case 3:	//带上to_date
				String sdf="YYYY-MM-DD";
				return "to_date('"+escapeQuotes(vs)+"','"+sdf+"')";
				
			case 4:
				// A null array value skips the check and is returned as null.
				if (vs != null && !ARRAY_VALUE.matcher(vs).matches())
					throw new IllegalArgumentException("Invalid array value: " + vs);
				return vs;
		}	
		
		return vs;
	}
	
	/** 转义SQL字符串中的单引号 */
	private static String escapeQuotes(String vs)
	{
		if (vs == null)
			return vs;
		
		return vs.replace("'", "''");
	}
	
	public void setValue(String v)
	{
		this.value = v;
	}
	
	public StringBuffer toXml()
	{
		StringBuffer s = new StringBuffer("");
		
		s.append("<Param ");
		
		s.append("Name=\"");
		s.append(this.getName());
		s.append("\" ");
		
		s.append("DisplayName=\"");
		s.append(this.getDisplayName());
		s.append("\" ");
		
		s.append("Type=\"");
		s.append(this.getType());
		s.append("\" ");
		
		s.append("Value=\"");
		s.append(this.value);
		s.append("\"");
		
		s.append(" />");
		
		return s;
	}
}
