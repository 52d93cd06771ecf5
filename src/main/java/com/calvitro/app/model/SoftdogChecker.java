/*
 * Keeps one shared record of report state, decoded from a text payload, and derives a status code
 * and an error message from it. refreshReports fetches that payload with a "Get_ReportsInfo"
 * command. syncReportFile decodes the payload, then writes it to a file under
 * ReportProject.reportDir or reads that file back. On reading, the file's modification time is
 * checked against a stored server number, and a mismatch changes the status. addReportInfo queues
 * entries in the record's first report list, and buildReportData encodes the record and then
 * empties that list.
 */
package com.calvitro.app.model;

import com.calvitro.app.config.ReportProject;
import com.calvitro.app.config.ReportSettings;
import com.calvitro.serial.codec2.SerialCodec;
import com.calvitro.app.autorun.ReportCommand;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sun.misc.BASE64Encoder;

public class SoftdogChecker {
	public ReportChangeInfoImpl reportChangeInfo = null;
	private static SoftdogChecker instance;
	public String fileContent = "";
	public int reportStatus = 0;
	public String errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
	public MaxReportsType maxReports = null;
	public String defaultReportDesc = "yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtvP7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk=";
	public boolean reportsLoaded = false;
	public long lastCheckTime = 0L;
	public long lastFileTime = -1L;
	public int retryCount = 0;

	/**
	 * Creates the instance on the first call and stamps lastCheckTime only then; later calls
	 * return the same object.
	 */
	public static SoftdogChecker getInstance() {
		if (instance == null) {
			instance = new SoftdogChecker();
			instance.lastCheckTime = System.currentTimeMillis();
		}
		return instance;
	}

	private void readReportFile(File file, String reportName) {
		try {
			FileInputStream fis = new FileInputStream(file);
			DataInputStream reader = new DataInputStream(fis);
			String content = "";
			String line = null;
			// Lines are joined with no separator, so line breaks in the file are dropped before
			// decoding.
			while ((line = reader.readLine()) != null) {
				content = new StringBuffer().append(content).append(line).toString();
			}
			// Clearing the record makes loadReportInfo replace it with the file's decoded
			// contents, rather than only copying the description and state into the existing
			// record.
			this.reportChangeInfo = null;
			this.fileContent = content;
			loadReportInfo(reportName);
			fis.close();
			long fileTime = file.lastModified();
			// A reBuilder value of 100 marks a record to be restamped. The file is written once to
			// get a modification time, that time becomes the server number, and the file is
			// written again with reBuilder cleared.
			if (this.reportChangeInfo.getReBuilder() == 100) {
				// Rewrite the file, then store its modification time as the server number
				writeReportFile(file);
				fileTime = file.lastModified();
				this.reportChangeInfo.setServerNumber(Long.toString(fileTime));
				this.reportChangeInfo.setReBuilder(0);
				this.maxReports.setreportDesc(this.defaultReportDesc);
				writeReportFile(file);
				// Restoring the time from the first write lets later reads find the server number
				// equal to file.lastModified().
				file.setLastModified(fileTime);
			} else {
				String serverNumber = Long.toString(fileTime);
				// For example, a stored server number of "1000" against a file time of 2000 sets
				// the state to 0, giving status (0 + 100) * 2 = 200.
				if (!serverNumber.equalsIgnoreCase(this.reportChangeInfo.getServerNumber())) {
					this.maxReports.setReportState(0);
					this.reportStatus = ((this.maxReports.getReportState() + 100) * 2);
					this.errorMessage = this.maxReports.getreportDesc();
				}
			}
		} catch (Exception localException1) {
		}
		// This runs on every path, including after an exception, so the default description is
		// always left in place.
		this.maxReports.setreportDesc(this.defaultReportDesc);
	}

	private void writeReportFile(File file) {
		try {
			file.delete();
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			String data = buildReportData();
			fileOutputStream.write(data.getBytes());
			fileOutputStream.close();
		} catch (Exception localException1) {
		}
	}

	/**
	 * Resets the status to 0 and the state to 100 before sending. A successful send sets
	 * reportsLoaded, which makes addReportInfo ignore all later calls.
	 */
	public void refreshReports() {
		this.lastCheckTime = System.currentTimeMillis();
		ReportCommand command = new ReportCommand();
		try {
			this.fileContent = "";
			this.reportStatus = 0;
			if (this.maxReports != null) {
				this.maxReports.setReportState(100);
				this.errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
			}
			command.setReportCommand("Get_ReportsInfo");
			boolean sent = command.sendReportCommand();
			if (sent) {
				this.reportsLoaded = true;
				String response = command.getResponse().toString();
				if ((response != null) && (response.length() > 0)) {
					this.fileContent = command.responseText;
				}
				loadReportInfo("");
			}
		} catch (Exception localException1) {
		}
	}

	public void syncReportFile(String reportName) {
		// Loading first ensures reportChangeInfo exists before setLocalNumber is called for a
		// missing file.
		loadReportInfo(reportName);
		String path = new StringBuffer().append(ReportProject.reportDir).append(reportName).toString();
		File file = new File(path);
		if (!file.exists()) {
			this.reportChangeInfo.setLocalNumber(Long.toString(System.currentTimeMillis()));
			writeReportFile(file);
		} else {
			readReportFile(file, reportName);
		}
	}

	/**
	 * The first decode becomes the record. Later decodes only copy the description and state of
	 * their first entry into the current entry. The status is (state + 100) * 2, so state 100
	 * gives 400 and state 0 gives 200. On any exception the status becomes 0 and the message
	 * becomes the exception text.
	 */
	public void loadReportInfo(String reportName) {
		SerialCodec codec = new SerialCodec();
		ReportChangeInfoImpl previousInfo = null;
		try {
			if (this.reportChangeInfo == null) {
				this.reportChangeInfo = ((ReportChangeInfoImpl) codec.loadEncoded(this.fileContent, "com.calvitro.engine.control.autoclass"));
			} else
				previousInfo = (ReportChangeInfoImpl) codec.loadEncoded(this.fileContent, "com.calvitro.engine.control.autoclass");
			if (this.reportChangeInfo.get_$MaxReportsCount() > 0) {
				this.maxReports = this.reportChangeInfo.getMaxReports(1);
			}
			if (previousInfo != null) {
				this.maxReports.setreportDesc(previousInfo.getMaxReports(1).newget_$reportDesc());
				this.maxReports.setReportState(previousInfo.getMaxReports(1).getReportState());
			}
			if (this.reportChangeInfo.get_$MaxReportsCount() > 0) {
				this.reportStatus = ((this.maxReports.getReportState() + 100) * 2);
				this.errorMessage = this.maxReports.getreportDesc();
			}
		} catch (Exception e) {
			this.reportStatus = 0;
			this.errorMessage = e.getMessage();
		}
	}

	private void clearReportList() {
		if (this.reportChangeInfo == null) {
			return;
		}
		if (this.reportChangeInfo.get_$MaxReportsListCount() <= 0) {
			return;
		}
		// List positions here start at 1.
		int count=this.reportChangeInfo.getMaxReportsList(1).get_$MaxReportInfoCount();
		for (int i = 1; i <=count; i++)
			this.reportChangeInfo.getMaxReportsList(1).removeMaxReportInfo(i);
	}

	public void addReportInfo(String reportName, String displayName, int returnSuccess, String runTime,
			String returnDesc) {
		// Entries are queued only before a successful refreshReports, only while a record with a
		// report list exists, and only when ReportSettings is not disabled.
		if (this.reportsLoaded)
			return;
		if (this.reportChangeInfo == null) {
			return;
		}
		if (this.reportChangeInfo.get_$MaxReportsListCount() <= 0) {
			return;
		}
		if (ReportSettings.isDisabled()) {
			return;
		}
		MaxReportInfoTypeImpl maxReportInfo = new MaxReportInfoTypeImpl();
		maxReportInfo.setReportName(reportName);
		maxReportInfo.setDisplayName(displayName);
		maxReportInfo.setReturnSucess(returnSuccess);
		BASE64Encoder encoder = new BASE64Encoder();
		// The description is stored Base64 encoded. encodeBuffer can add line breaks to its
		// output.
		returnDesc = encoder.encodeBuffer(returnDesc.getBytes());
		maxReportInfo.setreturnDesc(returnDesc);
		maxReportInfo.setRunTime(runTime);
		this.reportChangeInfo.getMaxReportsList(1).setMaxReportInfo(maxReportInfo);
	}

	public String buildReportData() {
		SerialCodec codec = new SerialCodec();
		// Encoding happens before the list is cleared, so the returned data includes the queued
		// entries, and each entry is emitted by at most one call.
		String data = codec.encodeToString(this.reportChangeInfo);
		clearReportList();
		return data;
	}
}
