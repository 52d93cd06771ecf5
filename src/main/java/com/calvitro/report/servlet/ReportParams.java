/*
 * Case-insensitive parameter store built on Properties: each typed put, get and remove uppercases
 * the key first. initRequestParams copies HTTP request parameters in. It converts each value
 * between two charsets, joins repeated values with commas and strips a "sys_" prefix.
 * paramsToURLstring writes the map out as a query string, which paramsToMd5string hashes.
 * getParamValue can pass a value through a converter that ProjectCacher looks up.
 */
package com.calvitro.report.servlet;

import com.calvitro.report.project.ParamConverter;
import com.calvitro.report.core.ProjectCacher;
import com.calvitro.report.common.CharsetUtil;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ReportParams extends Properties implements SysReportsParamsFace {


	public ReportParams(){
		
	}
	public void initRequestParams(HttpServletRequest req){
		initRequestParams(req, "ISO-8859-1","GB2312");
	}
	public void initRequestParams(HttpServletRequest req,String RparamCode,String DparamCode){
		Enumeration en = req.getParameterNames();
		String key = null;
		String vs = null;
		String[] vals = null;
		while(en.hasMoreElements()){
			key = (String)en.nextElement();
			if(key==null){
				key = "NoParam";
			}
			
			vals = req.getParameterValues(key);
			vs = null;
			
			// Lowercasing first lets the "sys_" check match any case, e.g. "SYS_Year" becomes
			// "sys_year", then "year", and is stored as "YEAR".
			key = key.toLowerCase();
			for(int k =0;k<=vals.length-1;k++){
				String value = vals[k];      //get param value
				// convert the value between the two charsets
				value = CharsetUtil.CodeTran(value, RparamCode, DparamCode);
				// Repeated parameters collapse into one string, e.g. values "a" and "b" become
				// "a,b".
				if(vs==null){
					vs = value;
				}else{
				    vs = vs+","+value ;
				}
			}   // multiple values are joined with commas
			
			if(key.startsWith("sys_")){		
				key = key.substring(4);
			}
			// If the parameter had no values, vs is still null and putReportparam stores nothing.
			putReportparam(key,vs);
		}			
	}
	/**
	 * Pairs come out in Hashtable enumeration order, not insertion order, and values are not
	 * URL-encoded; an empty map yields "" rather than "?".
	 */
	public String paramsToURLstring(){
		String prams = null;
		Enumeration en = keys();
		while(en.hasMoreElements()){
			String key = (String)en.nextElement();
			String val = (String)get(key);
			
			if(prams==null){
				prams = key+"="+val;
			}else{
				prams = prams+"&"+key+"="+val;
				
			}
		}
		if(prams==null){
			prams = "";
		}else{
		    prams = "?"+prams;		
		}
		return prams;
	}
	/**
	 * The hash covers the exact query string, so it changes whenever key order or any value
	 * changes.
	 */
	public String paramsToMd5string(){
		String md5str = paramsToURLstring();
		MD5 md5 = new MD5();
		md5str = md5.getMD5ofStr(md5str);
		return md5str;
	}
	public void putReportparam(String key,int value){
		if(key!=null&&key.length()>0){
			super.put(key.toUpperCase(), Integer.toString(value));	
		}else{
			return;
		}
	}
	public void putReportparam(String key,String value){
		if(key!=null&&key.length()>0){
			if(value==null){
				return;
			}
			super.put(key.toUpperCase(), value);
		}else{
			return;
		}
	}
	public void putReportparam(String key,float value){	
		if(key!=null&&key.length()>0){
			super.put(key.toUpperCase(), Float.toString(value));	
		}else{
			return;
		}
	}
	/**
	 * Stored as "True" or "False", which getReportparamToBool reads back because it compares
	 * ignoring case.
	 */
	public void putReportparam(String key,boolean value){	
		if(key!=null&&key.length()>0){
			if(value){
			  super.put(key.toUpperCase(), "True");
			}else{
				super.put(key.toUpperCase(), "False");
			}
		}else{
			return;
		}
	}
	public String getReportparam(String key){
		if(key!=null&&key.length()>0){
			return (String)super.get(key.toUpperCase());
		}else{
			return null;
		}
	}
	
	/**
	 * Returns -1 for an empty key, a missing key or an unparsable value, so these cannot be told
	 * apart from a stored "-1".
	 */
	public int getReportparamToInt(String key){
		String value = null;
		if(key!=null&&key.length()>0){
			value = (String)super.get(key.toUpperCase());
			try{
				return Integer.parseInt(value);
			}catch(Exception e){
				return -1;
			}
		}else{
			return -1;
		}
	}
	
	public float getReportparamToFloat(String key){
		String value = null;
		if(key!=null&&key.length()>0){
			value = (String)super.get(key.toUpperCase());
			try{
				return Float.parseFloat(value);
			}catch(Exception e){
				return -1;
			}
		}else{
			return -1;
		}
	}
	
	/**
	 * Only "true" (any case) or "1" count as true; a missing key gives null, and equalsIgnoreCase
	 * then returns false.
	 */
	public boolean getReportparamToBool(String key){
		String value = null;
		if(key!=null&&key.length()>0){
			value = (String)super.get(key.toUpperCase());
			try{
				boolean b = false;
				if("true".equalsIgnoreCase(value)){
					b = true;
				}
				if("1".equalsIgnoreCase(value)){
					b = true;
				}			
				return b;			
			}catch(Exception e){
				return false;
			}
		}else{
			return false;
		}
	}
	

	public void removeReportparam(String key){
		if(key!=null&&key.length()>0){
			super.remove(key.toUpperCase());
		}else{
			return;
		}
	}
	
	/**
	 * The lookup uses the uppercased name, but the converter is fetched with the name as passed.
	 * If conversion throws, the stack trace is printed and the unconverted value is returned.
	 */
	public String getParamValue(String paramname,boolean converterValue){
		ParamConverter rc ;
		if(paramname==null||paramname.length()<=0){
			return null;
		}
		String valueStr = (String)get(paramname.toUpperCase());
		if(!converterValue){
			return valueStr;
		}
		ProjectCacher cacher = ProjectCacher.getInstance();
		try{
		    rc = cacher.getConverter(paramname);
		    if(rc!=null){
			    valueStr = rc.convert(valueStr);
		    }
		}catch(Exception e){
			e.printStackTrace();
		}
		return valueStr;
	}

	/**
	 * Names come back uppercased and without any "sys_" prefix, because that is how they were
	 * stored.
	 */
	public Enumeration getParamNames(){
		return super.keys();
	}
}
