/*
 * Fetches a report-info document through a server command, decodes it into a ReportChangeInfoImpl
 * and keeps a local report file in step with it. statusCode and errorMessage are derived from the
 * first MaxReportsType entry. fetchReportsInfo resets state, sends "Get_ReportsInfo" and, on
 * success, calls verifyReport. verifyReport either writes a new file or reads the existing one
 * through checkReportFile. All methods share the single instance's public fields, so
 * loadReportInfo must have run before anything uses maxReports.
 */
package com.calvitro.report.adapter;

import com.calvitro.report.engine.ReportRequest;
import com.calvitro.report.codec.ReportConstants;
import com.calvitro.report.codec.ReportConfig;
import com.calvitro.data.xml.codec.ObjectStreamCodec;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sun.misc.BASE64Encoder;

public class SoftdogChecker {
  
  /**
   * Decoded info; while null, the next loadReportInfo call decodes reportContent into it instead
   * of merging only description and state.
   */
  public ReportChangeInfoImpl reportChangeInfo = null;
  
  /**
   * Created on the first getInstance call and shared by every caller afterwards.
   */
  private static SoftdogChecker instance;  
  
  public String reportContent = ""; 
  
  /**
   * Set to (reportState + 100) * 2 whenever an entry is loaded: state 100 gives 400, state 0 gives
   * 200. It is reset to 0 at each fetch and on a decode failure.
   */
  public int statusCode = 0; 
  
  public String errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
  
  public MaxReportsType maxReports = null; 
  
  public String defaultReportDesc = "yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtvP7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk="; 
  
  /**
   * Set once a fetch succeeds; from then on addReportInfo adds nothing.
   */
  public boolean reportsLoaded = false;
  
  /**
   * Holds the time the instance was created, then the start time of each fetchReportsInfo call.
   */
  public long lastCheckTime = 0;
  
  public long lastStamp = -1;
  
  public int retryCount=0; 
  
  public SoftdogChecker() {
  }
  
  public static SoftdogChecker getInstance() {
    if (instance == null) {
      instance = new SoftdogChecker();
      instance.lastCheckTime = System.currentTimeMillis();
    }
    return instance;
  }
  
  /**
   * Joins the file's lines without separators and clears reportChangeInfo first, so the file
   * content is decoded from scratch. It then either rebinds the file to its modification time or
   * compares against it.
   */
  private void checkReportFile(File rptFile
                              ,String rptName) {
    try {
      FileInputStream fileInput = new FileInputStream(rptFile);
      DataInputStream dis= new DataInputStream(fileInput);
      String tempContent = ""; 
      String tempText = null;
      while ((tempText = dis.readLine()) != null) {
        tempContent = tempContent + tempText;
      }     
      reportChangeInfo = null;
      reportContent = tempContent;
      loadReportInfo(rptName);
      fileInput.close();
      long stamp = rptFile.lastModified();
      if (reportChangeInfo.getReBuilder() == 100) {
        // rebuild: rewrite the file, then store its modification time as the server number
    	writeReportFile(rptFile);
        stamp = rptFile.lastModified();
        reportChangeInfo.setServerNumber(Long.toString(stamp));
        reportChangeInfo.setReBuilder(0);
        maxReports.setreportDesc(defaultReportDesc);     
       // The second write changes the modification time again, so setLastModified puts back the
       // stamp just stored; without it the next check would see a mismatch.
       writeReportFile(rptFile);
        rptFile.setLastModified(stamp);
      }
      else {
        // a modification time differing from the stored server number marks the file as tampered
        String stampStr = Long.toString(stamp);
        if (!stampStr.equalsIgnoreCase(reportChangeInfo.getServerNumber())) {
          maxReports.setReportState(0);
          // The state was just forced to 0, so this yields (0 + 100) * 2 = 200.
          statusCode = (maxReports.getReportState() + 100)*
                       2
                       ;
          errorMessage = maxReports.getreportDesc();           
        }
      }      
    }
    catch (Exception e) {
    }
    // Runs after the try block whether or not it failed, putting the description back to the
    // default.
    maxReports.setreportDesc(defaultReportDesc);
  }
  
  private void writeReportFile(File rptFile) {
    try {     
      rptFile.delete();      
      FileOutputStream fileOutput = new FileOutputStream(rptFile);
      String rptText = buildReportContent();
      fileOutput.write(rptText.getBytes());
      fileOutput.close();
    }
    catch (Exception e) {
    }
  }
  
  public void fetchReportsInfo() {
    lastCheckTime = System.currentTimeMillis();
    ReportRequest rptRequest = new ReportRequest();
    try {
      reportContent = "";
      statusCode = 0;
      // maxReports survives from an earlier load, so its state is put back to 100 before the new
      // response is applied.
      if (maxReports != null) {
        maxReports.setReportState(100);
        errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
      }
      rptRequest.setReportCommand("Get_ReportsInfo");
      boolean flag = rptRequest.sendReportCommand();  
      if (flag) {
        reportsLoaded = true; 
        String tempContent = rptRequest.getResponseBuffer().toString(); 
        if (tempContent != null && tempContent.length() > 0) {
          // Takes responseText rather than the buffer string just checked; the buffer only decides
          // whether the content is replaced.
          reportContent =rptRequest.responseText; 
        }
        // An empty name makes the file path just ReportConfig.reportPathPrefix.
        verifyReport("");          
      }      
    } 
    catch (Exception e) {
     
    }
  }
  
  public void verifyReport(String rptName) {
    loadReportInfo(rptName);    
    String rptFilePath = ReportConfig.reportPathPrefix + rptName;
    final File rptFile = new File(rptFilePath);    
    if(rptFile.exists() == false) {      
      // A missing file gets a fresh local number and is written from the current info.
      reportChangeInfo.setLocalNumber(Long.toString(System.currentTimeMillis()));      
      writeReportFile(rptFile);     
    }
    else {
      checkReportFile(rptFile, rptName);
    }
  }
  
  /**
   * The first decode replaces reportChangeInfo. Later decodes copy only the description and state
   * of entry 1 into the existing maxReports.
   */
  public void loadReportInfo(String rptName) {
    ObjectStreamCodec codec= new ObjectStreamCodec();
    ReportChangeInfoImpl idbChangeInfo = null;
    try {
      if (reportChangeInfo == null) {
        reportChangeInfo = (ReportChangeInfoImpl)codec.readString(reportContent
                                                                ,"com.calvitro.engine.control.autoclass");  
      }
      else {
        idbChangeInfo = (ReportChangeInfoImpl)codec.readString(reportContent
                                                             , "com.calvitro.engine.control.autoclass");
      }
      // Entries are indexed from 1.
      if (reportChangeInfo.get_$MaxReportsCount() > 0) {
        maxReports = reportChangeInfo.getMaxReports(1);
      }
      if (idbChangeInfo != null) {      
        maxReports.setreportDesc(idbChangeInfo.getMaxReports(1).newget_$reportDesc());
        maxReports.setReportState(idbChangeInfo.getMaxReports(1).getReportState());
      }    
      if (reportChangeInfo.get_$MaxReportsCount() > 0) {        
        statusCode = (maxReports.getReportState() + 100)*
                     2
                     ;
        errorMessage = maxReports.getreportDesc();
      }
    }
    catch (Exception e) {
      statusCode = 0;
      errorMessage = e.getMessage();
    }
  }
  
  private void clearReportInfoList() {
    if (reportChangeInfo == null) {
      return;
    }
    if (reportChangeInfo.get_$MaxReportsListCount() <= 0) {
      return;
    }
    // Reads the count once before the loop, then removes indices 1 up to that count from the first
    // list.
    int maxReportsCount = reportChangeInfo.getMaxReportsList(1).get_$MaxReportInfoCount();
    for (int i=1;i<=maxReportsCount;i++) {
      reportChangeInfo.getMaxReportsList(1).removeMaxReportInfo(i);      
    }
  }
  
  public void addReportInfo(String rptName
                           ,String displayName
                           ,int returnSucess
                           ,String runTime
                           ,String rtnDesc
                           ) {
    // Records a run only before any fetch succeeded, when info and a list exist, and while
    // ReportConstants says the check has not been done. The description is stored Base64-encoded
    // from the platform default charset.
    if (reportsLoaded == true) {
      return;
    }
    if (reportChangeInfo == null) {
      return;
    }
    if (reportChangeInfo.get_$MaxReportsListCount() <= 0) {
      return;
    }
    if (ReportConstants.isSoftdogChecked()) {      
      return;
    }
    MaxReportInfoTypeImpl maxReportInfo = new MaxReportInfoTypeImpl();
    maxReportInfo.setReportName(rptName);
    maxReportInfo.setDisplayName(displayName);
    maxReportInfo.setReturnSucess(returnSucess);
    BASE64Encoder encoder = new sun.misc.BASE64Encoder();              
    rtnDesc = encoder.encodeBuffer(rtnDesc.getBytes());
    maxReportInfo.setreturnDesc(rtnDesc);
    maxReportInfo.setRunTime(runTime);
    reportChangeInfo.getMaxReportsList(1).setMaxReportInfo(maxReportInfo);    
  }
  
  public String buildReportContent() {
    ObjectStreamCodec codec= new ObjectStreamCodec();
    // Serializes before clearing, so the returned string still contains the listed entries.
    String rtnStr = codec.toBase64String(reportChangeInfo);    
    clearReportInfoList();
    return rtnStr;
  }
}
