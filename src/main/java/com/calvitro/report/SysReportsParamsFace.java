package com.calvitro.report;

import java.util.Enumeration;

// 报表参数接口
public interface SysReportsParamsFace {
    public String paramsToURLstring();
    public String paramsToMd5string();
    public void putReportparam(String key, int value);
    public void putReportparam(String key, String value);
    public void putReportparam(String key, float value);
    public void putReportparam(String key, boolean value);
    public String getReportparam(String key);
    public int getReportparamToInt(String key);
    public float getReportparamToFloat(String key);
    public boolean getReportparamToBool(String key);
    public void removeReportparam(String key);
    public String getParamValue(String paramName, boolean doFormat);
    public Enumeration getParamNames();
}
