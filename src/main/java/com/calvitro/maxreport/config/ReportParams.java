/*
 * Holds report parameters in a Properties table whose keys are always stored upper-cased. Request
 * parameters are read in with initRequestParams, and other code adds values through the typed
 * putReportparam overloads. Values are read back raw, as int, float or boolean, or formatted
 * through a ParamInfo from ConverterRegistry. The whole table can also be serialized as a query
 * string or its MD5.
 */
package com.calvitro.maxreport.config;

import com.calvitro.licensing.core.ByteHelper;
import com.calvitro.maxreport.projects.ParamInfo;
import com.calvitro.maxreport.projects.ConverterRegistry;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/*
 *描述：
 *		系统的参数类，利用Java machine的properties类，
 *		用来存放从HttpServletRequest中传递过来的参数；
 */
@SuppressWarnings("serial")
public class ReportParams extends Properties implements SysReportsParamsFace{
	
	/*
	 * 方法描述：
	 * 		处理从HttpServerRequest中传递过来的每一个参数，
	 *		放到内部的Properties对象中，并将参数以参数名
	 *		作为KEY值，存放到内部的HashTable中。
	 *		param1：从Report类来的request参数
	 */
	public void initRequestParams(HttpServletRequest request){
		// Uses ISO-8859-1 and GB2312 as the two charsets passed on to ByteHelper.CodeTran for
		// every value.
		initRequestParams(request,"ISO-8859-1","GB2312");
	}

	/*
	 * 方法描述：
	 * 		处理从HttpServerRequest中传递过来的每一个参数，
	 *		放到内部的Properties对象中，并将参数以参数名
	 *		作为KEY值，存放到内部的HashTable中。
	 *		param1：从Report类来的request参数
	 *		srcCodeType：		当前系统所使用的字符集	
	 *		mirrorCodeType：	client端送过来的字符集
	 */
	public void initRequestParams(HttpServletRequest request,
								  String srcCodeType,
								  String mirrorCodeType){
		Enumeration eRequestParams;
		String strParamName,strParamValues[],strValueMerge;
		
    	eRequestParams=request.getParameterNames();		//取全部参数
    	strValueMerge=null;								//参数值
    	while(eRequestParams.hasMoreElements()){
    		//每个参数
    		strParamName=(String)eRequestParams.nextElement();
    		// A null name from the enumeration becomes the key NOPARAM once it is upper-cased on
    		// insert.
    		if(strParamName==null)strParamName="NoParam";
 			//取参数值
    		strParamValues=request.getParameterValues(strParamName);
    		//以","为分隔符，将多个参数组成一个
    		strValueMerge=null;
    		//转成小写
    		strParamName=strParamName.toLowerCase();
    		// Joins repeated values with commas, so values ["a","b"] become "a,b". An empty array
    		// leaves the merged value null, and putReportparam then drops the parameter.
    		for(int x=0;x<=strParamValues.length-1;x++){
    			String s=strParamValues[x];
    			//进行编码转换
   	    		s=ByteHelper.CodeTran(s,srcCodeType,mirrorCodeType);
    			if(strValueMerge==null)strValueMerge=s;
    			else strValueMerge=strValueMerge+","+s;
    		}
    		//将sys_前缀去掉
    		if(strParamName.startsWith("sys_"))
    			strParamName=strParamName.substring(4);
    		//将参数放到内部的HashTable
    		putReportparam(strParamName,strValueMerge);
        }
	}

	/*
	 * 方法描述：
	 * 		将HashTable中的参数按URL的形式返回，如：
	 * 		param1=value1&param2=value2&param3=value3...
	 * 返回值：返回参数串,如果没有参数返回""
	 */
	public String paramsToURLstring(){
		// Keys are taken in Hashtable enumeration order, not insertion order, and values are not
		// URL-encoded.
		String str=null;
		Enumeration enuNames;
		String strParamName,strParamValue;
		
		//循环取每一个参数
		for(enuNames=this.keys();enuNames.hasMoreElements();){
			//参数名
			strParamName=(String)enuNames.nextElement();
			//参数值
			strParamValue=(String)this.get(strParamName);
			//串联到一个变量
			if(str==null)str=strParamName+"="+strParamValue;
			else str=str+"&"+strParamName+"="+strParamValue;
		}
		// Prepends "?" only when at least one pair exists, so {A=1,B=2} can give "?A=1&B=2" and an
		// empty table gives "".
		if(str==null)str="";
		else str="?"+str;
		return str;
	}

	/*
	 * 方法描述：
	 * 		将HashTable中的参数按URL的形式返回，并求MD5。如：
	 * 		param1=value1&param2=value2&param3=value3...
	 * 返回值：返回MD5值,如果没有参数返回MD5（""）
	 */
	public String paramsToMd5string(){
		// Hashes the same string paramsToURLstring returns, including its leading "?", or "" when
		// the table is empty.
		String str=paramsToURLstring();
		
		MD5 m=new MD5();
		str=m.getMD5ofStr(str);
		return str;

	}

	
	/*
	 * 方法描述：
	 * 		将数据添加到内存的参数列表中
	 * 		param1：参数名
	 *		param2：参数值，INT
	 */
	public void putReportparam(String name,int value){
		//参数名转成大写
		if(name==null||name.length()<=0)return;
		// Numbers are stored as their decimal strings, so 5 becomes "5" and reads back through
		// getReportparamToInt.
		super.put(name.toUpperCase(),Integer.toString(value));
	}


	/*
	 * 方法描述：
	 * 		将数据添加到内存的参数列表中
	 * 		param1：参数名
	 *		param2：参数值，STRING
	 */
	public void putReportparam(String name,String value){
		//参数名转成大写
		if(name==null||name.length()<=0)return;
		//如果参数值为空，将不保留
		if(value==null)return;
		super.put(name.toUpperCase(),value);
	}

	/*
	 * 方法描述：
	 * 		将数据添加到内存的参数列表中
	 * 		param1：参数名
	 *		param2：参数值，Float
	 */
	public void putReportparam(String name,float value){
		//参数名转成大写
		if(name==null||name.length()<=0)return;
		super.put(name.toUpperCase(),Float.toString(value));
	}


	/*
	 * 方法描述：
	 * 		将数据添加到内存的参数列表中
	 * 		param1：参数名
	 *		param2：参数值，Boolean
	 */
	public void putReportparam(String name,boolean value){
		//参数名转成大写
		if(name==null||name.length()<=0)return;
		// Stores "True" or "False"; getReportparamToBool matches "true" case-insensitively, so the
		// value round-trips.
		if(value==true)super.put(name.toUpperCase(),"True");
		else super.put(name.toUpperCase(),"False");
	}

	/*
	 * 方法描述：
	 * 		取特定名字的参数，String类型。如果该参数不存在返回null.
	 *      NAME比较时不分大小写
	 * 		param1：参数名
	 * 返回值：参数值  
	 */
	public String getReportparam(String name){
		String str;
		// Lookups upper-case the name, matching how every put stored it, so lookups ignore case.
		if(name==null||name.length()<=0)return null;
		//参数名转成大写
		str=(String)super.get(name.toUpperCase());
		return str;
	}
	
	/*
	 * 方法描述：
	 * 		取特定名字的参数，类型为INT类型。
	 *      NAME比较时不分大小写
	 * 		param1：参数名
	 * 返回值：
	 *		如转换失败返回-1
	 */
	public int getReportparamToInt(String name){
		String str;
		
		if(name==null||name.length()<=0)return -1;
		//参数名转成大写
		str=(String)super.get(name.toUpperCase());
		// A missing key makes parseInt(null) throw, so absent, non-numeric and stored "-1" all
		// return -1; "12" gives 12, "1.5" gives -1.
		try{
			//类型转换
			int a=Integer.parseInt(str);
			return a;
		}catch(Exception ex){
			return -1;
		}
	}

	/*
	 * 方法描述：
	 * 		取特定名字的参数，类型为float类型。
	 *      NAME比较时不分大小写
	 * 		param1：参数名
	 * 返回值：
	 *		如转换失败返回-1
	 */
	public float getReportparamToFloat(String name){
		String str;
		
		if(name==null||name.length()<=0)return -1;
		//参数名转成大写
		str=(String)super.get(name.toUpperCase());
		// parseFloat(null) throws NullPointerException and bad text throws NumberFormatException;
		// both give -1.0f.
		try{
			//类型转换
			float a=Float.parseFloat(str);
			return a;
		}catch(Exception ex){
			return -1;
		}
	}

	/*
	 * 方法描述：
	 * 		取特定名字的参数，类型为Boolean类型。
	 *      NAME比较时不分大小写
	 * 		param1：参数名
	 * 返回值：
	 *		如转换失败返回false
	 */
	public boolean getReportparamToBool(String name){
		String str;
		
		if(name==null||name.length()<=0)return false;
		//参数名转成大写
		str=(String)super.get(name.toUpperCase());
		try{
			//类型转换
		    boolean b=false;
		    // equalsIgnoreCase returns false for null, so a missing key yields false without
		    // reaching the catch; "yes" is also false.
		    if("true".equalsIgnoreCase(str))b=true;
		    if("1".equalsIgnoreCase(str))b=true;
			return b;
		}catch(Exception ex){
			return false;
		}
	}


	/*
	 * 方法描述：
	 * 		从内存中删除一个参数,
	 * 		param1：参数名
	 */
	public void removeReportparam(String name){
		if(name==null||name.length()<=0)return;
		//参数名转成大写
		super.remove(name.toUpperCase());
	}
	
	/*
	 * 方法描述：
	 * 		根据参数名显示参数值,
	 * 		param1：参数名
	 */
	public String getParamValue(String param_name,boolean isFormat){
		if(param_name==null||param_name.length()<=0)return null;
		// Reads with the upper-cased name, but the registry lookup below gets param_name exactly
		// as passed.
		String value=(String)this.get(param_name.toUpperCase());
		if(!isFormat)return value;
		ConverterRegistry registry = ConverterRegistry.getInstance();
		try {

			ParamInfo paramInfo = registry.findParamInfo(param_name);
			// Without a ParamInfo, or with no stored value, the raw value is returned.
			if (paramInfo != null && value!=null){
				value = paramInfo.formatValue(value);
			}
		}catch(Exception ex){
			// A formatting failure is printed and the unformatted value is still returned.
			ex.printStackTrace();
		}

		return value;
	}
	/*
	 * 方法描述：
	 * 		获取参数名称,
	 * 		返回：参数名
	 */
	public Enumeration getParamNames(){
		
		// The names returned are the upper-cased stored keys.
		return super.keys();
	}

}
