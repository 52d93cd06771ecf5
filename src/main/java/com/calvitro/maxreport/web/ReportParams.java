/*
 * Stores report parameters in a Properties table. The putReportparam, get, remove and
 * getParamValue helpers upper-case names, which makes lookups through them case-insensitive.
 * initRequestParams fills the table from a servlet request, and the contents can then be read back
 * as typed values, rendered as a query string, or hashed to MD5 from that string.
 */
package com.calvitro.maxreport.web;

import com.calvitro.archive.ByteArrayTransform;
import com.calvitro.maxreport.model2.ParamInfo;
import com.calvitro.maxreport.model2.ReportManager;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;


public class ReportParams extends Properties implements SysReportsParamsFace, Serializable {


	 public ReportParams() {
	
	 }
	
	public void initRequestParams(HttpServletRequest request){
		 // Uses ISO-8859-1 as the source encoding and GB2312 as the target encoding for CodeTran.
		 initRequestParams(request,"ISO-8859-1","GB2312");
	}
	
	
	 public void initRequestParams(HttpServletRequest request,String fromEncoding,String toEncoding){
	
		Enumeration params = request.getParameterNames();
	
		String key = null;
		String pvalue=null;
		String[] pvalues=null;
		while(params.hasMoreElements()){
		   key = (String) params.nextElement();
		   if(key==null) key="NoParam";
		   pvalues= request.getParameterValues(key);
		   pvalue=null;
		   key=key.toLowerCase();
		   // All values of a repeated parameter are joined with commas, so ?a=1&a=2 stores "1,2".
		   for(int i=0;i<=pvalues.length-1;i++){
			  String singpvalue=pvalues[i];
			   singpvalue=ByteArrayTransform.CodeTran(singpvalue,fromEncoding,toEncoding);
			   
			   if(pvalue==null){
				   pvalue=singpvalue;
			   }else{
				   pvalue=pvalue+","+singpvalue;
			   }
		   }
	
		   // Key normalization example: "SYS_Year" becomes "sys_year", loses its prefix to become
		   // "year", and putReportparam stores it as "YEAR". A plain "year" parameter would write
		   // to the same key.
		   if(key.startsWith("sys_")){
		   	key=key.substring(4);
		   }
		   this.putReportparam(key,pvalue);
		}
	}

	public String paramsToURLstring(){
		String urlParams=null;
		Enumeration paramsKey=this.keys();
		while(paramsKey.hasMoreElements()){
			String key=(String)paramsKey.nextElement();
			String val=(String)this.get(key);
			// Pairs follow the table's enumeration order, and values go in as stored, without
			// encoding. An empty table yields "", and otherwise the result starts with ?.
			if(urlParams==null){
				urlParams=key+"="+val;
			}else{
			  urlParams=urlParams+"&"+key+"="+val;
			}
		}
		if(urlParams==null) urlParams="";
		else{
		  urlParams="?"+urlParams;
		}

		return urlParams;
	}

	public String paramsToMd5string(){
		// The digest changes whenever any key, any value or the enumeration order changes.
		String uri=this.paramsToURLstring();
		MD5 md5=new MD5();
		uri=md5.getMD5ofStr(uri);
		return uri;
	}




	 public void putReportparam(String paramName,int paramValue){
	
		if(paramName==null||paramName.length()<=0)return ;
		super.put(paramName.toUpperCase(),Integer.toString(paramValue));
	 }
	
	 public void putReportparam(String paramName,String paramValue){
	
		if(paramName==null||paramName.length()<=0)return ;
		if(paramValue==null)        return;
		super.put(paramName.toUpperCase(),paramValue);
	}
	
	public void putReportparam(String paramName,float paramValue){
	
		if(paramName==null||paramName.length()<=0)return ;
		super.put(paramName.toUpperCase(),Float.toString(paramValue));
	}
	
	public void putReportparam(String paramName,boolean paramValue){
		  
		if(paramName==null||paramName.length()<=0)return ;
		if(paramValue){
			super.put(paramName.toUpperCase(),"True");
		}else{
		    super.put(paramName.toUpperCase(),"False");
		}
	}
	
	public String getReportparam(String paramName){
		if(paramName==null||paramName.length()<=0)return null;
		return (String)super.get(paramName.toUpperCase());
	}
	
	
	 public int getReportparamToInt(String paramName){
		// Returns -1 for an empty name, a missing key or text that Integer.parseInt rejects, so a
		// stored -1 can't be told apart from a failure.
		if(paramName==null||paramName.length()<=0)return -1;
		String retValue=(String)super.get(paramName.toUpperCase());
		int num=-1;
		try{
		   num= Integer.parseInt(retValue);
		}catch(Exception e){
			  num=-1;
		}
		return num;
	 }
	 public float getReportparamToFloat(String paramName){
		if(paramName==null||paramName.length()<=0)return -1;
		String retValue=(String)super.get(paramName.toUpperCase());
		float num=-1;
		try{
		   num= Float.parseFloat(retValue);
		}catch(Exception e){
			  num=-1;
		}
		return num;
	 }
	 public boolean getReportparamToBool(String paramName){
		if(paramName==null||paramName.length()<=0)return false;
		String retValue=(String)super.get(paramName.toUpperCase());
		boolean num=false;
		try{
			String boolVal=retValue;
			// Only "true" in any case, or "1", gives true. A missing key yields false because
			// equalsIgnoreCase(null) is false.
			if("true".equalsIgnoreCase(boolVal)){
				num=true;
			}
			if("1".equalsIgnoreCase(boolVal)){
				num=true;
			}
		}catch(Exception e){
			  num=false;
		}
		return num;
	 }
	 
	 public void removeReportparam(String paramName){
	
		if(paramName==null||paramName.length()<=0)return;
		super.remove(paramName.toUpperCase());
	
	}
	
	
	
	 public String getParamValue(String paramName,boolean isFormatValue){
	     if(paramName==null||paramName.length()<=0)return null;
	     // The stored value is found under the upper-cased name, but the ParamInfo lookup below
	     // uses the name as passed.
	     String value=(String)this.get(paramName.toUpperCase());
	     if(!isFormatValue) return value;
	     ReportManager maxRE=ReportManager.getInstance();
	     ParamInfo param=null;
	     // Formatting needs both a ParamInfo and a value. If the lookup or formatValue throws, the
	     // stack trace is printed and the unformatted value is returned.
	     try{
		     param=maxRE.getParamInfo(paramName);
		     if(param!=null&&value!=null)
		        value=param.formatValue(value);
	     }catch( Exception e){
			    e.printStackTrace(); 	 	
	     }
	     return value;
	 }

    
	
	
	 public Enumeration getParamNames(){
		return  super.keys();
	 }

}
