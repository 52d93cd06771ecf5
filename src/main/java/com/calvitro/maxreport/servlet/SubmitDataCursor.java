/*
 * Cursor over the submit keys of one ReportSubmitDataImpl, numbered from 1. Callers call
 * FistSubmitData first, then loop while HasmoreSubmitData is true, reading the key, values or
 * field names and advancing with NextSubmitData. With no data, every getter returns an empty
 * string, an empty array or false.
 */
package com.calvitro.maxreport.servlet;

import com.calvitro.tokenizer.ByteHelper;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

// 报表提交请求数据表
public class SubmitDataCursor implements SysReportSubmitFace{

    private ReportSubmitDataImpl reportData = null;
    /**
     * Starts at 0, before the first key. Reading before FistSubmitData passes index 0 to
     * getSubmitKey.
     */
    private int index = 0;

    public SubmitDataCursor() {
    }

    public SubmitDataCursor(ReportSubmitDataImpl data) {
        this.reportData = data;
    }

    // 访问报表名称
    public String getSubmitReportName() {
        if (reportData==null) {
            return "";
        }

        return reportData.getReportName();
    }

    // 移动到第一条数据
    public void FistSubmitData() {
        index = 1;
    }

    // 判断是否还有更多的数据
    public boolean HasmoreSubmitData() {
        if (reportData==null) {
            return false;
        }

        // With 3 keys the cursor visits indexes 1, 2 and 3, and stops when index reaches 4.
        return (index<=reportData.get_$SubmitKeyCount());
    }

    // 移动到下一条数据
    public void NextSubmitData() {
        index++;
    }

    // 访问数据key值
    public String getSubmitDataKey() {
        if (reportData==null) {
            return "";
        }

        return reportData.getSubmitKey(index).getKeyValue();
    }

    // 访问某个字段的数据
    // 根据字段名称
    public String getSubmitDataValue(String fieldName) {
        if (reportData==null) {
            return "";
        }

        if (fieldName==null) {
            return "";
        }

        SubmitKeyType key = reportData.getSubmitKey(index);

        // 查找指定名称的字段
        for(int i=1;i<=key.get_$SubmitValueCount();i++) {
            if (fieldName.equalsIgnoreCase(key.getSubmitValue(i).getFieldName())) {
                String value = key.getSubmitValue(i).getFieldValue();
                value = ByteHelper.replaceAllOccurrences(
                        value, "<B_R>", "\n" );
                return value;
            }
        }
        return "";

    }

    // 访问提交数据的字段名称列表
    public Object[] getSubmitDataFields() {
        ArrayList list = new ArrayList();
        if (reportData==null) {
            return list.toArray();
        }
        SubmitKeyType key = reportData.getSubmitKey(index);
        // 收集所有字段名称
        for(int i=1;i<=key.get_$SubmitValueCount();i++) {
            list.add(key.getSubmitValue(i).getFieldName());
        }

        return list.toArray();
    }

}
