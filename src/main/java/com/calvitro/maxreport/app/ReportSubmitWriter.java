/*
 * Passes a report submission's outcome back to a ReportCommandSink: a boolean result, a success
 * flag with a message, named parameter values, and a refresh body stored as file data. Each method
 * forwards a single call to the public reportCommand field, so that field must be assigned before
 * use. Every exception is caught and dropped, including the one thrown when the sink is still
 * null, so callers get no sign of failure.
 */
package com.calvitro.maxreport.app;

import com.calvitro.maxreport.project.ReportCommandSink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class  ReportSubmitWriter {

	private 	String encodedText = "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjRkMzMjAzIyE+PwwLPUxgeVVzckJubGxgb2UhQm5sbGBvZTwjU2RxbnN1UnRjbGh1RWB1YCMhQm5sbGBvZVNkcnRtdTwjVXN0ZCM/DAshIT1CbmxsYG9lUWBzYGxyPwwLISEhIT1CbmxsYG9lUWBzYGwhUWBzYGxPYGxkPCNTZHFuc3VeQm5vdXNubV5SdGNsaHVIb2duIyFRYHNgbFV4cWQ8IzIjP1VzdGQ9LkJubGxgb2VRYHNgbD8MCyEhPS5CbmxsYG9lUWBzYGxyPwwLISE9Qm5sbGBvZUxkcnJgZmQhT2RkZVJpbnY8I0dgbXJkIy4/DAs9LkxgeVVzckJubGxgb2U/";
	
	public ReportCommandSink reportCommand = null;

	public 	void  setReportSubmitResult( boolean value){
		try{
			reportCommand.setCommandResult(value);
		}catch (Exception e){
		}
	}

	public 	void  setReportSubmitMessage( boolean isSuccessed, String message){
		try{
			reportCommand.setCommandMessage(isSuccessed ,  message);
		}catch (Exception e){
		}
	}
	
	public 	void  setReportSubmitParam( String paramKey,Object paramValue){
		try{
			reportCommand.setCommandParamValue( paramKey,  paramValue);
		}catch (Exception e){
		}
	}	
	
	
	public 	void  setRefshReportBody( ByteArrayOutputStream refshData ){
		try{
			// The buffered bytes are wrapped in a new input stream and passed to the sink under a
			// fixed key name.
			ByteArrayInputStream fileNameS = new ByteArrayInputStream(refshData.toByteArray());
			reportCommand.addFileData( "Report_Control_SubmitRefshData",  fileNameS);
		}catch (Exception e){
		}
	}
		
}
