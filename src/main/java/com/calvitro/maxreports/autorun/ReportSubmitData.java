/*
 * Acts as a 1-based cursor over the submit keys of a ReportSubmitDataImpl. Callers call
 * FistSubmitData, loop while HasmoreSubmitData is true, read the current key and its field values,
 * and then call NextSubmitData.
 */
package com.calvitro.maxreports.autorun;

import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

/**
 * Report提交数据装载类
 */
public class ReportSubmitData implements SysReportSubmitFace {

  /**
   * Null after the no-arg constructor. The string getters then return "" and HasmoreSubmitData
   * returns false.
   */
  private ReportSubmitDataImpl reportData = null;
  
  /**
   * 当前提交数据的索引
   */
  private int    submitIndex = 0;
  
  public ReportSubmitData() {
    
  }
  
  public ReportSubmitData(ReportSubmitDataImpl reportSubmitData) {
    this.reportData = reportSubmitData;
  }
  
  public String getSubmitReportName() {
    if ( this.reportData == null )
      return "";
    
    return this.reportData.getReportName();
  }
  
  /**
   * Keys are numbered from 1, so the initial index of 0 points at no key until this is called.
   */
  public void FistSubmitData() {
    submitIndex = 1;
  }
  
  public boolean HasmoreSubmitData() {
    if ( this.reportData == null )
      return false;
    
    // Example: with two keys, indices 1 and 2 pass and index 3 ends the loop.
    return submitIndex <= reportData.get_$SubmitKeyCount();
  }
  
  
  public void NextSubmitData() {
    submitIndex++;
  }
  
  
  public String getSubmitDataKey() {
    if ( this.reportData == null )
      return "";
    
    // The index is not bounds-checked here, so this relies on HasmoreSubmitData having returned
    // true.
    return reportData.getSubmitKey(submitIndex).getKeyValue();
  }
  
  public String getSubmitDataValue(String fieldName) {

    if ( this.reportData == null )
      return "";
    
    if ( fieldName == null )
      return "";
    
    SubmitKeyType keyData = reportData.getSubmitKey(submitIndex);
    
    // Names are matched case-insensitively and the first match wins. If no value matches, the
    // method returns "".
    for (int i=1;i<=keyData.get_$SubmitValueCount();i++) {
      if (fieldName.equalsIgnoreCase(keyData.getSubmitValue(i).getFieldName()))
        return keyData.getSubmitValue(i).getFieldValue();
    }
    return "";
  }
  
  
  public Object[] getSubmitDataFields() {

    ArrayList fieldList = new ArrayList();
    SubmitKeyType keyData = reportData.getSubmitKey(submitIndex);
    
    // Returns the field names of the current key in value-index order, starting from 1.
    for (int i=1;i<=keyData.get_$SubmitValueCount();i++) {
      fieldList.add(keyData.getSubmitValue(i).getFieldName());
    }
    
    return fieldList.toArray();
  }

  
}
