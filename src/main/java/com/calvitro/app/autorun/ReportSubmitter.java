/*
 * Walks the submit keys of a ReportSubmitDataImpl with a 1-based cursor. Callers call
 * FistSubmitData to set the index to 1, then loop while HasmoreSubmitData is true, reading the
 * current key with getSubmitDataKey, getSubmitDataValue and getSubmitDataFields, and call
 * NextSubmitData to advance. Without a data object, the name, key and value getters return empty
 * strings and HasmoreSubmitData returns false.
 */
package com.calvitro.app.autorun;

import com.calvitro.app.config.StringUtil;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

/**
 * 产生主参数提交数据的实现类
 */

public class ReportSubmitter implements SysReportSubmitFace {

  private ReportSubmitDataImpl reportData = null;
  /**
   * The cursor is 1-based to match getSubmitKey and stays 0 until FistSubmitData runs.
   */
  private int submitIndex = 0;

  public ReportSubmitter() {}
  public ReportSubmitter(ReportSubmitDataImpl reportData) {
    this.reportData = reportData;
  }
  @Override
  public String getSubmitReportName() {
    if (this.reportData == null) return "";
    return this.reportData.getReportName();
  }
  @Override
  public void FistSubmitData() {
    this.submitIndex = 1;
  }
  @Override
  public boolean HasmoreSubmitData() {
    if (this.reportData == null) return false;
    // The bound is inclusive: with 3 keys, indices 1 to 3 are read and 4 ends the loop.
    return (this.submitIndex <= this.reportData.get_$SubmitKeyCount());
  }
  @Override
  public void NextSubmitData() {
    this.submitIndex = this.submitIndex + 1;
  }
  @Override
  public String getSubmitDataKey() {
    if (this.reportData == null) return "";
    return this.reportData.getSubmitKey(this.submitIndex).getKeyValue();
  }

  /**
 * Returns the value of the named field (case-insensitive) for the current submit key.
 * @param fieldName String
 * @return String
 */
  @Override
  public String getSubmitDataValue(String fieldName) {
    if (this.reportData == null) return "";
    if (fieldName == null) return "";
    SubmitKeyType key = this.reportData.getSubmitKey(this.submitIndex);

    String value = null;

    // Fields are searched in order, and the first case-insensitive name match wins. The <B_R>
    // marker becomes a newline, and no match gives an empty string rather than null.
    for (int i = 1; i <= key.get_$SubmitValueCount(); i++) {
      if (fieldName.equalsIgnoreCase(key.getSubmitValue(i).getFieldName())) {
        value = key.getSubmitValue(i).getFieldValue();
        value = StringUtil.replace(value, "<B_R>", "\n"); //特殊换行处理<B_R>
        return value;
      }
    }
    return "";
  }
  /**
 * Returns the field names of the current submit key.
 * @return Object[]
 */
  @Override
  public Object[] getSubmitDataFields() {
    // Names are collected in their stored order, duplicates included.
    ArrayList fieldNames = new ArrayList();
    SubmitKeyType key = this.reportData.getSubmitKey(this.submitIndex);
    for (int i = 1; i <= key.get_$SubmitValueCount(); i++) {
      fieldNames.add(key.getSubmitValue(i).getFieldName());

    }
    return fieldNames.toArray();
  }


}
