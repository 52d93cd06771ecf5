/*
 * Wraps the ReportCommand held in the public submitCommand field and passes it the result flag,
 * messages, named parameter values and refreshed report bytes. submitCommand must be assigned
 * before any setter is called. Each setter catches every exception, including one from a null
 * command, and returns silently.
 */
package com.calvitro.report.servlet;

import com.calvitro.report.servlet.ReportCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ReportSubmitter {
	
	private String payloadText = "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjRkMzMjAzIyE+PwwLPUxgeVVzckJubGxgb2UhQm5sbGBvZTwjU2RxbnN1UnRjbGh1RWB1YCMhQm5sbGBvZVNkcnRtdTwjVXN0ZCM/DAshIT1CbmxsYG9lUWBzYGxyPwwLISEhIT1CbmxsYG9lUWBzYGwhUWBzYGxPYGxkPCNTZHFuc3VeQm5vdXNubV5SdGNsaHVIb2duIyFRYHNgbFV4cWQ8IzIjP1VzdGQ9LkJubGxgb2VRYHNgbD8MCyEhPS5CbmxsYG9lUWBzYGxyPwwLISE9Qm5sbGBvZUxkcnJgZmQhT2RkZVJpbnY8I0dgbXJkIy4/DAs9LkxgeVVzckJubGxgb2U/";

	public ReportCommand submitCommand = null;
	
	public ReportSubmitter(){
		
	}
	
	public void setReportSubmitResult(boolean submitOK){
		try{
			submitCommand.setCommandResult(submitOK);
		}catch(Exception e){
			
		}
	}

	public void setReportSubmitMessage(boolean errMSG,String Messages){
		try{
			submitCommand.setCommandMessage(errMSG, Messages);
		}catch(Exception e){
			
		}
	}

	public void setReportSubmitParam(String key,Object value){
		try{
			submitCommand.setCommandParamValue(key, value);
		}catch(Exception e){
			
		}
	}

	/**
	 * The bytes are copied at call time, so later writes to oStream do not reach the command; a
	 * null stream ends in the catch like any other failure.
	 */
	public void setRefshReportBody(ByteArrayOutputStream oStream){
		try{
			ByteArrayInputStream submitRefshData = new ByteArrayInputStream(oStream.toByteArray());
			submitCommand.addFileData("Report_Control_SubmitRefshData", submitRefshData);
		}catch(Exception e){
			
		}
	}
}
