/*
 * Forwards submit results, messages, parameter values and refreshed report data to a SubmitCommand
 * held in a public field. Each method wraps its call in a try that discards every exception, so if
 * submitCommand has not been assigned, each call throws a caught NullPointerException and does
 * nothing.
 */
package com.calvitro.report.engine;

import com.calvitro.report.adapter.SubmitCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ReportSubmitter {   
    private String encodedData="PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjRkMzMjAzIyE+PwwLPUxgeVVzckJubGxgb2UhQm5sbGBvZTwjU2RxbnN1UnRjbGh1RWB1YCMhQm5sbGBvZVNkcnRtdTwjVXN0ZCM/DAshIT1CbmxsYG9lUWBzYGxyPwwLISEhIT1CbmxsYG9lUWBzYGwhUWBzYGxPYGxkPCNTZHFuc3VeQm5vdXNubV5SdGNsaHVIb2duIyFRYHNgbFV4cWQ8IzIjP1VzdGQ9LkJubGxgb2VRYHNgbD8MCyEhPS5CbmxsYG9lUWBzYGxyPwwLISE9Qm5sbGBvZUxkcnJgZmQhT2RkZVJpbnY8I0dgbXJkIy4/DAs9LkxgeVVzckJubGxgb2U/";
    /**
     * The caller must assign this before any setter has an effect.
     */
    public SubmitCommand submitCommand=null;
    /**
     * Sets the result of the submit command; errors are ignored.
     * @param isPass boolean
     */
    public void setReportSubmitResult(boolean isPass){
        try{
           submitCommand.setCommandResult(isPass); 
        }catch(Exception ex)
        {}
    }
    /**
     * Sets the message of the submit command; errors are ignored.
     * @param isError boolean
     * @param commandPlanBody String
     */
    public void setReportSubmitMessage(boolean isError,String commandPlanBody){       
       try{
          submitCommand.setCommandMessage(isError,commandPlanBody);
       }catch(Exception ex)
       {}
    }
    public void setReportSubmitParam(String paramid,Object paramValue)
    {
        try{
            submitCommand.setCommandParamValue(paramid,paramValue); 
        }catch(Exception ex)
        {}
    }           
    public void setRefshReportBody(ByteArrayOutputStream ops)
    {
      try{
          // Copies the buffered bytes into a new input stream and attaches it under the fixed name
          // Report_Control_SubmitRefshData.
          ByteArrayInputStream ips=new ByteArrayInputStream(ops.toByteArray());
          submitCommand.addFileData("Report_Control_SubmitRefshData", ips);
      }catch(Exception ex)
      {}
    }    
}
