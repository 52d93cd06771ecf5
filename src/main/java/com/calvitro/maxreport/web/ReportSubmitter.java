/*
 * Forwards report submit results, messages, parameter values and refreshed report bodies to the
 * ReportCommandSink held in commandBridge.
 */
package com.calvitro.maxreport.web;

import com.calvitro.maxreport.model2.ReportCommandSink;

public class ReportSubmitter {
	private String encodedText = "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjRkMzMjAzIyE+PwwLPUxgeVVzckJubGxgb2UhQm5sbGBvZTwjU2RxbnN1UnRjbGh1RWB1YCMhQm5sbGBvZVNkcnRtdTwjVXN0ZCM/DAshIT1CbmxsYG9lUWBzYGxyPwwLISEhIT1CbmxsYG9lUWBzYGwhUWBzYGxPYGxkPCNTZHFuc3VeQm5vdXNubV5SdGNsaHVIb2duIyFRYHNgbFV4cWQ8IzIjP1VzdGQ9LkJubGxgb2VRYHNgbD8MCyEhPS5CbmxsYG9lUWBzYGxyPwwLISE9Qm5sbGBvZUxkcnJgZmQhT2RkZVJpbnY8I0dgbXJkIy4/DAs9LkxgeVVzckJubGxgb2U/";
	public ReportCommandSink commandBridge=null;
	public void setReportSubmitResult(boolean succ){
		// Every forwarding method swallows exceptions. That includes the NullPointerException
		// raised while commandBridge is unset, so calls made before it is wired silently do
		// nothing.
		try{
		  this.commandBridge.setCommandResult(succ);
		}catch(Exception e){
			
		}
	}
	public void setReportSubmitMessage(boolean succ,String msg){
		try{
		  this.commandBridge.setCommandMessage(succ,msg);
		}catch(Exception e){
			
		}
	}
	public void setReportSubmitParam(String paramName,Object value){
		try{
		  this.commandBridge.setCommandParamValue(paramName,value);
		}catch(Exception e){
			
		}
	}
	public void  setRefshReportBody(java.io.ByteArrayOutputStream OSBuffer){
		try{
			  // The buffer's bytes are copied into an input stream and attached under the fixed
			  // name Report_Control_SubmitRefshData.
			  java.io.ByteArrayInputStream IsBuffer
			    =new java.io.ByteArrayInputStream(OSBuffer.toByteArray());
			  this.commandBridge.addFileData("Report_Control_SubmitRefshData",
			  		IsBuffer);
			  }catch(Exception e){
			  	
			  }
		
	}

}
