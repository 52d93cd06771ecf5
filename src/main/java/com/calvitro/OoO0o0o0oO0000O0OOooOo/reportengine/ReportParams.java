/*
 * Holds report parameters in a Properties table, and the accessors here always upper-case the key,
 * so names match case-insensitively. initRequestParams fills the table from a servlet request,
 * joining repeated values with commas and passing each value through TextUtil.CodeTran. The typed
 * put methods store ints, floats and booleans as strings, and the typed getters parse them back
 * with fallback values. The table can be written as a URL query string, passed to the MD5 helper,
 * or read through a ReportManager filter.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.reportengine;

import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ParamValueFilter;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ReportManager;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.util.TextUtil;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ReportParams  extends Properties implements SysReportsParamsFace, Serializable{
	
	/**
	 * 解析报表URL参数,生成报表参数
	 * 参数编码默认从ISO-8859-1转为GB2312
	 */
	public void initRequestParams(HttpServletRequest  request)
	{
		initRequestParams(request,"ISO-8859-1","GB2312");
	}
	
	public void initRequestParams(HttpServletRequest  request,String srcCharacter,String iObjectSet)
	{
		// 这里拿到参数名称，从WEB来
		Enumeration e = request.getParameterNames();
		String key=null;
		while(e.hasMoreElements())
		{ 
			key =(String)e.nextElement(); //解出名称
			if(key == null)
				key ="NoParam";

			String[] values = request.getParameterValues(key); //同名的参数是String数组
			String joinParam =null;
			// Lower-casing before the prefix test strips SYS_, Sys_ and sys_ alike; for example
			// sys_Year=2020 becomes key year and is stored as YEAR=2020.
			key =key.toLowerCase();
		
			// Repeated names are joined in request order, so dept=a&dept=b yields a,b after each
			// part is transcoded.
			for(int i=0;i<= values.length -1;i++)
			{
				String currentValue = values[i];	
				currentValue =TextUtil.CodeTran(currentValue,srcCharacter,iObjectSet);								
				if(joinParam == null)
					joinParam =currentValue;
				else
					joinParam =joinParam +"," +currentValue;
			} //end for

			if(key.startsWith("sys_"))
				key =key.substring(4);
			// joinParam is null only when values is empty, and the String overload then stores
			// nothing.
			putReportparam(key,joinParam); //传值
		}
	}
	/**
	 * 将ReportsParams作为参数放到URL字符串中,以便获取
	 */
	public String paramsToURLstring()
	{
		String params = null;
		String key = null;
		String value = null;
		 // The order follows the Hashtable enumeration, not insertion order.
		 Enumeration  e = this.keys();
		 while (e.hasMoreElements())
		 {
			 key = (String)e.nextElement();
			 value = (String)super.get(key);
			 if (params ==null)
				 params =key+"="+ value;
			 else
				params =params+"&"+key+"="+ value;
		 }
		 // An empty table gives an empty string; otherwise the result looks like
		 // ?YEAR=2020&DEPT=a,b, with values written as stored.
		 if (params ==null)
			 params ="";
		 else
			 params = "?" +params;
		 return params;
	}
	
	public String paramsToMd5string()
	{
		String params = null;
		params = this.paramsToURLstring();
		// 产生md5码
		MD5 o = new MD5();
		// The input is the query string, so its key order feeds into the result.
		params = o.getMD5ofStr(params);
		return params;
	}
	
	/**
	 * 放一条到对象中
	 */
	public void putReportparam(String key, int value)
	{
		// A null or empty key makes each accessor in this class return at once, with no effect or
		// with a default value.
		if (key==null || key.length()<=0)
			return;
		super.put(key.toUpperCase(),Integer.toString(value));
	}
	
	public void putReportparam(String key, String value)
	{
		if (key==null || key.length()<=0)
			return;
		if (value ==null)
			return;
		super.put(key.toUpperCase(),value);
	}
	
	public void putReportparam(String key, float value)
	{
		if (key==null || key.length()<=0)
			return;
		super.put(key.toUpperCase(), Float.toString(value));
	}
	
	public void putReportparam(String key, boolean value)
	{
		if (key==null || key.length()<=0)
			return;
		// Stored as True or False, which getReportparamToBool reads back because it compares
		// without regard to case.
		if (value)
			super.put(key.toUpperCase(), "True");
		else 
			super.put(key.toUpperCase(), "False");
	}

	public String getReportparam(String key)
	{
		if (key==null || key.length()<=0)
			return null;
		return (String)super.get(key.toUpperCase());
	}	
	
	public int getReportparamToInt(String key)
	{
		if (key==null || key.length()<=0)
			return -1;
		String s=(String)super.get(key.toUpperCase());
		try {
			// A missing key passes null to parseInt, which throws, so a missing value, an
			// unparsable value and a stored -1 all return -1.
			return Integer.parseInt(s);
		}catch(Exception ex)
		{
			return -1;
		}
	}
	public float getReportparamToFloat(String key)
	{
		if (key==null || key.length()<=0)
			return -1;
		String s=(String)super.get(key.toUpperCase());
		try {
			return Float.parseFloat(s);
		}catch(Exception ex)
		{
			return -1;
		}
	}
	public boolean getReportparamToBool(String key)
	{
		if (key==null || key.length()<=0)
			return false;
		String s=(String)super.get(key.toUpperCase());
		try {
			boolean bReturn = false;
			// Only true in any case, or 1, counts as true; anything else, including a missing key,
			// gives false.
			if ("true".equalsIgnoreCase(s)) bReturn =true; 
			if ("1".equalsIgnoreCase(s)) bReturn =true; 
			return bReturn;
		}catch(Exception ex)
		{
			return false;
		}
	}
	public void removeReportparam(String key)
	{
		if (key==null || key.length()<=0)
			return;
		super.remove(key.toUpperCase());
	}
	
	/*
	 * 取得转码的、或原始的提交参数
	 * key 参数名 decode 是否需要按照预置的条件取正确的参数
	 */
	public  String getParamValue(String key,boolean decode)
	{
		String  paraValue=null;

		if (key==null || key.length()<=0)
			return paraValue;
		//从出始参数表里参数值
		paraValue  = (String)this.get(key.toUpperCase());

		if (decode == false)
			return paraValue;
		
		//按照一定的格式返回
		ReportManager rMan =ReportManager.getInstance();
		// If the filter lookup or apply throws, the stack trace is printed and the unfiltered
		// value is returned.
		try {
			ParamValueFilter f =  rMan.getFilter(key);
			if (f != null && paraValue != null)
			{
				// 这里进行参数转换
				paraValue  = f.apply(paraValue);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return paraValue;
	}

	/*
	 * 获取参数名称
	 */
	public Enumeration getParamNames()
	{
		return super.keys();
	}		
}
