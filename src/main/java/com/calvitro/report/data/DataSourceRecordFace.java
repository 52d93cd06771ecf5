package com.calvitro.report.data;

import java.io.InputStream;
import java.util.HashMap;

// 数据源记录接口
public interface DataSourceRecordFace {
    public void setFieldValue(String key, String value);
    public String getFieldValue(String key);
    public void loadBolbFieldValue(String key, InputStream image);
    public String toXml();
    public HashMap getRecordData();
}
