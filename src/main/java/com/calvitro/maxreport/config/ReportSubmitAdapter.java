/*
 * Passes submit results, messages, parameters and refreshed report data on to the SubmitCommand
 * held in submitter. Every setter swallows all exceptions, including the one thrown when submitter
 * is still null, so a failed call has no visible effect.
 */
package com.calvitro.maxreport.config;

import com.calvitro.maxreport.projects.SubmitCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ReportSubmitAdapter {
	private String encodedData="PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjRkMzMjAzIyE+PwwLPUxgeVVzckJubGxgb2UhQm5sbGBvZTwjU2RxbnN1UnRjbGh1RWB1YCMhQm5sbGBvZVNkcnRtdTwjVXN0ZCM/DAshIT1CbmxsYG9lUWBzYGxyPwwLISEhIT1CbmxsYG9lUWBzYGwhUWBzYGxPYGxkPCNTZHFuc3VeQm5vdXNubV5SdGNsaHVIb2duIyFRYHNgbFV4cWQ8IzIjP1VzdGQ9LkJubGxgb2VRYHNgbD8MCyEhPS5CbmxsYG9lUWBzYGxyPwwLISE9Qm5sbGBvZUxkcnJgZmQhT2RkZVJpbnY8I0dgbXJkIy4/DAs9LkxgeVVzckJubGxgb2U/";
	
	//提交结果、消息、参数和文件数据的接收对象
	public SubmitCommand submitter=null;
	
	public void setReportSubmitResult(boolean value){
		try{
			submitter.setCommandResult(value);
		}catch(Exception e){
		}
	}
	
	public void setReportSubmitMessage(boolean value,String message){
		try{
			submitter.setCommandMessage(value,message);
		}catch(Exception e){
		}
	}
	
	public void setReportSubmitParam(String key,Object value){
		try{
			submitter.setCommandParamValue(key,value);
		}catch(Exception e){
		}
	}
	
	/**
	 * Copies the buffered bytes into a new input stream and adds it as file data under the fixed
	 * name Report_Control_SubmitRefshData.
	 */
	public void setRefshReportBody(ByteArrayOutputStream data){
		try{
			ByteArrayInputStream in=new ByteArrayInputStream(data.toByteArray());
			submitter.addFileData("Report_Control_SubmitRefshData",in);
		}catch(Exception e){
		}
	}
}
