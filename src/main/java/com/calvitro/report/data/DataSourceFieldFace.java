package com.calvitro.report.data;

// 数据源字段描述接口
public interface DataSourceFieldFace {
    public String toXml();
    public String getDisplayname();
    public void setDisplayname(String displayname);
    public String getFieldname();
    public void setFieldname(String fieldname);
    public String getFieldtype();
    public void setFieldtype(String ftype);
    public int getFieldwidth();
    public void setFieldwidth(int fieldwidth);
    public boolean isBinary();
    public boolean isText();
    public boolean isClob();
    public String getSubtype();
}
