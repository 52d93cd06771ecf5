/*
 * Collects reports and their data sources, then packs them into one ZIP archive that a
 * browser-side viewer can load. Reports are loaded through insertReport, which also registers one
 * SqlDataSource per report data entry in dataSources. Parameters come from setParams. When output
 * is first requested, buildOutput writes report files and data XML into the archive, adds a
 * ReportCommands.xml command document, and transforms and Base64-encodes the bytes into
 * outputData. buildHtmlViewer then wraps that text in an HTML page. Auto-run reports are also
 * written back to their own files through a temporary archive, and an optional user-expand object
 * is called at set points along the way.
 */
package com.calvitro.report.engine;

import com.calvitro.core.log.AutorunLog;
import com.calvitro.report.adapter.ReportSourceAdapter;
import com.calvitro.report.adapter.ProjectInfo;
import com.calvitro.report.adapter.ReportParam;
import com.calvitro.report.adapter.ReportGroup;
import com.calvitro.report.adapter.Report;
import com.calvitro.report.adapter.ReportFunction;
import com.calvitro.report.adapter.ParamManager;
import com.calvitro.report.adapter.SoftdogChecker;
import com.calvitro.db.procedure.SqlDataSource;
import com.calvitro.report.codec.ReportConstants;
import com.calvitro.report.codec.ByteTransform;
import com.calvitro.engine.control.autoclass.MaxLinkedHashMap;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.ReportEngineUserExpand;
import com.calvitro.report.SysReportEngineFace;
import com.calvitro.report.SysReportInfo;
import com.calvitro.report.SysReportTool;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import sun.misc.BASE64Encoder;

/**
 * Engine state builds up across calls (loaded reports, data sources, encoded output), so one
 * instance serves one output run; outputReady marks when outputData and htmlData hold a finished
 * result.
 */
public class ReportEngine implements SysReportEngineFace, Serializable {

	/**
	 * Report name to Report; the lookup methods lowercase the requested name before reading it.
	 */
	private Map reports = null;

	private Map pendingMap = new MaxLinkedHashMap();
  
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	  
	/**
	 * Data source toString() to DataSourceFace; writeReportEntries and bindReportsToFiles look
	 * entries up by the lowercased data source name of each report entry.
	 */
	private Map dataSources = null; 

	private String reportFileExt = ".yhp";

	private String dataFileExt = ".yrf";

	private String xmlExt = ".xml";

	private String sqlExt = ".sql";
  
	private String dataSourceFileExt = ".yhd";

	private SysReportsParamsFace params = null;
	
	private ParamManager paramManager = ParamManager.getInstance();

	private SoftdogChecker engineConfig = null;
	
	/**
	 * Four digits taken from positions 9 to 12 of the millisecond count's decimal string, then
	 * three digits from the random fraction; for example a count ending "…0012345" with random
	 * 0.48213 gives "2345482". It is sent as InstanceID in every command document.
	 */
	private String instanceId = new StringBuffer()
		.append(new Long(System.currentTimeMillis()).toString().substring(9, 13))
		.append(new Double(Math.random()).toString().substring(2, 5)).toString();
	
	private BASE64Encoder encoder = new BASE64Encoder();
	
	private byte[] addressBytes = null;
	  
	private boolean useRequest = false;
	/**
	 * Once initRequestInfo runs, this holds the Base64 form of the client address, while
	 * clientAddress keeps the plain text used in run records.
	 */
	public String remoteAddress = "";
	public String clientAddress = "";
	/**
	 * When false, buildOutput rejects the run as soon as ReportConstants.isSoftdogChecked() is
	 * true.
	 */
	private boolean localAccess = false;
	  
	/**
	 * Batch mode makes writeReportEntries ignore existing report files, and makes
	 * bindReportsToFiles rebuild them even when they are available.
	 */
	private boolean batchMode = false;
	  
	private ReportEngineUserExpand userExpand = null;
	  
	private boolean bindDone = false;
	  
	private boolean outputReady = false;

	private ByteArrayOutputStream outputData = new ByteArrayOutputStream();
	  
	private ByteArrayOutputStream htmlData = new ByteArrayOutputStream();
  
	private String reportCharset = null; 

	private String reportCharsetName = null; 

	private String dataCharset = null; 

	private String dataCharsetName = null;

	/**
	 * Set at the end of buildOutput to true only when no exception reached its error branch.
	 */
	private boolean reportRunState = false;
	
	private int reportQueryTimeOut = 
		ReportInitPathFactory.defaultQueryTimeOut;
	
	/**
	 * The first report loaded; buildOutput uses its source name to look up the project display
	 * name.
	 */
	private Report currentReport = null;

	/**
	 * Charsets are copied from the global configuration here, so setChartsetEncode must be called
	 * before insertReport for loaded data sources to pick up different values.
	 */
	private void initState() {
		reportCharset = ReportInitPathFactory.reportCharset;
		reportCharsetName = ReportInitPathFactory.reportCharsetName;
		dataCharset = ReportInitPathFactory.dataCharset;
		dataCharsetName = ReportInitPathFactory.dataCharsetName;
		reports = new MaxLinkedHashMap();
		dataSources = new MaxLinkedHashMap();
		engineConfig = SoftdogChecker.getInstance();
	}
	
	/**
	 * With no servlet request, initRequestInfo falls back to ReportConstants.ipAddress as the
	 * client address.
	 */
	public ReportEngine() {
		batchMode = false;		
		localAccess = false;
		loadUserExpand();
		initState();
		initRequestInfo();
		outputReady = false;
	}
  
	/**
	 * Mode 1 means batch; any other value means interactive. Batch mode also sets localAccess, and
	 * initRequestInfo is not called, so clientAddress stays empty.
	 */
	public ReportEngine(int mode) {
		if(AutorunLog.debugOn) {
			AutorunLog.log(new StringBuffer().append(
					"Starting report engine;the mode of running:").append(mode)
					.toString());
		}
		if (mode == 0) {
			batchMode = false;
		} else if (mode == 1) {
			batchMode = true;
		} else {
			batchMode = false;
		}
		localAccess = batchMode;
		loadUserExpand();
		initState();
		outputReady = false;
	}
  
	/**
	 * The request is needed by initRequestInfo and by BindReports, which stores this engine on the
	 * request or session.
	 */
	public ReportEngine(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse) {
		if(AutorunLog.debugOn) {
			AutorunLog.log("Starting report engine.");
		}
		batchMode = false;

		request = servletRequest;
		response = servletResponse;
		loadUserExpand();
		initState();
		initRequestInfo();
		outputReady = false;
	}
  
	/**
	 * The class named in the configuration is instantiated with its no-argument constructor; if it
	 * cannot be loaded or is not a ReportEngineUserExpand, userExpand stays null and every hook is
	 * skipped.
	 */
	private void loadUserExpand() {
		Class userExpandClass = null;
		try {
			String ueClazz = ReportInitPathFactory.engineUserExpandClass;
			if(AutorunLog.debugOn) {
				AutorunLog.log(new StringBuffer().append("EngineUserExpand Class:")
					.append(ueClazz).toString());
			}
			userExpandClass = Class.forName(ueClazz);
			Object uExp = userExpandClass.newInstance();
			if (uExp instanceof ReportEngineUserExpand) {
				userExpand = (ReportEngineUserExpand) uExp;
			}
		} catch (Exception e) {
			userExpand = null;
		}
	}
  
	/**
	 * Each data entry of the report becomes a SqlDataSource. Its version is 1 for a plain report,
	 * 2 for auto-run with run mode other than 1, and 3 for auto-run with run mode 1. Later steps
	 * use the version to choose whether to run the SQL, copy cached XML from a report file, or
	 * drop the source.
	 */
	private void loadReport(Report report, String reportName) {
		outputReady = false;
		if (report != null) {
			if(currentReport == null) {
				currentReport = report;
			}
			// Any exception here abandons the report after logging, so data sources inserted
			// before the failure stay registered while the report itself is not added.
			try {
				report.resetDataIndex();
				while (!report.isDataEnd()) {
					ReportSourceAdapter data = report.nextData();
					if (data != null) {
						DataSourceFace dataSource = new SqlDataSource(
								report.getSourceName(), data);
						dataSource.setVersion(1);
						// For example autoRun 2 with runMode 1 gives version 3, and autoRun 1 with
						// runMode 0 gives version 2.
						if (report.getAutoRun() > 0) {
							if (report.getRunMode() == 1) {
								dataSource
										.setVersion(3);
							} else {
								dataSource
										.setVersion(2);
							}
						}
						// Type 1 carries the report charset and type 2 the data charset, matching
						// the charsetType values used by setChartsetEncode.
						dataSource.setChartsetEncode(reportCharset,
								reportCharsetName, 1);
						dataSource.setChartsetEncode(dataCharset,
								dataCharsetName, 2);
						if(AutorunLog.debugOn) {
							AutorunLog.log(new StringBuffer().append(
									"The mode of data source:").append(
									dataSource.getVersion()).toString());
						}
						if(AutorunLog.verboseOn) {
							AutorunLog.log(new StringBuffer().append(
									"The coding of report data source:").append(
									reportCharset).append(" ->").append(reportCharsetName)
									.toString());
						}
						// Goes through insertDataSource, so a source already registered under the
						// same name with a lower version is kept.
						insertDataSource(dataSource);
					}
					report.moveNext();
				}
				reports.put(report.getReportName(), report);
				if(AutorunLog.verboseOn) {
					AutorunLog.log(new StringBuffer().append("Load report success:")
							.append(reportName).toString());
				}
				// This global counter, together with retryCount, decides in buildOutput when
				// engineConfig.fetchReportsInfo is called again.
				ReportConstants.checkCount++;
			} catch (Exception e3) {
				AutorunLog.log(new StringBuffer().append("Load report:")
						.append(reportName).append(" error:").append(e3)
						.toString());
			}
		} else {
			AutorunLog.log(new StringBuffer().append("ill report name:")
					.append(reportName).toString());
		}
	}
  
	/**
	 * An empty project name falls back to the global lookup by report name alone; a null or empty
	 * report name is only logged.
	 */
	public void insertReport(String projectName, String reportName) {
		if ((reportName != null) && (reportName.length() > 0)) {
			if ((projectName != null) && (projectName.length() > 0)) {
				ReportGroup group = paramManager.getReportGroup(projectName);
				
				Report report = group.getReport(reportName);
				loadReport(report, reportName);
			} else {
				insertReport(reportName);
			}
		} else {
			AutorunLog.log(new StringBuffer().append("ill report name:")
					.append(reportName).toString());
		}
	}
  
	public void insertReport(String reportName) {
		if ((reportName != null) && (reportName.length() > 0)) {
			Report report = paramManager.getReport(reportName);
			
			loadReport(report, reportName);
		} else {
			AutorunLog.log(new StringBuffer().append("ill report name:")
					.append(reportName).toString());
		}
	}
  
	public void removeReport(String name) {
		if ((name != null) && (name.length() > 0)) {
			name = name.toLowerCase();
			reports.remove(name);
		} else {
			return;
		}
	}
  
	/**
	 * A missing name still returns a SysReportInfo, wrapping null with flag 1; only an empty or
	 * null name gives flag 0.
	 */
	public SysReportInfo getReport(String name) {
		if ((name != null) && (name.length() > 0)) {
			name = name.toLowerCase();
			return new SysReportInfo((Report) reports.get(name), 1);
		} else {
			return new SysReportInfo(null, 0);
		}
	}
  
	/**
	 * Registers the data source unless one with the same name and a lower
	 * version is already present.
	 */
	public void insertDataSource(DataSourceFace datasource) {
		// Because the new source is stored when its version is less than or equal to the existing
		// one, an equal version replaces the old object.
		if (datasource == null) {
			return;
		}
		DataSourceFace ds = (DataSourceFace) dataSources.get(datasource
				.toString());
		boolean isput = false;
		if (ds == null) {
			isput = true;
		} else {
			if (datasource.getVersion() <= ds.getVersion()) {
				isput = true;
			}
		}
		if (isput) {
			dataSources.put(datasource.toString(), datasource);
		}
	}
  
	public void removeDataSource(String name) {
		if ((name != null) && (name.length() > 0)) {
			name = name.toLowerCase();
			dataSources.remove(name);
		} else {
			return;
		}
	}
  
	/**
	 * Returns null for a null or empty name, so loadFromResultSet and loadFromXmlFile silently do
	 * nothing for unknown names.
	 */
	public DataSourceFace getDataSource(String name) {
		if ((name != null) && (name.length() > 0)) {
			name = name.toLowerCase();
			return (DataSourceFace) dataSources.get(name);
		} else {
			return null;
		}
	}
  
	public void loadFromResultSet(String dsName, ResultSet rs) {
		DataSourceFace ds = getDataSource(dsName);
		if (ds == null) {
			return;
		}
		ds.loadFromResultSet(rs);
	}
  
	public void loadFromXmlFile(String dsName, String filename) {
		DataSourceFace ds = getDataSource(dsName);
		if (ds == null) {
			return;
		}
		ds.loadFromXmlFile(filename);
	}
  
	/**
	 * Each parameter's value is overwritten with the value from params, or with an empty string
	 * when setParams has not been called. The parameter is then serialised with toXml. On an
	 * exception, the entries built so far are still returned.
	 */
	private StringBuffer buildParamsXml(Report report) {
		StringBuffer sb = new StringBuffer("");
		try {
			report.resetParamIndex();
			while (!report.isAfterLastDataParam()) {
				ReportParam param = report.getCurrentParam();
				String value = "";
				if (params != null) {
					value = params.getParamValue(param.getName(), false);
				}
				param.setValue(value);
				sb.append(param.toXml());
				report.nextParamIndex();
			}
		} catch (Exception e) {
			AutorunLog.log(new StringBuffer().append("ill parameter:").append(e).toString());
		}
		return sb;
	}
  
	/**
	 * Builds parameter entries for all request parameters starting with
	 * "report_control".
	 */
	private StringBuffer buildControlParamsXml() {
		// Keys are lowercased before the prefix test, so "Report_Control_Page" becomes an entry
		// with Name "report_control_page", DisplayName "ControlParams", Type "2" and the value
		// read with the lowercased key.
		StringBuffer sb = new StringBuffer("");
		if (params == null) {
			return sb;
		}
		Enumeration enumeration = params.getParamNames();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			if ((key == null) || (key.length() <= 0)) {
				continue;
			}
			key = key.toLowerCase();
			if (key.startsWith("report_control")) {
				String value = params.getReportparam(key);
				sb.append("<Param Name=\"");
				sb.append(key);
				sb.append("\" DisplayName=\"");
				sb.append("ControlParams");
				sb.append("\" Type=\"");
				sb.append("2");
				sb.append("\" Value=\"");
				sb.append(value);
				sb.append("\" />");
			}
		}
		return sb;
	}
  
	/**
	 * On an exception, the function entries built so far are still returned and the rest are left
	 * out.
	 */
	private StringBuffer buildFunctionsXml(Report report) {
		StringBuffer sb = new StringBuffer("");
		try {
			report.resetFunctionIndex();
			while (!report.isFunctionEnd()) {
				ReportFunction function = report.getCurrentFunction();
				sb.append(function.toXml());
				report.moveNextFunction();
			}
		} catch (Exception e) {
			AutorunLog.log(new StringBuffer().append("ill function:")
					.append(e).toString());
		}
		return sb;
	}
  
	/**
	 * The path is directory + report.toString() + subDir + extension, with ".yhp" for run mode 1
	 * and ".yhd" otherwise. For example directory "/r/", name "sales" and no subDir with run mode
	 * 0 give "/r/sales.yhd".
	 */
	private String getReportFilePath(Report report) {
		String fileName = new StringBuffer().append(report.getDirectory())
				.append(report.toString()).toString();
		if ((report.getSubDir() != null) && (report.getSubDir().length() > 0)) {
			fileName = new StringBuffer().append(fileName)
					.append(report.getSubDir()).toString();
		}
		boolean localMode = report.getRunMode() == 1;
		if (localMode) {
			fileName = new StringBuffer().append(fileName).append(reportFileExt)
					.toString();
		} else {
			fileName = new StringBuffer().append(fileName)
					.append(dataSourceFileExt).toString();
		}
		return fileName;
	}
   
	/**
	 * Returns true only for an auto-run report whose file exists once the report path is ready;
	 * autoRun 2 additionally requires report.isAvailable().
	 */
	private boolean isReportFileAvailable(Report report) {
		boolean fileMode = report.getAutoRun() > 0;
		if (!fileMode)
			return fileMode;
		if (!ReportInitPathFactory.reportPathReady) {
			AutorunLog
					.log(new StringBuffer()
							.append(
									"Autorun was canceled because can not get the path of report.report:")
							.append(report.getReportName()).append(
									"mode of run:").append(report.getAutoRun())
							.append(":").append(report.getRunMode()).toString());
			return false;
		}
		String reportFileName = getReportFilePath(report);
		File file = new File(reportFileName);
		fileMode = file.exists();
		if (!fileMode)
			return fileMode;
		if (report.getAutoRun() == 2) {
			return report.isAvailable();
		} else {
			return fileMode;
		}
	}
  
	/**
	 * A null name or an entry absent from the source archive is skipped without error. The new
	 * entry keeps the same name, and zos is left open for further entries.
	 */
	private void copyZipEntry(ZipFile zipFile, ZipOutputStream zos,
			String fn) throws Exception {
		if (fn == null) {
			return;
		}
		ZipEntry entry = null;
		InputStream is = null;
		entry = zipFile.getEntry(fn);
		if (entry != null) {
			zos.putNextEntry(new ZipEntry(fn));
			is = zipFile.getInputStream(entry);
			byte buffer[] = new byte[1024];
			int readSize = 0;
			while ((readSize = is.read(buffer)) != -1) {
				zos.write(buffer, 0, readSize);
			}
			is.close();
		}
	}
  
	/**
	 * Only report type 0 is written. The report content goes in as a ".yrf" entry copied from the
	 * report file, or, in file mode, as the saved ".yhp" file or the ".yrf" entry inside the saved
	 * ".yhd" archive. The loop after it decides per data source whether data is reused or must be
	 * queried.
	 */
	private void writeReportEntries(ZipOutputStream zos, Report report)
			throws Exception {   
		 
		if (report.getReportType() != 0) {
			return;
		}
		// When maxReports is set, a statusCode other than 190 aborts the whole run through
		// buildOutput's error branch.
		if (engineConfig.maxReports != null) {
			if (engineConfig.statusCode != 190) {
				throw new Exception(engineConfig.errorMessage);
			}
		}
		// The user-expand object can switch cache use and set the history id before the mode is
		// chosen.
		if ((report.getAutoRun() > 0) && (userExpand != null)) {
			userExpand.PrepareReport = new SysReportInfo(report, 0);
			userExpand.preparedReportBefore(report.getReportName());
			report.setUseCache(userExpand.useCachereport);
			report.setHisId(userExpand.ReportHisid);
		}
		String fileName = new StringBuffer().append(report.toString()).append(
				dataFileExt).toString();
		report.setState(0);
		boolean localMode = report.getRunMode() == 1;
		boolean fileMode = isReportFileAvailable(report);
		// Batch runs always rebuild from the report definition, even when a saved file exists.
		if (batchMode) {
			fileMode = false;
		}
		if(AutorunLog.debugOn) {
			AutorunLog.log(new StringBuffer().append("report:")
					.append(report.getReportName()).append(";mode of run:")
					.append(fileMode).toString());
		}
		ZipFile zipFile = null;
		if (fileMode) {
			if (localMode) {
				report.setState(2);
				String reportFileName = getReportFilePath(report);
				 
				FileInputStream fis = new FileInputStream(reportFileName);
				fileName = new StringBuffer().append(report.toString()).append(
						reportFileExt).toString();
				ZipEntry entry = null;
				entry = new ZipEntry(fileName);
				zos.putNextEntry(entry);
				byte buffer[] = new byte[1024];
				int readSize = 0;
				while ((readSize = fis.read(buffer)) != -1) {
					zos.write(buffer, 0, readSize);
				}
				fis.close();
			} else {
				String reportFileName = getReportFilePath(report);
				zipFile = new ZipFile(reportFileName);
				copyZipEntry(zipFile, zos, fileName);
			}
		} else {
			if(AutorunLog.debugOn) {
				AutorunLog.log(new StringBuffer().append("copy report file:")
						.append(report.getReportFileName()).toString());
			}
			// Without a saved file the cache is turned off and the definition file itself becomes
			// the ".yrf" entry.
			report.setUseCache(false);
			InputStream input = null;
			if (!ReportInitPathFactory.reportPathReady) {
				throw new Exception(new StringBuffer().append(
						"can not load report file:").append(
						report.getReportFileName()).toString());
			}
			input = new FileInputStream(report.getReportFileName());
			ZipEntry entry = null;
			entry = new ZipEntry(fileName);
			zos.putNextEntry(entry);
			byte buffer[] = new byte[1024];
			int readSize = 0;
			while ((readSize = input.read(buffer)) != -1) {
				zos.write(buffer, 0, readSize);
			}
			input.close();
		}
		report.resetDataIndex();
		while (!report.isDataEnd()) {
			String dsName = report.getDataSourceName();
			if (dsName != null) {
				dsName = dsName.toLowerCase();
			}
			String dataSourceFileName = new StringBuffer().append(dsName)
					.append(xmlExt).toString();
			DataSourceFace datafetcher = (DataSourceFace) dataSources
					.get(dsName);
			// In remote file mode, version-2 sources reuse the XML stored in the saved archive. In
			// local file mode, version-3 sources are dropped from dataSources so buildOutput
			// neither queries nor describes them. Without a file, every source is reset to version
			// 1 so writeDataSourceEntry queries it.
			if (fileMode) {
				if (!localMode) {
					if (datafetcher.getVersion() == 2) {
						copyZipEntry(zipFile, zos, dataSourceFileName);
					}
				} else {
					if (datafetcher.getVersion() == 3) {
						dataSources.remove(dsName);
					}
				}
			} else {
				datafetcher.setVersion(1);
			}
			report.moveNext();
		}
		if (zipFile != null) {
			zipFile.close();
		}

	}
  
	/**
	 * Only version-1 sources are queried and written; the other versions were handled in
	 * writeReportEntries. The data-source expand hooks run before and after the query, and the SQL
	 * is executed only if it has not been run already.
	 */
	private void writeDataSourceEntry(ZipOutputStream zos,
			com.calvitro.report.data.DataSourceFace datafetcher)
			throws Exception {
		if (datafetcher.getVersion() != 1) {
			return;
		}
		DataSourceUserExpand userExpand = datafetcher
				.getDataSourceExpandClass();

		if (userExpand != null) {
			userExpand.DataEngine = datafetcher;
			userExpand.ReportEngine = this;
			userExpand.ReportParams = params;
			if(AutorunLog.debugOn) {
				AutorunLog.log(new StringBuffer().append(
						"running datasource expand class:").append(userExpand)
						.toString());
			}
			userExpand.SourceUserExpand();
		}
		if(AutorunLog.debugOn) {
			AutorunLog.log(new StringBuffer().append("state of run SQL:")
					.append(datafetcher.isExecSQL()).toString());
		}
		if (!datafetcher.isExecSQL()) {
			datafetcher.setDataSourceQueryTimeOut(reportQueryTimeOut);
			datafetcher.execSQL(params);
		}
		if (userExpand != null) {
			userExpand.DataSourceAfterExec();
		}
		ByteArrayOutputStream ouputStream = new ByteArrayOutputStream();
		// The data goes in as "<source name>.xml" only when SourceDataToXml reports that it wrote
		// something.
		boolean write = datafetcher.SourceDataToXml(ouputStream);

		if (write) {
			ByteArrayInputStream result = new ByteArrayInputStream(
					ouputStream.toByteArray());

			String fileName = new StringBuffer().append(
					datafetcher.toString()).append(xmlExt).toString();
			ZipEntry entry = null;
			entry = new ZipEntry(fileName);
			zos.putNextEntry(entry);
			byte buffer[] = new byte[1024];
			int readSize = 0;
			while ((readSize = result.read(buffer)) != -1) {
				zos.write(buffer, 0, readSize);
			}
			result.close();
		}
	}
  
	/**
	 * Everything written into zos before ReportCommands.xml comes from writeReportEntries and
	 * writeDataSourceEntry. Any exception there switches to the error document, yet the partly
	 * filled archive is still finished and encoded. The command document is always the last entry.
	 */
	private ByteArrayOutputStream buildOutput() { 
		engineConfig.lastStamp = System.currentTimeMillis();
		// The cast applies to the millisecond difference before the integer division, so
		// retryCount is whole minutes since lastCheckTime; 125000 ms gives 2.
		engineConfig.retryCount = (int) (engineConfig.lastStamp - engineConfig.lastCheckTime) / (60 * 1000);
		outputReady = false;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateString = df.format(new Date());
		String errorMessage = "";
		if (userExpand != null) {
			userExpand.ReportEngine = this;
			userExpand.ReportParams = params;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(os);
		String charset = ReportInitPathFactory.xmlEncoding;
		// A missing or empty configured encoding falls back to GB2312, used both in the XML
		// declaration and for the bytes written.
		if (charset == null || charset.length() <= 0) {
			charset = "GB2312";
		}
		StringBuffer xml = new StringBuffer(new StringBuffer()
				.append("<?xml version=\"1.0\" encoding=\"").append(charset)
				.append("\" ?>").toString());

		xml.append("<SysReports Sysversion=\"");
		xml.append(paramManager.getSysVersion());
		xml.append("\" InstanceID=\"");
		xml.append(instanceId);
		xml.append("\" HosAddress=\"");
		xml.append(ReportConstants.ipAddress);
		xml.append("\" Port=\"");
		xml.append(ReportConstants.port);
		xml.append("\" ContextPath=\"");
		xml.append(ReportConstants.contextPath);
		xml.append("\" PageType=\"0\"");
		String DisplayName = "Default";
		if(currentReport != null) {
			String projectName = currentReport.getSourceName();
			ProjectInfo pi = null;
			try {
				pi = paramManager.getProjectInfo(projectName);
			}catch(Exception e) {
				pi = null;
			}
			if(pi != null) DisplayName = pi.getDisplayName(); 
		}
		xml.append(new StringBuffer().append(" DisplayName=\"").append(DisplayName).append("\"").toString());
		
		// the error document shares the header built so far
		StringBuffer error = new StringBuffer("");
		// The error document copies the header at this point, so it keeps the version, instance,
		// address and display name but not ServerError or ProductType.
		error.append(xml);
		xml.append(" ServerError=\"false\"");
		xml.append(" ProductType=\"");
		xml.append(paramManager.getProductType());
		xml.append("\" >");

		boolean errorFlag = false;

		Report errorReport = null;

		Iterator it = null;
		try {
			if (ReportConstants.isSoftdogChecked() && !localAccess) {
				throw new Exception(
						"Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !");
			}
			// Refreshes once when the status is not 190 and fails the run if it is still not 190
			// after the refresh.
			if (engineConfig.statusCode != 190) {
				engineConfig.fetchReportsInfo();
			}
			if (engineConfig.statusCode != 190) {
				throw new Exception(engineConfig.errorMessage);
			}
			// After more than ten report loads and more than twenty minutes since the last check,
			// the report information is fetched again and the load counter restarts.
			if (ReportConstants.checkCount > 10 &&
					engineConfig.retryCount > 20) {
				engineConfig.fetchReportsInfo();
				ReportConstants.checkCount = 0;				
			}
			StringBuffer appendParamsXml = new StringBuffer("");
			StringBuffer functionsXml = new StringBuffer("");
			appendParamsXml.append(buildControlParamsXml());
			xml.append("<Reports>");
			it = reports.values().iterator();
			while (it.hasNext()) {
				Report report = (Report) it.next();
				// Tracks the last report reached, so the run record below names the report being
				// written when an exception occurs, or the last report on success.
				errorReport = report;
				writeReportEntries(zos, report);
				xml.append(report.toXml());

				appendParamsXml.append(buildParamsXml(report));

				functionsXml.append(buildFunctionsXml(report));
			}
			xml.append("</Reports>");
			xml.append("<DataSourceSets>");
			it = dataSources.values().iterator();
			while (it.hasNext()) {
				com.calvitro.report.data.DataSourceFace datafetcher = (com.calvitro.report.data.DataSourceFace) it
						.next();
				writeDataSourceEntry(zos, datafetcher);
				xml.append(datafetcher.SourceToXml());
			}
			xml.append("</DataSourceSets>");

			xml.append("<Params>");
			xml.append(appendParamsXml);
			xml.append("</Params>");

			xml.append("<Functions>");
			xml.append(functionsXml);
			xml.append("</Functions>");
			xml.append("</SysReports>");
			if(errorReport != null) {
				engineConfig.addReportInfo(errorReport.getReportName(),errorReport.getReportDisplayName(),1,dateString,clientAddress);
			}
		} catch (Exception e) {
			errorFlag = true;
			error.append(" ServerError=\"true\"");
			error.append(" >");
			error.append("<ErrorMessage>");
			// errorMessage keeps the plain text for userExpand.reportRunState, while the document
			// carries a Base64 copy; a null message appends the text "null".
			errorMessage = e.getMessage();
			String message = e.getMessage();
			if (message != null) {
				message = encoder.encode(message.getBytes());
			}
			error.append(message);
			error.append("</ErrorMessage>");
			error.append("</SysReports>");
			if(errorReport != null) {
				engineConfig.addReportInfo(errorReport.getReportName(),errorReport.getReportDisplayName(),0,dateString,new StringBuffer().append(clientAddress).append("\n\n").append(e.getMessage()).toString());
			}
		}
		try {
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			if (!errorFlag) {
				result.write(xml.toString().getBytes(charset));
			} else {
				result.write(error.toString().getBytes(charset));
			}
			ByteArrayInputStream cmdStream = new ByteArrayInputStream(result
					.toByteArray());
			String fileName = "ReportCommands.xml";
			ZipEntry entry = null;
			entry = new ZipEntry(fileName);
			zos.putNextEntry(entry);
			byte buffer[] = new byte[1024];
			int readSize = 0;
			while ((readSize = cmdStream.read(buffer)) != -1) {
				zos.write(buffer, 0, readSize);
			}
			cmdStream.close();
			zos.close();
			if(AutorunLog.debugOn) {
				AutorunLog.log("All success!");
			}
			// The finished archive bytes are passed through ByteTransform and then Base64-encoded
			// into outputData, which is the text later embedded in the HTML page.
			encoder.encodeBuffer(new ByteArrayInputStream(ByteTransform.transform(os.toByteArray(),os.size())), outputData);
			
			// Auto-run reports get the raw archive, before ByteTransform, so their report files
			// can be rebuilt from its entries.
			if (hasAutoRunReports()) {
				ByteArrayOutputStream finalStream = new ByteArrayOutputStream();
				finalStream.write(os.toByteArray());
				bindReportsToFiles(finalStream);
			}
			outputData.close();
		} catch (Exception e) {
			AutorunLog.log(new StringBuffer().append("run error:").append(e).toString());
		}
		// The HTML page is built even after a failure here; it then embeds whatever outputData
		// holds.
		buildHtmlViewer();
		outputReady = true;
		if(AutorunLog.debugOn) {
			AutorunLog.log("Return data of request successfully.");
		}
		reportRunState = !errorFlag;
		if (userExpand != null) {
			userExpand.PrepareReport = new SysReportInfo(getFirstReport(), 0);
			userExpand.reportRunState(!errorFlag, errorMessage);
		}
		return outputData;
	}
	
	/**
	 * The encoded data is embedded in a hidden textarea that the page script passes to the ActiveX
	 * viewer's ReportInit. The page bytes use the platform default charset.
	 */
	private ByteArrayOutputStream buildHtmlViewer() { 
		StringBuffer htmlString = new StringBuffer("");
		try {
			htmlString
					.append("<Html> <head> <title>report</title> </head>");
			htmlString
					.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
			htmlString.append("<table width=\"100%\" height=\"100%\">");
			htmlString.append("<tr height=\"100%\"><td valign=\"top\">");
			htmlString.append("<sysreport:ReportView />");
			htmlString.append("<OBJECT ");
			htmlString.append(" id=\"SysReportViewer\" ");
			htmlString
					.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");

			String baseUrl = new StringBuffer().append("http://").append(
					ReportConstants.ipAddress).toString();
			if (!"80".equalsIgnoreCase(ReportConstants.port)) {
				baseUrl = new StringBuffer().append(baseUrl).append(":").append(
						ReportConstants.port).toString();
			}
			baseUrl = new StringBuffer().append(baseUrl).append(
					ReportConstants.contextPath).toString();

			htmlString.append(new StringBuffer().append(" codebase=\"").append(
					baseUrl).append(
					"/sysreport/viewer/MaxReportViewer.cab#version=").append(
					ReportInitPathFactory.viewerVersion).append("\"")
					.toString());
			htmlString.append(" width=\"100%\" ");
			htmlString.append(" height=\"100%\" ");
			htmlString.append(">  </OBJECT> ");
			htmlString
					.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
			htmlData.write(htmlString.toString().getBytes());
			htmlData.write(outputData.toByteArray());

			htmlString = new StringBuffer("");
			htmlString.append("</textarea> ");
			htmlString.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
			htmlString.append(" try {");
			htmlString
					.append("     document.SysReportViewer.InitApplication(window,document); ");
			htmlString
					.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
			htmlString.append("  }catch(ex) {");
			htmlString
					.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
			htmlString.append("   window.close();");
			htmlString.append("  }");
			htmlString.append("</SCRIPT> ");
			htmlString.append("</td></tr></table></body></html>");
			htmlData.write(htmlString.toString().getBytes());
			htmlData.close();
		} catch (Exception e) {

		}
		return htmlData;
	}
	
	/**
	 * When output is not ready, the page is built around the current content of outputData.
	 */
	public ByteArrayOutputStream getoutHtmlFileData() {
		if(outputReady){
			return htmlData;
		}else {
			return buildHtmlViewer();
		}
	}
  
	/**
	 * Builds the output unless bindDone is set, then hands the HTML page to the user-expand hook.
	 * Exceptions from that hook are ignored so the encoded data is still returned.
	 */
	public ByteArrayOutputStream outEncodeData() {
		if(AutorunLog.verboseOn) {
			AutorunLog.log("Starting bind reports.");
		}
		if (!bindDone) {
			buildOutput();
		}
		if (userExpand != null) {
			try {
				userExpand.outpreparedReporttoHtml(getoutHtmlFileData());
			} catch (Exception e){
				
			}
		}
		if(AutorunLog.debugOn) {
			AutorunLog.log("=====================Begin Out Data=======================");
		}
		if(AutorunLog.debugOn) {
			AutorunLog.log(outputData.toString());
		}
		if(AutorunLog.debugOn) {
			AutorunLog.log("=====================End   Out Data=======================");
		}
		if(AutorunLog.verboseOn) {
			AutorunLog.log("Reports bind finished.");
		}
		return outputData;
	}
  
	/**
	 * Stops at the first report with autoRun above zero.
	 */
	private boolean hasAutoRunReports() {
		boolean has = false;
		Iterator it = reports.values().iterator();
		while (it.hasNext()) {
			Report report = (Report) it.next();
			if (report.getAutoRun() > 0) {
				has = true;
			}
			if (has) {
				break;
			}
		}
		return has;
	}
  
	/**
	 * Writes the bound data to a temporary archive and builds a separate
	 * report file from it for every auto-run report.
	 */
	private void bindReportsToFiles(ByteArrayOutputStream outputStream)
			throws Exception {
		// The suffix is the millisecond count from its sixth digit on, plus three random digits,
		// so that concurrent runs rarely share a temporary name.
		String temp = new StringBuffer().append(
				new Long(System.currentTimeMillis()).toString().substring(5))
				.append(new Double(Math.random()).toString().substring(2, 5))
				.toString();
		// The temporary archive lives in the first report's directory, which is created if
		// missing; this needs at least one loaded report.
		Report report = getFirstReport();
		String path = report.getDirectory();
		File file = new File(path);
		if (!file.exists()) {
			file.mkdir();
		}
		String cfile = new StringBuffer().append(path).append("datatemp").append(
				temp).append(".tda").toString();
		FileOutputStream fos = new FileOutputStream(cfile);
		fos.write(outputStream.toByteArray());
		fos.close();
		ZipFile zipFile = new ZipFile(cfile);
		Iterator it = reports.values().iterator();
		while (it.hasNext()) {
			report = (Report) it.next();
			if (report.getAutoRun() > 0) {
				if (userExpand != null) {
					userExpand.PrepareReport = new SysReportInfo(report, 0);
					userExpand.preparedReportAfter(report.getReportName());
					report.setHisId(userExpand.ReportHisid);
				}
				// Reports whose saved file is usable are left alone unless running in batch mode.
				if (isReportFileAvailable(report) && !batchMode) {
					continue;
				}
				boolean localMode = report.getRunMode() == 1;

				// This command document always uses GB2312 and carries no DisplayName, unlike the
				// one built in buildOutput.
				StringBuffer xml = new StringBuffer(
						"<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
				xml.append("<SysReports Sysversion=\"");
				xml.append(paramManager.getSysVersion());
				xml.append("\" InstanceID=\"");
				xml.append(instanceId);
				xml.append("\" HosAddress=\"");
				xml.append(ReportConstants.ipAddress);
				xml.append("\" Port=\"");
				xml.append(ReportConstants.port);
				xml.append("\" ContextPath=\"");
				xml.append(ReportConstants.contextPath);
				xml.append("\" PageType=\"0\"");

				xml.append(" ServerError=\"false\"");
				xml.append(" ProductType=\"");
				xml.append(paramManager.getProductType());
				xml.append("\" >");

				xml.append("<Reports>");
				xml.append(report.toXml());

				StringBuffer appendParamsXml = new StringBuffer("");

				StringBuffer functionsXml = new StringBuffer("");
				appendParamsXml.append(buildControlParamsXml());
				appendParamsXml.append(buildParamsXml(report));

				functionsXml.append(buildFunctionsXml(report));
				xml.append("</Reports>");
				xml.append("<DataSourceSets>");
				// The report file is overwritten with a new archive holding the ".yrf" entry and
				// this report's data XML entries from the temporary archive, plus its own
				// ReportCommands.xml.
				String fileName = getReportFilePath(report);
				ZipEntry toEntry = null;
				String fn = new StringBuffer().append(report.toString())
						.append(dataFileExt).toString();
				FileOutputStream fos2 = new FileOutputStream(fileName);
				ZipOutputStream zos = new ZipOutputStream(fos2);
				copyZipEntry(zipFile, zos, fn);
				report.resetDataIndex();
				while (!report.isDataEnd()) {
					String dsName = report.getDataSourceName();
					if (dsName != null) {
						dsName = dsName.toLowerCase();
					}
					String dataSourceFileName = new StringBuffer().append(dsName)
							.append(xmlExt).toString();
					DataSourceFace datafetcher = (DataSourceFace) dataSources
							.get(dsName);
					copyZipEntry(zipFile, zos, dataSourceFileName);
					xml.append(datafetcher.SourceToXml());
					report.moveNext();
				}
				xml.append("</DataSourceSets>");

				xml.append("<Params>");
				xml.append(appendParamsXml);
				xml.append("</Params>");

				xml.append("<Functions>");
				xml.append(functionsXml);
				xml.append("</Functions>");
				xml.append("</SysReports>");

				ByteArrayOutputStream result = new ByteArrayOutputStream();
				result.write(xml.toString().getBytes("GB2312"));
				ByteArrayInputStream cmdStream = new ByteArrayInputStream(
						result.toByteArray());
				fn = "ReportCommands.xml";
				toEntry = new ZipEntry(fn);
				zos.putNextEntry(toEntry);
				byte buffer[] = new byte[1024];
				int readSize = 0;
				while ((readSize = cmdStream.read(buffer)) != -1) {
					zos.write(buffer, 0, readSize);
				}
				cmdStream.close();
				zos.close();
				fos2.close();
				// Run mode 1 reports, stored as ".yhp" paths, are passed to
				// SysReportTool.reportAutoBind after the archive is written.
				if (localMode) {
					SysReportTool.reportAutoBind(fileName);
				}
			}
		}
		zipFile.close();
		File tempFile = new File(cfile);
		tempFile.delete();
	}
	
	public void UseRequest(boolean usereq) {
		useRequest = usereq;
	}
  
	/**
	 * Stores this engine under "Session_Sys_Report_InstanceEngine" on the request when
	 * UseRequest(true) was called, otherwise in the session. Both need the request given to the
	 * servlet constructor.
	 */
	public void BindReports() {
		if (useRequest) {
			request.setAttribute("Session_Sys_Report_InstanceEngine", this);
		} else {
			HttpSession session = request.getSession();
			session.setAttribute("Session_Sys_Report_InstanceEngine", this);
		}
	}
  
	/**
	 * The Base64 text is converted with the platform default charset.
	 */
	public StringBuffer toStringBuffer() {
		StringBuffer sb = new StringBuffer("");
		ByteArrayOutputStream os = null;
		if (outputReady) {
			os = outputData;
		} else {
			os = outEncodeData();
		}
		if (os != null) {
			sb.append(os.toString());
		}
		return sb;
	}
	  
	public ByteArrayOutputStream getoutEncodeData() {
		if (outputReady) {
			return outputData;
		} else {
			return outEncodeData();
		}
	}
	
	public void setParams(SysReportsParamsFace params) {
		this.params = params;
	}
  
	public SysReportsParamsFace getReportEngineParams() {
		return this.params;
	}

	/**
	 * The server name, port and context path are written to the global ReportConstants fields, so
	 * they are shared by every engine instance; a context path of "/" is stored as empty. Without
	 * a request, the client address falls back to the server name.
	 */
	public void initRequestInfo() {
		if (request != null) {
			ReportConstants.ipAddress = request.getServerName();
			addressBytes = ReportConstants.ipAddress.getBytes();
			ReportConstants.port = Integer.toString(request.getServerPort());
			String conPath = request.getContextPath();
			if (conPath.equalsIgnoreCase("/")) {
				conPath = "";
			}
			if (conPath == null) {
				conPath = "";
			}
			ReportConstants.contextPath = conPath;
			remoteAddress = request.getRemoteAddr();
		}
		if (remoteAddress == null || remoteAddress.length() <= 0) {
			remoteAddress = ReportConstants.ipAddress;
		}
		if (remoteAddress == null) {
			remoteAddress = "127.0.0.1";
		}
		clientAddress = remoteAddress;
		remoteAddress = encoder.encode(remoteAddress.getBytes());
		// localAccess becomes true only when the Base64 form of the client address equals this
		// fixed string. If ReportConstants.isSoftdogChecked() is true, it is replaced by comparing
		// the server name with the address held in engineConfig.licenseInfo.
		if ("MTI3LjAuMC4x" != null) {
			localAccess = "MTI3LjAuMC4x"
					.equalsIgnoreCase(remoteAddress);
		} else {
			localAccess = true;
		}
		ReportConstants.getLicenseInfo();
		if (ReportConstants.isSoftdogChecked()) {
			localAccess = ReportConstants.ipAddress.equalsIgnoreCase(
					engineConfig.licenseInfo.getMaxReportLocal());
		}
	}

	public String getContextpath() {
		return ReportConstants.contextPath;
	}  
	 
	/**
	 * Only charsetType 1 (report) and 2 (data) are accepted; other values are ignored. The values
	 * reach only data sources created by later insertReport calls.
	 */
	public void setChartsetEncode(String charsetEncode, String dcharsetEncode,
			int charsetType) {
		if (charsetType == 1) {
			reportCharset = charsetEncode;
			reportCharsetName = dcharsetEncode;
		} else if (charsetType == 2) {
			dataCharset = charsetEncode;
			dataCharsetName = dcharsetEncode;
		}
	}
	
	/**
	 * Returns the first value of the reports map's iterator, or null when no report is loaded.
	 */
	private Report getFirstReport() {
		Report report = null;
		Iterator it = reports.values().iterator();
		if (it.hasNext()) {
			report = (Report) it.next();
		}
		return report;
	}

	public boolean reportRunState() {
		return reportRunState;
	}
	  
	public int getReportQueryTimeOut() {
		return reportQueryTimeOut;
	}

	/**
	 * Zero and negative values are ignored and keep the configured default. The timeout is applied
	 * to each data source just before writeDataSourceEntry runs its query.
	 */
	public void setReportQueryTimeOut(int reportQueryTimeOut) {
		if(reportQueryTimeOut > 0) {
			this.reportQueryTimeOut = reportQueryTimeOut;
		}
	}
}
