/*
 * Keeps one shared report state, decoded from an encrypted payload, and derives an error code and
 * message from its first MaxReports entry. The encrypted text lands in reportContent, either from
 * a Get_ReportsInfo reply (fetchReportsInfo) or from a local file (checkReportFile), and
 * loadReportChangeInfo decodes it. checkReport first decodes whatever reportContent already holds,
 * so it relies on an earlier fetch having filled it. It then compares the file's modification time
 * with the stored server number. buildReportString encodes the state and then empties the first
 * MaxReportsList, so entries added by addMaxReportInfo are written out once.
 */
package com.calvitro.report.datasource;

import com.calvitro.tokenizer.LicenseChecker;
import com.calvitro.tokenizer.ReportPaths;
import com.calvitro.core.io.codec.ObjectCodec;
import com.calvitro.engine.server.ReportCommandSender;
import com.calvitro.engine.control.autoclass.MaxReportInfoTypeImpl;
import com.calvitro.engine.control.autoclass.MaxReportsType;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import sun.misc.BASE64Encoder;

// 设置报表错误状态的实体类
public class ReportStateManager {

	/**
	 * Null until the first decode; while null, loadReportChangeInfo replaces it entirely instead
	 * of only refreshing maxReport.
	 */
	public ReportChangeInfoImpl reportChangeInfo = null;

	private static ReportStateManager instance;

	/**
	 * Encrypted text consumed by loadReportChangeInfo.
	 */
	public String reportContent = "";

	/**
	 * Computed as (state + 100) * 2, so state 0 gives 200 and state 100 gives 400. It is reset to
	 * 0 by fetchReportsInfo and when decoding fails.
	 */
	public int reportErrorCode = 0;

	public String errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";

	public MaxReportsType maxReport = null;

	public String defaultReportDesc = "yO28/srayKi87LLiyqew3KO6x+u87LLpxPq1xMjtvP7K2sioo6zO3reovOyy4tX9yLe1xMjtvP7K2sioyuk=";

	/**
	 * Set after a successful Get_ReportsInfo; from then on addMaxReportInfo does nothing.
	 */
	public boolean commandSent = false;

	public long lastCheckTime = 0;
	
	public long fileTimestamp = -1;

	public int errorCount = 0;

	/**
	 * The instance is created on the first call only, and lastCheckTime is stamped at that moment.
	 */
	public static ReportStateManager getInstance() {
		if (instance == null) {
			instance = new ReportStateManager();
			instance.lastCheckTime = System.currentTimeMillis();
		}
		return instance;
	}

	/*
	 * 读取报表设置文件并加载报表信息。若RebuilderNumber为100，则重写文件并更新时间戳；
	 * 否则比较文件记载的时间与文件实际修改时间，不一致时更新相应的错误代码及错误信息。
	 */
	private void checkReportFile(File file, String reportFileName) {
		FileInputStream fin;
		DataInputStream ins;

		try {
			fin = new FileInputStream(file);
			ins = new DataInputStream(fin);

			String fileContent = "";
			String tempLine = null;
			// readLine strips line terminators, so the lines are joined with nothing between them.
			while ((tempLine = ins.readLine()) != null) {
				fileContent = fileContent + tempLine;
			}

			// Clearing the state makes loadReportChangeInfo rebuild it from the file content
			// rather than merge into it.
			reportChangeInfo = null;

			this.reportContent = fileContent;

			this.loadReportChangeInfo(reportFileName);

			fin.close();

			long currFileTime = file.lastModified();

			// The file is written twice: the first write yields a fresh modification time T, and
			// the second stores T as the server number with the rebuilder value reset. Setting the
			// time back to T keeps later checks matching.
			if (reportChangeInfo.getReBuilder() == 100) { // 当RebuilderNumber
														  // 值等于100变更时间戳和RebuilderNumber值,保存计划任务状态的变更。

				this.writeReportFile(file);
				currFileTime = file.lastModified();

				reportChangeInfo.setServerNumber(Long.toString(currFileTime));
				reportChangeInfo.setReBuilder(0);
				maxReport.setreportDesc(defaultReportDesc);

				this.writeReportFile(file);
				file.setLastModified(currFileTime);
			} else {
				// The modification time as a decimal string must equal the stored server number.
				// On a mismatch the state is forced to 0, which gives code 200 and the current
				// description as the message.
				String fileStrTime = Long.toString(currFileTime);
				if (!fileStrTime.equalsIgnoreCase(reportChangeInfo.getServerNumber())) {
					maxReport.setReportState(0);
					this.reportErrorCode = (maxReport.getReportState() + 100) * 2;
					this.errorMessage = maxReport.getreportDesc();
				}
			}

		} catch (Exception e) {
		}

		// Runs even after an exception, once the message has already been copied from the
		// description.
		maxReport.setreportDesc(defaultReportDesc);
	}

	private void writeReportFile(File file) {
		FileOutputStream fos;

		try {
			// 删除原文件后重新写入
			file.delete();
			fos = new FileOutputStream(file);
			// buildReportString also clears the report info list as a side effect of this write.
			String newCOntent = this.buildReportString();
			fos.write(newCOntent.getBytes());
			fos.close();
		} catch (Exception e) {
		}

	}

	/*
	 * 执行命令Get_ReportsInfo，并从返回内容加载报表设置状态。
	 */
	public void fetchReportsInfo() {
		this.lastCheckTime = System.currentTimeMillis();

		ReportCommandSender reportCommandClient = new ReportCommandSender();

		try {
			this.reportContent = "";
			this.reportErrorCode = 0;

			// A missing or failed reply therefore leaves code 0 with the default message.
			if (maxReport != null) {
				maxReport.setReportState(100);
				this.errorMessage = "Softdog check error:check your softdog setting please,can not find softdog!";
			}
			reportCommandClient.setReportCommand("Get_ReportsInfo");
			boolean answer = reportCommandClient.sendReportCommand();

			if (answer) {
				this.commandSent = true;

				String ss = reportCommandClient.getResponse().toString();
				if ((ss != null) && (ss.length() > 0)) {
					this.reportContent = reportCommandClient.responseText;
				}

				this.loadReportChangeInfo("");
			}

		} catch (Exception e) {
		}
	}

	/*
	 * 根据报表文件设置状态
	 */
	public void checkReport(String reportFileName) {

		this.loadReportChangeInfo(reportFileName);

		// Plain concatenation, so the prefix supplies any separator.
		String reportPath = ReportPaths.reportPathPrefix + reportFileName;

		File reportFile = new File(reportPath);
		if (!reportFile.exists()) {
			// 报表文件不存在时，记录本地时间并写入新文件
			reportChangeInfo.setLocalNumber(Long.toString(System.currentTimeMillis()));
			writeReportFile(reportFile);
		} else {
			this.checkReportFile(reportFile, reportFileName);
		}

		return;
	}

	/**
	 * Index 1 is the first entry throughout. A later decode copies only the description and state
	 * into maxReport, and a decode failure sets code 0 with the exception text as the message.
	 */
	public void loadReportChangeInfo(String reportFileName) {
		ObjectCodec xmlSerial = new ObjectCodec();

		ReportChangeInfoImpl oneInfo = null;
		try {
			if (reportChangeInfo == null) {
				reportChangeInfo = (ReportChangeInfoImpl) xmlSerial.decodeEncryptedObject(this.reportContent,
						"com.calvitro.engine.control.autoclass");
			} else {
				oneInfo = (ReportChangeInfoImpl) xmlSerial.decodeEncryptedObject(this.reportContent,
						"com.calvitro.engine.control.autoclass");
			}

			if (reportChangeInfo.get_$MaxReportsCount() > 0) {
				maxReport = reportChangeInfo.getMaxReports(1);
			}

			if (oneInfo != null) { // 已有报表信息时，用新读取信息中的描述和状态更新当前maxReport
				maxReport.setreportDesc(oneInfo.getMaxReports(1).newget_$reportDesc());
				maxReport.setReportState(oneInfo.getMaxReports(1).getReportState());
			}

			if (reportChangeInfo.get_$MaxReportsCount() > 0) {
				this.reportErrorCode = (maxReport.getReportState() + 100) * 2;

				this.errorMessage = maxReport.getreportDesc();
			}

		} catch (Exception e) {
			this.reportErrorCode = 0;
			this.errorMessage = e.getMessage();
		}
	}

	/**
	 * Does nothing without state or without a list; otherwise removes entries of the first list by
	 * index.
	 */
	private void clearMaxReportInfos() {
		if (this.reportChangeInfo == null) {
			return;
		}
		if (this.reportChangeInfo.get_$MaxReportsListCount() <= 0) {
			return;
		}

		int mri = this.reportChangeInfo.getMaxReportsList(1).get_$MaxReportInfoCount();

		for (int i = 1; i <= mri; i++) {
			this.reportChangeInfo.getMaxReportsList(1).removeMaxReportInfo(i);
		}
	}

	public void addMaxReportInfo(String reportName, String alias, int status, String startTime,
			String desc) {
		if (this.commandSent) {
			return;
		}
		if (this.reportChangeInfo == null) {
			return;
		}
		if (this.reportChangeInfo.get_$MaxReportsListCount() <= 0) {
			return;
		}

		// No entry is added when the state is missing, when the list is missing, after a command
		// has been sent, or when LicenseChecker reports protection.
		if (LicenseChecker.isProtected()) {
			return;
		}

		MaxReportInfoTypeImpl mrt = new MaxReportInfoTypeImpl();
		mrt.setReportName(reportName);
		mrt.setDisplayName(alias);
		mrt.setReturnSucess(status);

		BASE64Encoder base64 = new BASE64Encoder();
		// The description is stored Base64-encoded; encodeBuffer may insert line breaks.
		desc = base64.encodeBuffer(desc.getBytes());

		mrt.setreturnDesc(desc);

		mrt.setRunTime(startTime);

		this.reportChangeInfo.getMaxReportsList(1).setMaxReportInfo(mrt);
	}

	public String buildReportString() {
		ObjectCodec xmlSerial = new ObjectCodec();
		// Encoding happens before clearing, so the returned string still holds the entries that
		// memory no longer does.
		String newContent = xmlSerial.encodeEncryptedString(reportChangeInfo);
		this.clearMaxReportInfos();
		return newContent;
	}
}
