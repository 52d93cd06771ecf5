/*
 * Wraps a ReportSubmitDataImpl as a cursor over its submit keys. FistSubmitData moves to the first
 * key, HasmoreSubmitData checks the position, NextSubmitData advances it, and the getters read the
 * key and its fields at the current position.
 */
package com.calvitro.maxreport.web;

import com.calvitro.archive.ByteArrayTransform;
import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;


public class ReportSubmitData implements SysReportSubmitFace {
  private ReportSubmitDataImpl submitData =null;
  /**
   * A 1-based position into the submit keys; it stays 0 until FistSubmitData is called.
   */
  private int submitIndex=0;
  public ReportSubmitData() {

  }
  public ReportSubmitData(ReportSubmitDataImpl submitData){
	this.submitData=submitData;
  }
  public String getSubmitReportName(){
	if(this.submitData==null) return "";
	return submitData.getReportName();
  }

  public void FistSubmitData(){
	submitIndex=1;
  }

  public boolean HasmoreSubmitData(){

	if(this.submitData==null) return false;
    // With 3 keys, positions 1, 2 and 3 report true and position 4 reports false.
    if(this.submitIndex>this.submitData.get_$SubmitKeyCount()) return false;
	return true;
  }


  public void NextSubmitData(){
	 submitIndex++;
  }



  public String getSubmitDataKey(){
	if(this.submitData==null) return "";
    return this.submitData.getSubmitKey(submitIndex).getKeyValue();
  }

  public String getSubmitDataValue(String fieldName){
	if(this.submitData==null) return "";
	if(fieldName==null) return "";
	SubmitKeyType  curKey=this.submitData.getSubmitKey(submitIndex);
	// Field names match case-insensitively and the first match wins; if nothing matches, the
	// result is "".
	for(int i=1;i<=curKey.get_$SubmitValueCount();i++){
	  if(fieldName.equalsIgnoreCase(curKey.getSubmitValue(i).getFieldName())){
		String value=curKey.getSubmitValue(i).getFieldValue();
		// stored line breaks are encoded as <B_R>
		value=ByteArrayTransform.replaceString(value,"<B_R>","\n");
		return value;
	  }
	}
    return "";
  }

  public Object[] getSubmitDataFields(){

	java.util.ArrayList fieldsList=new java.util.ArrayList();
	SubmitKeyType  curKey=this.submitData.getSubmitKey(this.submitIndex);
	// Lists the field names of the current key in their stored order, starting at index 1.
	for(int i=1;i<=curKey.get_$SubmitValueCount();i++){
		fieldsList.add(curKey.getSubmitValue(i).getFieldName());
	}
	return fieldsList.toArray();

  }


}
