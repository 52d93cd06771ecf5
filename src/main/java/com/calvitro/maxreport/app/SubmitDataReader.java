/*
 * Walks the rows of a ReportSubmitDataImpl with a 1-based cursor and reads field values from the
 * current row. Callers call FistSubmitData, then loop while HasmoreSubmitData is true, reading
 * with the getters and advancing with NextSubmitData. The getters always read the row that
 * submitIndex points at. Without submit data, the name, key and value getters return an empty
 * string and HasmoreSubmitData returns false.
 */
package com.calvitro.maxreport.app;

import com.calvitro.engine.control.autoclass.ReportSubmitDataImpl;
import com.calvitro.engine.control.autoclass.SubmitKeyType;
import com.calvitro.report.SysReportSubmitFace;

import java.util.ArrayList;
 
public class SubmitDataReader implements SysReportSubmitFace {

	public SubmitDataReader(){
		
	}

	public SubmitDataReader(ReportSubmitDataImpl submitData){
		this.reportData = submitData;
	}
	private ReportSubmitDataImpl reportData = null;
	
	
	/**
	 * Starts at 0, so FistSubmitData must run before any row is read, because rows are numbered
	 * from 1.
	 */
	private int submitIndex = 0;
	
	public String getSubmitReportName(){
		if (reportData == null){
			return "";
		}else{
			return reportData.getReportName();
		}
	}
	
	public void FistSubmitData(){
		this.submitIndex = 1;
	}
	
	public boolean HasmoreSubmitData(){
		
		if (reportData == null){
			return false;
		}else{
			// With two keys, indices 1 and 2 pass this check, and it fails once NextSubmitData
			// moves the cursor to 3.
			return this.submitIndex <= reportData.get_$SubmitKeyCount();
		}
	}
	
	public void NextSubmitData(){
		this.submitIndex ++;
	}

	public String getSubmitDataKey(){
		if (reportData == null){
			return "";
		}else{
			return reportData.getSubmitKey(this.submitIndex).getKeyValue();
		}
	}
	
	public String getSubmitDataValue(String fieldName){
		
		if (reportData == null){
			return "";
		}else{
			
			if (fieldName == null){
				return "";
			}else{
				SubmitKeyType keyData =  reportData.getSubmitKey(this.submitIndex); 
				
				// Field names match without regard to case and the first match wins; with no match
				// or a null name the result is an empty string.
				for ( int i=1 ; i <= keyData.get_$SubmitValueCount() ; i++){
					if (fieldName.equalsIgnoreCase(keyData.getSubmitValue(i).getFieldName())){
						return keyData.getSubmitValue(i).getFieldValue();
					}
				}
			}
			return "";
			
		}
	}
	
	/**
	 * 获取当前数据行的所有字段的字段名 
	 * @return 字段名的数组
	 */
    public Object[] getSubmitDataFields(){
    	
    	
    	ArrayList fieldList = new ArrayList();
	
		SubmitKeyType keyData =  reportData.getSubmitKey(this.submitIndex); 
		
		for ( int i=1 ; i <= keyData.get_$SubmitValueCount() ; i++){
			
			fieldList.add( keyData.getSubmitValue(i).getFieldName());
		}
    	
    	return fieldList.toArray();
    }	
	
}
