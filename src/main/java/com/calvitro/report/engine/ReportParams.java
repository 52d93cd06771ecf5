/*
 * Holds report parameters in a Properties map whose keys are upper-cased whenever they are written
 * through the putReportparam overloads, so lookups through the getters and remove ignore case.
 * initRequestParams fills the map from an HTTP request, re-encoding each value and joining
 * repeated values with commas. The typed getters parse those strings back and return fixed
 * fallbacks on failure. The map can also be rendered as a query string, hashed with MD5, or have a
 * value translated through the ReportParam mapping held by the ParamManager singleton.
 */
package com.calvitro.report.engine;

import com.calvitro.report.adapter.ReportParam;
import com.calvitro.report.adapter.ParamManager;
import com.calvitro.report.codec.ByteTransform;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class ReportParams extends Properties implements SysReportsParamsFace,Serializable{
    /**
     * Uses the charset pair ISO-8859-1 to GB2312 for the CodeTran conversion below.
     */
    public void initRequestParams(HttpServletRequest request) {
       initRequestParams(request,"ISO-8859-1","GB2312");
    }
    
    /**
     * Each name is lower-cased, stripped of a leading sys_ and then upper-cased on storage; for
     * example, a request with SYS_Dept=A and SYS_Dept=B ends up as key DEPT with value A,B after
     * each value is converted from src to dest.
     */
    public void initRequestParams(HttpServletRequest request,String src,String dest) 
    {       
        Enumeration enu=request.getParameterNames();               
        String valueStr=null;
        while(enu.hasMoreElements()){
            //取到参数值及名称
            String name=(String)enu.nextElement();  
            // A null name falls back to NoParam, which is stored as NOPARAM.
            if(name==null) name="NoParam";       
            String[] value=request.getParameterValues(name);               
            valueStr=null;
            // Lower-casing first lets the sys_ check below match any case, such as SYS_ or Sys_.
            name=name.toLowerCase();
            //参数值转换编码后以逗号连接
            for(int i=0;i<=value.length-1;i++)
            {                
                String tarStr=value[i];
                tarStr=ByteTransform.CodeTran(tarStr,src,dest);               
                if(valueStr==null)                  
                    valueStr=tarStr;
                else
                    valueStr=valueStr+","+tarStr;
            }
            //去掉系统参数的sys_前缀
            if(name.startsWith("sys_"))
                name=name.substring(4);
            // A parameter with no values leaves valueStr null, and the String overload drops it; a
            // name that was exactly sys_ becomes empty and is dropped as well.
            putReportparam(name, valueStr);
        }
    }

    /**
     * Joins key=value pairs with &, in the enumeration order of the underlying Hashtable rather
     * than insertion order, and appends values unchanged; for example, {A=1,B=2} can give ?A=1&B=2
     * or ?B=2&A=1.
     */
    public String paramsToURLstring()
    {
        String urlStr=null;
        Enumeration enu=this.keys();
        while(enu.hasMoreElements())
        {
            String key=(String)enu.nextElement();
            String value=(String)this.get(key);
            if(urlStr==null)
                urlStr=key+"="+value;
            else
                urlStr=urlStr+"&"+key+"="+value;
        }
        // An empty map gives an empty string instead of a lone ?.
        if(urlStr==null)
            urlStr="";
        else
            urlStr="?"+urlStr;
        return urlStr;
    }
    /**
     * Hashes the query string from paramsToURLstring, so the result follows the same key order.
     */
    public String paramsToMd5string()
    {
        String paramStr=paramsToURLstring();
        MD5 c=new MD5();
        paramStr=c.getMD5ofStr(paramStr);
        return paramStr;
    }
    /**
     * Every overload ignores a null or empty name and stores the value as a string under the
     * upper-cased name.
     */
    public void putReportparam(String paramName,int paramValue)
    {
        if(paramName==null||paramName.length()<=0) return;
        super.put(paramName.toUpperCase(),Integer.toString(paramValue));
    }    
    public void putReportparam(String paramName,String paramValue)
    {
        if(paramName==null||paramName.length()<=0) return;
        // A null value is skipped because Properties, being a Hashtable, rejects null values.
        if(paramValue==null) return;
        super.put(paramName.toUpperCase(),paramValue);
    } 
   public void putReportparam(String paramName,float paramValue)
    {
        if(paramName==null||paramName.length()<=0) return;       
        super.put(paramName.toUpperCase(),Float.toString(paramValue));
    }   
    public void putReportparam(String paramName,boolean paramValue)
    {
        if(paramName==null||paramName.length()<=0) return;      
        // Booleans are stored as True or False, which getReportparamToBool reads back
        // case-insensitively.
        if(paramValue)         
            super.put(paramName.toUpperCase(),"True");
        else
            super.put(paramName.toUpperCase(),"False");
    }    
    public String getReportparam(String paramName)
    {
        if(paramName==null||paramName.length()<=0) return null;      
        return (String)(super.get(paramName.toUpperCase()));
    }   
    public int getReportparamToInt(String paramName)
    {
        // Returns -1 for a blank name, for an absent key (parseInt on null throws
        // NumberFormatException) or for unparsable text, so a stored -1 looks the same as a
        // failure.
        if(paramName==null||paramName.length()<=0) return -1;      
        String paramValue=(String)(super.get(paramName.toUpperCase()));
        try{
           return (Integer.parseInt(paramValue)); 
        }catch(Exception ex)
        {
            return -1;
        }        
    }   
    public float getReportparamToFloat(String paramName)
    {
        // Uses the same fallback as the int getter: -1 for a blank name, an absent key or
        // non-numeric text.
        if(paramName==null||paramName.length()<=0) return -1;      
        String paramValue=(String)(super.get(paramName.toUpperCase()));
        try{
           return (Float.parseFloat(paramValue)); 
        }catch(Exception ex)
        {
            return -1;
        }        
    }  
    public boolean getReportparamToBool(String paramName)
    {
        if(paramName==null||paramName.length()<=0) return false;      
        String paramValue=(String)(super.get(paramName.toUpperCase()));
        try{
            // Only true in any case or 1 counts as true; anything else, including a missing key,
            // gives false.
            boolean isReturn=false;           
            if("true".equalsIgnoreCase(paramValue)) isReturn=true;
            if("1".equalsIgnoreCase(paramValue)) isReturn=true;            
            return isReturn; 
        }catch(Exception ex)
        {
            return false;
        }        
    }
    public void removeReportparam(String paramName)
    {
        if(paramName==null||paramName.length()<=0) return;
        super.remove(paramName.toUpperCase());
    }
    /**
     * With isMapping false, the raw stored value is returned; otherwise the ParamManager singleton
     * is asked for a ReportParam by the name as given, not upper-cased, and its mapValue converts
     * the value.
     */
    public String getParamValue(String paramName,boolean isMapping)
    {
       if(paramName==null||paramName.length()<=0) return null;      
       String paramValue=(String)(get(paramName.toUpperCase()));
       if(!isMapping) return paramValue;
       ParamManager pm=ParamManager.getInstance();
       ReportParam rp=null;
       try{
           // A missing ReportParam or value leaves the value unmapped, and any exception is
           // printed and the unmapped value returned.
           rp=pm.getParam(paramName);
           if(rp!=null&&paramValue!=null)
           {
                paramValue=rp.mapValue(paramValue);
           }          
       }catch(Exception ex)
       {
           ex.printStackTrace();
       }       
       return paramValue;
    }
    /**
     * Enumerates the stored keys, which are upper-case for entries added through putReportparam.
     */
    public Enumeration getParamNames()
    {
        return super.keys();
    }   
}
