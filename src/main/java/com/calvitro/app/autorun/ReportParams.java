/*
 * Holds report call parameters as a case-insensitive string map: every put, get and remove
 * upper-cases the key before touching the inherited Properties table, and all values are stored as
 * strings. initRequestParams fills the map from a servlet request, passing each value through
 * StringUtil.CodeTran and joining repeated values with commas. The typed getters parse the stored
 * strings back, falling back to -1 or false. paramsToURLstring serialises the whole table into a
 * query string, and paramsToMd5string hashes that string, so both depend on the table's current
 * contents and enumeration order.
 */
package com.calvitro.app.autorun;

import com.calvitro.app.model.ParamXml;
import com.calvitro.app.model.ParamDecryptorFactory;
import com.calvitro.app.config.StringUtil;
import com.calvitro.engine.control.autoclass.MD5;
import com.calvitro.report.SysReportsParamsFace;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * 报表调用参数对象
 */

public class ReportParams
    extends Properties implements SysReportsParamsFace , Serializable{

  public ReportParams() {

  }
  @Override
  public void initRequestParams(HttpServletRequest request, String srcCharset,
                                String destCharset) {
    // Each request parameter name becomes one entry: the key is lower-cased here, stripped of a
    // sys_ prefix, then upper-cased by putReportparam, so sys_Dept and DEPT land in the same slot
    // and whichever is stored last wins.
    Enumeration enu = request.getParameterNames();
    String[] paramValues = null;
    String value = null;
    String key = null;
    while (enu.hasMoreElements()) {
      key = (String) enu.nextElement();
      if (key == null) {
        key = "NoParam";
      }
      paramValues = request.getParameterValues(key);
      value = null;
      key = key.toLowerCase();
      // Repeated values for one name are converted one by one and joined with commas, so values a
      // and b give a,b.
      for (int i = 0; i <= paramValues.length - 1; i++) {
        String tempP = (StringUtil.CodeTran(paramValues[i], srcCharset, destCharset));
        if (value == null) {
          value = tempP;
        }else{
          value = value+","+tempP;
        }
      }
      // Lower-casing first makes the prefix match case-insensitive, so SYS_Year becomes year and
      // is stored as YEAR.
      if (key.startsWith("sys_")) { // 系统参数需要去掉前缀
        key = key.substring(4);
      }
      this.putReportparam(key, value);
    }
  }

  @Override
  public void initRequestParams(HttpServletRequest request) {
    // Supplies ISO-8859-1 as the source charset and GB2312 as the target for StringUtil.CodeTran.
    this.initRequestParams(request,"ISO-8859-1","GB2312");
  }

  @Override
  public String paramsToURLstring() {
    String urlStr = null;
    // Hashtable key order is not defined, so the same parameters can come out in a different
    // order. An empty table gives an empty string; otherwise the result starts with ?, as in
    // ?YEAR=2020&DEPT=A.
    Enumeration enu = this.keys();
    while (enu.hasMoreElements()) {
      String keyn = (String) enu.nextElement();
      String keyV = (String) this.get(keyn);
      if (urlStr == null) {
        urlStr = keyn + "=" + keyV;
      }
      else {
        urlStr = urlStr + "&" + keyn + "=" + keyV;
      }
    }
    if (urlStr == null) {
      urlStr = "";
    }
    else {
      urlStr = "?" + urlStr;
    }
    return urlStr;
  }

  @Override
  public String paramsToMd5string() {
    // The hash input includes the leading ?, so two tables hash alike only when their query
    // strings match character for character.
    String tUrl = this.paramsToURLstring();
    MD5 md5 = new MD5();
    tUrl = md5.getMD5ofStr(tUrl);
    return tUrl;
  }

  /**
 * Stores an int parameter under the upper-cased key.
 * @param k String
 * @param v int
 */
  @Override
  public void putReportparam(String k, int v) {
    if (k == null || k.length() <= 0) {
      return;
    }
    super.put(k.toUpperCase(), Integer.toString(v));
  }

  @Override
  public void putReportparam(String k, String v) {
    if (k == null || k.length() <= 0) {
      return;
    }
    // A null value is skipped because Hashtable throws on null values.
    if (v == null) return;
    super.put(k.toUpperCase(), v);
  }

  @Override
  public void putReportparam(String k, float v) {
    if (k == null || k.length() <= 0) {
      return;
    }
    super.put(k.toUpperCase(), Float.toString(v));

  }

  @Override
  public void putReportparam(String k, boolean v) {
    if (k == null || k.length() <= 0) {
      return;
    }
    // Stored as True or False, which getReportparamToBool reads back case-insensitively.
    if (v == true) {
      super.put(k.toUpperCase(), "True");
    }
    else {
      super.put(k.toUpperCase(), "False");
    }
  }

  @Override
  public String getReportparam(String k) {
    if (k == null || k.length() <= 0) {
      return null;
    }
    String v = (String) super.get(k.toUpperCase());
    return v;
  }

  @Override
  public int getReportparamToInt(String k) {
    if (k == null || k.length() <= 0) {
      return -1;
    }
    // A missing key yields null, which parseInt rejects, so absent and unparsable values both
    // return -1, the same as a stored -1.
    String sv = (String) super.get(k.toUpperCase());
    int v = -1;
    try {
      v = Integer.parseInt(sv);
    }
    catch (Exception ex) {
      v = -1;
    }
    return v;
  }

  @Override
  public float getReportparamToFloat(String k) {
    if (k == null || k.length() <= 0) {
      return -1;
    }
    String sv = (String) super.get(k.toUpperCase());
    float v = -1;
    try {
      v = Float.parseFloat(sv);
    }
    catch (Exception ex) {
      v = -1;
    }
    return v;
  }

  @Override
  public boolean getReportparamToBool(String k) {
    if (k == null || k.length() <= 0) {
      return false;
    }
    String sv = (String) super.get(k.toUpperCase());
    boolean v = false;
    try {
      v = false;
      // Only true, in any case, and 1 count as true; null, yes and any other text give false.
      if ("true".equalsIgnoreCase(sv)) {
        v = true;
      }
      if ("1".equalsIgnoreCase(sv)) {
        v = true;
      }
    }
    catch (Exception ex) {
      v = false;
    }
    return v;
  }

  @Override
  public void removeReportparam(String k) {
    if (k == null || k.length() <= 0) {
      return;
    }
    super.remove(k.toUpperCase());
  }

  @Override
  public String getParamValue(String k, boolean formatValue) {
    if (k == null || k.length() <= 0) {
      return null;
    }
    // The value is read with the upper-cased key, but the format definition is looked up with k as
    // passed. Formatting applies only when a definition exists and the value is non-null. Any
    // exception is printed, and the unformatted value is returned.
    String value = (String) this.get(k.toUpperCase());
    if (formatValue == false) return value;
    ParamDecryptorFactory enterformat = ParamDecryptorFactory.getInstance();
    try {
      ParamXml pxml = enterformat.getParamXml(k);
      if (pxml != null) {
        if (value == null) return value;
        value = pxml.formatValue(value);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return value;
  }
  @Override
  public Enumeration getParamNames(){
    // The names come back upper-cased, as they are stored.
    return super.keys();
  }

}
