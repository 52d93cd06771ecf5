/*
 * Walks the submitted keys of a ReportSubmitDataImpl as a cursor for SysReportSubmitFace. The
 * cursor starts at 0, so callers call FistSubmitData to move it to key 1. They then loop while
 * HasmoreSubmitData is true and call NextSubmitData to advance. The key and value getters read
 * whichever key the cursor points at. Without report data, HasmoreSubmitData returns false and the
 * name, key and value getters return "".
 */
package com.calvitro.maxreports.control;

import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.StringUtil;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

public class SubmitDataReader
  implements SysReportSubmitFace
{
  private ReportSubmitDataImpl reportData = null;
  private int currentIndex = 0;

  public SubmitDataReader()
  {
  }

  public SubmitDataReader(ReportSubmitDataImpl _reportData)
  {
    this.reportData = _reportData;
  }

  public String getSubmitReportName() {
    if (this.reportData == null) {
      return "";
    }
    return this.reportData.getReportName();
  }

  public void FistSubmitData() {
    this.currentIndex = 1;
  }

  public boolean HasmoreSubmitData() {
    if (this.reportData == null) {
      return false;
    }
    // Keys are numbered from 1. With two keys, index 1 and index 2 return true, and index 3 ends
    // the loop.
    return this.currentIndex <= this.reportData.get_$SubmitKeyCount();
  }

  public void NextSubmitData() {
    this.currentIndex += 1;
  }

  public String getSubmitDataKey() {
    if (this.reportData == null) {
      return "";
    }

    return this.reportData.getSubmitKey(this.currentIndex).getKeyValue();
  }

  public String getSubmitDataValue(String fieldName) {
    if (this.reportData == null) {
      return "";
    }

    if (fieldName == null) {
      return "";
    }

    SubmitKeyType key = this.reportData.getSubmitKey(this.currentIndex);
    // Field names match without regard to case, and the first match wins. If no field matches, the
    // method falls through to return "".
    for (int i = 1; i <= key.get_$SubmitValueCount(); ++i) {
      if (fieldName.equalsIgnoreCase(key.getSubmitValue(i)
        .getFieldName())) {
        String value = key.getSubmitValue(i).getFieldValue();
        // submitted values carry line breaks as <B_R>
        value = StringUtil.replaceAllOccurrences(value, "<B_R>", "\n");
        return value;
      }
    }

    return "";
  }

  /**
   * Returns the current key's field names in index order, keeping any duplicates.
   */
  public Object[] getSubmitDataFields() {
    ArrayList fieldNames = new ArrayList();
    SubmitKeyType key = this.reportData.getSubmitKey(this.currentIndex);
    for (int i = 1; i <= key.get_$SubmitValueCount(); ++i) {
      fieldNames.add(key.getSubmitValue(i).getFieldName());
    }
    return fieldNames.toArray();
  }
}
