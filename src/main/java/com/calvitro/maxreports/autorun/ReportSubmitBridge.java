/*
 * Forwards submit results, messages, parameters and a refresh body to the ReportSubmitApi held in
 * the public reportSubmitter field, which a caller has to assign first. Each setter swallows any
 * exception, including the one thrown while that field is still null, so a failed forward is
 * silent.
 */
package com.calvitro.maxreports.autorun;

import com.calvitro.maxreports.report.ReportSubmitApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * 报表提交数据生成
 */
public class ReportSubmitBridge {

  private String  encodedPayload = "PT55bG0hd2RzcmhubzwjMC8xIyFkb2JuZWhvZjwjRkMzMjAzIyE+PwwLPUxgeVVzckJubGxgb2UhQm5sbGBvZTwjU2RxbnN1UnRjbGh1RWB1YCMhQm5sbGBvZVNkcnRtdTwjVXN0ZCM/DAshIT1CbmxsYG9lUWBzYGxyPwwLISEhIT1CbmxsYG9lUWBzYGwhUWBzYGxPYGxkPCNTZHFuc3VeQm5vdXNubV5SdGNsaHVIb2duIyFRYHNgbFV4cWQ8IzIjP1VzdGQ9LkJubGxgb2VRYHNgbD8MCyEhPS5CbmxsYG9lUWBzYGxyPwwLISE9Qm5sbGBvZUxkcnJgZmQhT2RkZVJpbnY8I0dgbXJkIy4/DAs9LkxgeVVzckJubGxgb2U/";
 
  /**
   * 报表提交接口类
   */
  public ReportSubmitApi reportSubmitter = null;
  
  public ReportSubmitBridge() {
    
  }

  public void setReportSubmitResult(boolean resultValue) {
    try {
      reportSubmitter.setCommandResult(resultValue);
    } catch (Exception e) { }    
  }
  
  public void setReportSubmitMessage(boolean succResult , String message) {
    try {
      reportSubmitter.setCommandMessage(succResult , message);
    } catch (Exception e) { }    
  }

  public void setReportSubmitParam(String paramName , Object paramValue) {
    try {
      reportSubmitter.setCommandParamValue(paramName , paramValue);
    } catch (Exception e) { }    
  }
  
  /**
   * toByteArray takes a copy of the buffer, so later writes to refshBody do not change the data
   * already handed over. The data is always added under the fixed name
   * "Report_Control_SubmitRefshData".
   */
  public void setRefshReportBody(ByteArrayOutputStream refshBody) {
    try {
      ByteArrayInputStream fileInput = new ByteArrayInputStream(refshBody.toByteArray());
      reportSubmitter.addFileData("Report_Control_SubmitRefshData" , fileInput );
    } catch (Exception e) { }    
  }
  

}
