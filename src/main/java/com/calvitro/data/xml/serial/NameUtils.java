package com.calvitro.data.xml.serial;

/**
 * Bean name helper for XmlObjectWriter.
 */
public class NameUtils
{
	/**
	 * Lower-cases the first letter ("ReportName" -> "reportName"),
	 * but leaves names starting with two capitals as they are ("URL").
	 */
	public static String decapitalize(String name){
		if(name==null||name.length()==0){
			return name;
		}
		if(name.length()>1&&Character.isUpperCase(name.charAt(1))&&Character.isUpperCase(name.charAt(0))){
			return name;
		}
		return Character.toLowerCase(name.charAt(0))+name.substring(1);
	}
}
