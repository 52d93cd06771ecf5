/*
 * Holds report parameters as a Properties map whose keys are upper-cased names and whose values
 * are strings. initRequestParams copies request parameters into it, re-encoding each value with
 * ByteHelper.CodeTran, joining repeated values with commas and dropping a leading "sys_" prefix.
 * The typed put and get methods convert ints, floats and booleans to and from these strings.
 * paramsToURLstring renders the map as a query string, paramsToMd5string hashes that string, and
 * getParamValue can format a value through a ParamWrapper looked up by MaxProjectManager.
 */
package com.calvitro.maxreport.servlet;

import com.calvitro.report.datasource.MaxProjectManager;
import com.calvitro.report.datasource.ParamWrapper;
import com.calvitro.tokenizer.ByteHelper;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ReportRequestParams extends Properties implements SysReportsParamsFace, Serializable {
	
	public ReportRequestParams(){
		super();
	}
	
	public void initRequestParams(HttpServletRequest request){
		initRequestParams(request, "ISO-8859-1", "GB2312");
	}
	
	public void initRequestParams(HttpServletRequest request, String fromJavaVphp, String to){
		String pn = null;
		String pv = null;
		String v = null;
		Enumeration theParams = request.getParameterNames() ;
		while(theParams.hasMoreElements()){
			pn = (String)theParams.nextElement();
			if (pn==null){ pn = "NoParam";}
			String[] theVals = request.getParameterValues(pn);
			pv = null;
			// Lower-casing before the prefix test means "SYS_Id" also matches: it becomes
			// "sys_id", then "id", and is stored under "ID".
			pn=pn.toLowerCase();
			for (int i=0; i<=theVals.length-1; i++){
				v = theVals[i];
				v = ByteHelper.CodeTran(v, fromJavaVphp, to);
				if (pv==null){
					pv = v;
				}else{
					// Repeated values are joined in request order, so values "a" and "b" become
					// "a,b".
					pv = new StringBuffer().append(pv).append(",").append(v).toString();
				}
			}
			if (pn.startsWith("sys_")){
				pn = pn.substring(4);
			}
			// A null joined value or an empty name left after stripping "sys_" is silently skipped
			// by putReportparam.
			putReportparam(pn,pv);
		}
	}
	
	public String paramsToURLstring(){
		String str = null;
		Enumeration enu = this.keys();
		String key = null;
		String value = null;
		// Pairs come out in the Hashtable's key enumeration order, not insertion order.
		while (enu.hasMoreElements()){
			key = (String)enu.nextElement();
			value = (String)this.get(key);
			if (str==null){
				str = new StringBuffer().append(key).append("=").append(value).toString();
			}else{
				str = new StringBuffer().append(str).append("&").append(key).append("=").append(value).toString();
			}
		}
		// An empty map yields "" rather than a lone "?".
		if (str==null){
			str ="";
		}else{
			str = new StringBuffer().append("?").append(str).toString();
		}
		return str;
	}
	
	public String paramsToMd5string(){
		String str = paramsToURLstring();
		MD5 md5 = new MD5();
		str = md5.getMD5ofStr(str);
		return str;
	}
	
	public void putReportparam(String key, int value){
		if (key!=null && key.length()>0){
			super.put(key.toUpperCase(), Integer.toString(value));
		}
	}
	
	public void putReportparam(String key, String value){
		if (key!=null && key.length()>0){
			if (value==null){ return;}
			super.put(key.toUpperCase(), value);
		}
	}
	
	public void putReportparam(String key, float value){
		if (key!=null && key.length()>0){
			super.put(key.toUpperCase(), Float.toString(value));
		}
	}
	
	public void putReportparam(String key, boolean value){
		if (key!=null && key.length()>0){
			if (value){
				super.put(key.toUpperCase(), "True");
			}else{
				super.put(key.toUpperCase(), "False");
			}
		}
	}
	
	public String getReportparam(String key){
		if (key!=null && key.length()>0){
			String str = (String)super.get(key.toUpperCase());
			return str;
		}else{
			return null;
		}
	}
	
	public int getReportparamToInt(String key){
		// -1 is returned for an empty key, a missing value or unparsable text, so a stored "-1"
		// cannot be told apart from these cases.
		int i = -1;
		if (key!=null && key.length()>0){
			String str = (String)super.get(key.toUpperCase());
			try{
				i = Integer.parseInt(str);
			}catch(Exception e){
				i = -1;
			}
		}
		return i;
	}
	
	public float getReportparamToFloat(String key){
		float f = -1;
		if (key!=null && key.length()>0){
			String str = (String)super.get(key.toUpperCase());
			try{
				f = Float.parseFloat(str);
			}catch(Exception e){
				f = -1;
			}
		}
		return f;
	}
	
	public boolean getReportparamToBool(String key){
		boolean b = false;
		if (key!=null && key.length()>0){
			String str = (String)super.get(key.toUpperCase());
			try{
				b = false;
				// Only "true" in any case or "1" gives true; a missing value or "yes" gives false.
				if ("true".equalsIgnoreCase(str)){ b = true; }
				if ("1".equalsIgnoreCase(str)){ b = true; }
			}catch(Exception e){
				b = false;
			}
		}
		return b;
	}
	
	public void removeReportparam(String key){
		if (key!=null && key.length()>0){
			super.remove(key.toUpperCase());
		}
	}
	
	public String getParamValue(String paramName, boolean doFormat){
		if (paramName!=null && paramName.length()>0){
			// The value is read under the upper-cased name, but findReportItem receives the name
			// as the caller passed it.
			String str = (String)this.get(paramName.toUpperCase());
			if (!doFormat){
				return str;
			}else{
				MaxProjectManager manager = MaxProjectManager.getInstance();
				try {
					ParamWrapper wrapper = manager.findReportItem(paramName);
					if (wrapper!=null && str!=null){
						str = wrapper.formatValue(str);
					}
				} catch (Exception e) {
					// If lookup or formatting throws, the unformatted value is still returned.
					e.printStackTrace();
				}
				return str;
			}
		}else{
			return null;
		}
	}
	
	/**
	 * Names come back upper-cased, as stored by putReportparam.
	 */
	public Enumeration getParamNames(){
		return super.keys();
	}
}
