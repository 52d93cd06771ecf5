/*
 * Adapts a ReportSubmitDataImpl to the SysReportSubmitFace cursor. A caller calls FistSubmitData,
 * loops while HasmoreSubmitData is true, reads the current key and its field values, and calls
 * NextSubmitData to advance. submitIndex starts at 0 and FistSubmitData sets it to 1, because the
 * key and value indices used here begin at 1.
 */
package com.calvitro.projectreport;

import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;

public class ReportSubmitDataAdapter implements SysReportSubmitFace {
	

	private ReportSubmitDataImpl submitData = null;
	private int submitIndex = 0;

	public ReportSubmitDataAdapter(){
		super();
	}
	
	public ReportSubmitDataAdapter(ReportSubmitDataImpl reportsubmit){
		super();
		this.submitData = reportsubmit;
	}
	
	public String getSubmitReportName() {
		if(this.submitData == null)
			return "";
		return this.submitData.getReportName();
	}

	public void FistSubmitData() {
		this.submitIndex = 1;
	}

	public boolean HasmoreSubmitData() {
		if(this.submitData == null)
			return false;
		// Indices run from 1 to the key count inclusive. With a count of 3, cursor values 1, 2 and
		// 3 report more data, and 4 ends the loop.
		if(this.submitIndex <= this.submitData.get_$SubmitKeyCount()){
			return true;
		}
		return false;
	}

	public void NextSubmitData() {
		this.submitIndex = this.submitIndex + 1;
	}

	public String getSubmitDataKey() {
		if(this.submitData == null)
			return "";
		return submitData.getSubmitKey(this.submitIndex).getKeyValue();
	}
	
	public String getSubmitDataValue(String fieldname){
		if(this.submitData == null)
			return "";
		if(fieldname == null)
			return "";
		SubmitKeyType key =  this.submitData.getSubmitKey(this.submitIndex);

		// Field names are matched case-insensitively and the first match wins. A field that is not
		// found yields an empty string.
		for(int i=1 ; i<=key.get_$SubmitValueCount();i++){
			if(fieldname.equalsIgnoreCase(
					key.getSubmitValue(i).getFieldName())){
				return key.getSubmitValue(i).getFieldValue();
			}
		}
		
		return "";
	}
	
	public Object[] getSubmitDataFields() {
		ArrayList objList = new ArrayList();
		SubmitKeyType key   =  this.submitData.getSubmitKey(this.submitIndex);
		for(int i=1 ;i<=key.get_$SubmitValueCount();i++){
			objList.add(key.getSubmitValue(i).getFieldName());
		}
		return objList.toArray();
	}

}
