/*
 * Wraps a ReportSubmitBridge so report submit code can set the command result, the message, named
 * parameters and a refresh body. Callers assign the public submitBridge field before use. Each
 * setter swallows exceptions, so an unset bridge or a failed bridge call is silently ignored.
 */
package com.calvitro.projectreport;

import com.calvitro.project.settings.ReportSubmitBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 这是一个报表提交的桥接通讯对象
 * 提供了一些设置操作命令
 */
public class ReportSubmitHelper {
	private String encodedText="PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjRkMzMjAzIyE+PwwLPUxgeVVzckJubGxgb2UhQm5sbGBvZTwjU2RxbnN1UnRjbGh1RWB1YCMhQm5sbGBvZVNkcnRtdTwjVXN0ZCM/DAshIT1CbmxsYG9lUWBzYGxyPwwLISEhIT1CbmxsYG9lUWBzYGwhUWBzYGxPYGxkPCNTZHFuc3VeQm5vdXNubV5SdGNsaHVIb2duIyFRYHNgbFV4cWQ8IzIjP1VzdGQ9LkJubGxgb2VRYHNgbD8MCyEhPS5CbmxsYG9lUWBzYGxyPwwLISE9Qm5sbGBvZUxkcnJgZmQhT2RkZVJpbnY8I0dgbXJkIy4/DAs9LkxgeVVzckJubGxgb2U/";
	public  ReportSubmitBridge submitBridge = null;
	

	public void setReportSubmitResult(boolean value){
		try {
			submitBridge.setCommandResult(value);
		} catch (Exception e) {
		}
	}

	public void setReportSubmitMessage(boolean success,String message){
		try {
			submitBridge.setCommandMessage(success, message);
		} catch (Exception e) {
		}
	}

	public void setReportSubmitParam(String paramname,Object paramvalue){
		try {
			submitBridge.setCommandParamValue(paramname, paramvalue);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Copies the stream's bytes into a new input stream and attaches it to the bridge as file data
	 * under a fixed name. Later writes to bo do not change what was attached.
	 */
	public void setRefshReportBody(ByteArrayOutputStream bo){
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
			submitBridge.addFileData("Report_Control_SubmitRefshData", bi);
		} catch (Exception e) {
		}
	}
}
