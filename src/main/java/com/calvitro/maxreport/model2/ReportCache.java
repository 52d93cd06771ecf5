/*
 * Keeps one shared instance holding a decoded report-change object, its first reports entry, and
 * an error code and message derived from that entry. Data arrives either from a server command
 * (fetchReportsInfo) or from a local file (initReportFile) as an encoded string in reportData,
 * which refreshReports decodes into reportChangeInfo and maxReports. The file path stores the
 * re-encoded object and compares a stored server number with the file's modification time.
 * addReportInfo queues entries that buildReportContent serializes and then clears. initReportFile
 * decodes reportData before touching the file, so reportData must already hold data.
 */
package com.calvitro.maxreport.model2;

import com.calvitro.maxreport.web.ReportCommand;
import com.calvitro.objectcodec.base64.ObjectCodec;
import com.calvitro.archive.ReportConfig;
import com.calvitro.archive.AppInfo;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import sun.misc.BASE64Encoder;

public class ReportCache {
	public ReportChangeInfoImpl reportChangeInfo = null;
	private static ReportCache instance;
	public String reportData = "";
	public int errorCode = 0;
	public String errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
	public MaxReportsType maxReports = null;
	public String defaultReportDesc = "yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtvP7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk=";
	public boolean reportFetched = false;
	public long lastCheckTime = 0;
	public long cachedTime=-1;
	public int retryCount = 0;

	/**
	 * Creates the instance on the first call only and records that moment in lastCheckTime.
	 */
	public static ReportCache getInstance() {
		if (instance == null) {
			instance = new ReportCache();
			instance.lastCheckTime = System.currentTimeMillis();
		}
		return instance;
	}
	
	
	/**
	 * Lines are concatenated without separators, so the decoder receives one continuous string.
	 */
	private void readReportFile(java.io.File file,String fileID){
		try {
			java.io.FileInputStream fi = new java.io.FileInputStream(file);
			java.io.DataInputStream dis = new java.io.DataInputStream(fi);		
			String data = "";
			String temp = null;
			
			while((temp=dis.readLine())!=null){
				data += temp;
			}
			// Clearing the cached object makes refreshReports replace it with a fresh decode
			// instead of copying only state and description from a second decode.
			this.reportChangeInfo = null;
			this.reportData = data;

			refreshReports(fileID);
			fi.close();
			
			long localNumber = file.lastModified();

			// For a reBuilder of 100 the file is written once to get a new modification time T, T
			// is stored as the server number, the file is written again, and its time is set back
			// to T so a later read finds them equal.
			if (reportChangeInfo.getReBuilder() ==100){
				writeReportFile(file);
				localNumber = file.lastModified();
				reportChangeInfo.setServerNumber(Long.toString(localNumber));
				reportChangeInfo.setReBuilder(0);
				this.maxReports.setreportDesc(defaultReportDesc);
				writeReportFile(file);
				file.setLastModified(localNumber);
			}else{
				// the stored server number has to match the file's modification time
				String localTime = Long.toString(localNumber);
				if (!localTime.equalsIgnoreCase(reportChangeInfo.getServerNumber())){
					maxReports.setReportState(0);
					// The state was just forced to 0, so the code is (0 + 100) * 2 = 200.
					errorCode =(maxReports.getReportState() + 100) * 2;
					errorMessage = maxReports.getreportDesc();
				} 
			}
		}catch(Exception ex){
			
		}
		// This runs whether or not the block above threw.
		this.maxReports.setreportDesc(defaultReportDesc);
	}

	/**
	 * buildReportContent also empties the queued entries, so writing the file consumes them.
	 */
	private void writeReportFile(java.io.File file){
		try {		
			file.delete();
			java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
			String str = buildReportContent();
			fos.write(str.getBytes());
			fos.close();
		}catch(Exception ex){
			
		}
		
	}
	/**
	 * Before the request, errorCode is reset and an existing maxReports is put back to state 100
	 * with the default message. Success sets reportFetched, which stops addReportInfo from queuing
	 * further entries.
	 */
	public void fetchReportsInfo() {
		lastCheckTime = System.currentTimeMillis();
		ReportCommand rptCommand = new ReportCommand();
		boolean requestSuccess;
		try {
			this.reportData = "";
			this.errorCode = 0;	
			if (this.maxReports != null){
				this.maxReports.setReportState(100);
				this.errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";	
			}
			rptCommand.setReportCommand("Get_ReportsInfo");
			requestSuccess = rptCommand.sendReportCommand();
			if (requestSuccess) {
				this.reportFetched = true;
				String responseData = rptCommand.getResponse().toString();
				if ((responseData != null)
						&& (responseData.length() > 0))
					this.reportData = rptCommand.responseData;
				refreshReports("");

			}
		} catch (Exception e) {
		}
	}

	/**
	 * A missing file is created with a local number equal to the current time; an existing one is
	 * read and checked.
	 */
	public void initReportFile(String fileID) {
		refreshReports(fileID);
		String pathFile = ReportConfig.pathPrefix + fileID;
		java.io.File file = new java.io.File(pathFile);
		
		if (!file.exists()){
			this.reportChangeInfo.setLocalNumber(Long.toString(System.currentTimeMillis()));
			writeReportFile(file);
		}else{
			readReportFile(file,fileID);
		}

		
	}
	


	/**
	 * When an object is already cached, the second decode ri only supplies the first entry's
	 * description and state. The code is (state + 100) * 2, so state 100 gives 400. Any exception
	 * sets the code to 0 and the message to the exception's message.
	 */
	public void refreshReports(String fileID) {
		ObjectCodec codec = new ObjectCodec();
		ReportChangeInfoImpl ri = null;

		try {
			if (this.reportChangeInfo == null){
				this.reportChangeInfo = (ReportChangeInfoImpl) codec
						.readObjectFromString(this.reportData,
								"com.calvitro.engine.control.autoclass");
			}else{
				ri = (ReportChangeInfoImpl) codec
				.readObjectFromString(this.reportData,
						"com.calvitro.engine.control.autoclass");				
			}
			
			if (this.reportChangeInfo.get_$MaxReportsCount()>0){
				this.maxReports = reportChangeInfo.getMaxReports(1);
			}
			if (ri != null){
				this.maxReports.setreportDesc(ri.getMaxReports(1).newget_$reportDesc());
				this.maxReports.setReportState(ri.getMaxReports(1).getReportState());
			}
			
			if (this.reportChangeInfo.get_$MaxReportsCount()>0){
				this.errorCode = (this.maxReports.getReportState() + 100) * 2;
				this.errorMessage = this.maxReports.getreportDesc();
			}
			
		} catch (Exception e) {
			errorCode = 0;
			errorMessage = e.getMessage();
		}
				
	}

	/**
	 * Removes the entries of the first list by index from 1 up to the count taken before the loop.
	 */
	private void clearReportInfos() {
		int i;
		if (reportChangeInfo == null)
			return;		
		if (reportChangeInfo.get_$MaxReportsListCount() <= 0)
			return;

		int count = reportChangeInfo.getMaxReportsList(1)
				.get_$MaxReportInfoCount();
		for (i = 1; i <= count; i++) {
			reportChangeInfo.getMaxReportsList(1)
					.removeMaxReportInfo(i);
		}

	}

	/**
	 * Returns without queuing when data came from the server, when no object or list exists, or
	 * when the application is disabled.
	 */
	public void addReportInfo(String reportClass, String name,
			int returnSuccess, String runTime, String returnValue) {
		MaxReportInfoTypeImpl maxReportInfo;
		if (this.reportFetched)
			return;
		if (reportChangeInfo == null)
			return;
		if (reportChangeInfo.get_$MaxReportsListCount() <= 0)
			return;
		if (AppInfo.isDisabled()){
			return;
		}

		maxReportInfo = new MaxReportInfoTypeImpl();
		maxReportInfo.setReportName(reportClass);
		maxReportInfo.setDisplayName(name);
		maxReportInfo.setReturnSucess(returnSuccess);
		BASE64Encoder base64Encoder = new BASE64Encoder();
		// BASE64Encoder.encodeBuffer breaks its output into lines and ends it with a line break.
		returnValue = base64Encoder.encodeBuffer(returnValue.getBytes());
		maxReportInfo.setreturnDesc(returnValue);
		maxReportInfo.setRunTime(runTime);
		reportChangeInfo.getMaxReportsList(1).setMaxReportInfo(
				maxReportInfo);
	}

	/**
	 * Each call serializes first and clears afterwards, so each result holds only the entries
	 * queued since the previous call.
	 */
	public String buildReportContent() {
		String result;
		ObjectCodec objectCodec = new ObjectCodec();
		result = objectCodec.serializeToBase64String(reportChangeInfo);
		clearReportInfos();
		return result;

	}

}
