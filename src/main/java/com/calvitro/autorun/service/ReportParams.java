/*
 * Holds report input parameters in a Properties table: the putReportparam methods upper-case each
 * name before storing, and every getter upper-cases the name it looks up, so lookups ignore case.
 * initRequestParams fills the table from servlet request parameters. The typed put and get methods
 * convert values to and from strings. paramsToURLstring and paramsToMd5string render the whole
 * table as a query string or its digest.
 */
package com.calvitro.autorun.service;

import com.calvitro.autorun.config.AutorunConfig;
import com.calvitro.autorun.config.ParamInfo;
import com.calvitro.autorun.model.ByteArrayUtils;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * <p>Title: 报表参数调用类</p>
 * <p>Description: 用于向报表传递输入参数</p>
 */
public class ReportParams
     extends Properties
     implements SysReportsParamsFace, Serializable  {
  public void initRequestParams(HttpServletRequest request) {
    this.initRequestParams(request, "ISO-8859-1", "GB2312");
  }

  public void initRequestParams(HttpServletRequest request, String charsetFrom,
                                String charsetTo) {
    String pname = null;
    String pvalue = null;

    String[] pvalues = null;
    String conText = null;

    // Each request name is lower-cased and stripped of a leading sys_ before putReportparam
    // upper-cases it, so SYS_Year and year both end up under YEAR, and the later one overwrites
    // the earlier.
    Enumeration liParams = ( (ServletRequest) request).getParameterNames();
    while (liParams.hasMoreElements()) {
      pname = (String) liParams.nextElement();
      if (pname == null) {
        pname = "NoParam";
      }
      pvalues = ( (ServletRequest) request).getParameterValues(pname);
      pvalue = null;
      pname = pname.toLowerCase();

      // Repeated values are converted one by one and joined with commas, so a=1&a=2 stores 1,2; an
      // empty value array leaves pvalue null, and putReportparam then skips the name.
      for (int jj = 0; jj <= pvalues.length - 1; jj++) {
        conText = pvalues[jj];
        conText = ByteArrayUtils.CodeTran(conText, charsetFrom, charsetTo);
        if (pvalue == null) {
          pvalue = conText;
        }
        else {
          pvalue = pvalue + "," + conText;
        }
      }
      if (pname.startsWith("sys_"))
        pname = pname.substring(4);

      putReportparam(pname, pvalue);
    }
  }

  public String paramsToURLstring() {
    String rstr = null;
    String pname = null;
    String pvalue = null;

    // Hashtable key order is unspecified, so the order of pairs in the result, and hence the
    // digest input, follows the table's iteration order rather than insertion order; values are
    // joined exactly as stored.
    Enumeration liParams = this.keys();
    while (liParams.hasMoreElements()) {
      pname = (String) liParams.nextElement();
      pvalue = (String) this.get(pname);
      if (rstr == null) {
        rstr = pname + "=" + pvalue;
      }
      else {
        rstr = rstr + "&" + pname + "=" + pvalue;
      }
    }
    // An empty table yields an empty string with no question mark; otherwise the result starts
    // with ?, e.g. ?A=1&B=2.
    if (rstr == null) {
      rstr = "";
    }
    else {
      rstr = "?" + rstr;
    }
    return rstr;
  }

 
  public String paramsToMd5string() {

    // The digest input is the full query string, leading ? included.
    String rstr = this.paramsToURLstring();
    MD5 md5str = new MD5();
    rstr = md5str.getMD5ofStr(rstr);
    return rstr;

  }

 
  public void putReportparam(String paramName, int paramValue) {
    if (paramName == null || (paramName.length() <= 0)) {
      return;
    }
    super.put(paramName.toUpperCase(), Integer.toString(paramValue));

  }

 
  public void putReportparam(String paramName, String paramValue) {
    if (paramName == null || (paramName.length() <= 0)) {
      return;
    }
    // Null values are skipped rather than stored, since Properties, being a Hashtable, rejects
    // null values.
    if (paramValue == null) {
      return;
    }

    super.put(paramName.toUpperCase(), paramValue);

  }

 
  public void putReportparam(String paramName, float paramValue) {
    if (paramName == null || (paramName.length() <= 0)) {
      return;
    }
    super.put(paramName.toUpperCase(), Float.toString(paramValue));
  }

  
  public void putReportparam(String paramName, boolean paramValue) {
    if (paramName == null || (paramName.length() <= 0)) {
      return;
    }
    if (paramValue) {
      // True and False read back correctly through getReportparamToBool, which compares
      // case-insensitively.
      super.put(paramName.toUpperCase(), "True");
    }
    else {
      super.put(paramName.toUpperCase(), "False");
    }

    return;
  }

 
  public String getReportparam(String paramName) {
    if (paramName == null || (paramName.length() <= 0)) {
      return null;
    }
    String val = (String) super.get(paramName.toUpperCase());
    return val;
  }

  
  public int getReportparamToInt(String paramName) {
    if (paramName == null || (paramName.length() <= 0)) {
      return -1;
    }
    String val = (String) super.get(paramName.toUpperCase());
    // A missing key hands parseInt a null and a non-number fails to parse; both are caught and
    // give -1, which cannot be told apart from a stored -1.
    try {
      return Integer.parseInt(val);
    }
    catch (Exception e) {

    }

    return -1;
  }

  
  public float getReportparamToFloat(String paramName) {
    if (paramName == null || (paramName.length() <= 0)) {
      return -1;
    }
    String val = (String) super.get(paramName.toUpperCase());
    try {
      return Float.parseFloat(val);
    }
    catch (Exception e) {

    }

    return -1;
  }

  
  public boolean getReportparamToBool(String paramName) {
    if (paramName == null || (paramName.length() <= 0)) {
      return false;
    }
    String val = (String) super.get(paramName.toUpperCase());
    try {
      boolean bval = false;
      // Only true in any case, or 1, gives true; anything else, including a missing key, gives
      // false.
      if ("true".equalsIgnoreCase(val)) {
        bval = true;
      }
      if ("1".equalsIgnoreCase(val)) {
        bval = true;
      }
      return bval;
    }
    catch (Exception k) {

    }

    return false;
  }

 
  public void removeReportparam(String paramName) {
    if (paramName == null || (paramName.length() <= 0)) {
      return;
    }

    super.remove(paramName.toUpperCase());
  }



  public String getParamValue(String paramname, boolean formated) {
    if (paramname == null || (paramname.length() <= 0)) {
      return null;
    }
    String val = (String) super.get(paramname.toUpperCase());
    if (!formated)
      return val;

    // format the raw value with the configured parameter description, if any
    AutorunConfig sysConfig = AutorunConfig.getInstance();

    // The config is looked up with the caller's name as given, not upper-cased. Formatting runs
    // only when both a description and a value exist; any exception is printed and the raw value
    // is returned.
    try {
      ParamInfo pinfo = sysConfig.getParamInfo(paramname);
      if ( (pinfo != null) && (val != null)) {
        return pinfo.formatValue(val);
      }
    }
    catch (Exception k) {
      k.printStackTrace();
    }

    return val;

  }


  /**
   * Names come back upper-cased as stored, not as they appeared in the request.
   */
  public Enumeration getParamNames() {
    return super.keys();
  }

}
