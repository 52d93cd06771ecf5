/*
 * Walks the submitted keys of a ReportSubmitDataImpl with a 1-based cursor, exposing the current
 * key, its field names and its field values by name.
 */
package com.calvitro.autorun.service;

import com.calvitro.autorun.model.ByteArrayUtils;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

public class SubmitDataCursor implements SysReportSubmitFace {

  private ReportSubmitDataImpl reportData = null;
  /**
   * Starts at 0, so FistSubmitData must run before any read; the expected loop is FistSubmitData,
   * then while HasmoreSubmitData, read and call NextSubmitData.
   */
  private int currentIndex = 0;

  public SubmitDataCursor() {

  }
  public SubmitDataCursor(ReportSubmitDataImpl objDataSet) {
    reportData = objDataSet;
  }

  public String getSubmitReportName() {

    if (reportData == null)return "";
    return reportData.getReportName();

  }

  public void FistSubmitData() {

    this.currentIndex = 1;

    return;
  }

  public boolean HasmoreSubmitData() {

    if (reportData == null)return false;
    // The index is 1-based, so a count of 3 yields keys 1, 2 and 3 before this turns false.
    return (this.currentIndex <= this.reportData.get_$SubmitKeyCount());

  }

  
  public void NextSubmitData() {
    currentIndex++;
  }


  public String getSubmitDataKey() {

    if (reportData == null)return "";
    return reportData.getSubmitKey(this.currentIndex).getKeyValue();

  }

  public String getSubmitDataValue(String fieldName) {
    String rstr = "";
    if (reportData == null) {
      return "";
    }
    if (fieldName == null) {
      return "";
    }

    SubmitKeyType keyValue = reportData.getSubmitKey(this.currentIndex);

    // Field names match case-insensitively and the first match wins; <B_R> markers in the value
    // become newlines, and an unmatched name returns an empty string.
    for (int fi=1;fi<=keyValue.get_$SubmitValueCount();fi++){
      if (fieldName.equalsIgnoreCase(keyValue.getSubmitValue(fi).getFieldName())){
        rstr = keyValue.getSubmitValue(fi).getFieldValue();
        rstr = ByteArrayUtils.replace(rstr,"<B_R>","\n");
        return rstr;
      }
    }

    return rstr;

  }

  
  public Object[] getSubmitDataFields() {

    ArrayList rlist = new ArrayList();

    SubmitKeyType keyValue = reportData.getSubmitKey(this.currentIndex);

    for (int fi = 1; fi <= keyValue.get_$SubmitValueCount(); fi++) {
      rlist.add(keyValue.getSubmitValue(fi).getFieldName());
    }

    return rlist.toArray();
  }

}
