/*
 * Packs one or more report definitions and their data into a single zip payload for a browser-side
 * report viewer, and wraps that payload in an HTML page. insertReport and loadReport register each
 * definition in reportMap and wrap its data sources into dataSources. buildReportOutput then
 * writes one entry per report (writeReportEntry) and per data source (writeDataSourceEntry), and
 * adds a ReportCommands.xml entry that describes them all. The finished zip bytes pass through
 * StringUtil.xorBytes and are Base64-encoded into reportOutput, which buildHtmlViewer embeds in
 * htmlOutput. Auto-run reports may be copied from a file written by an earlier run, or have that
 * file rewritten by autoBindReports. The request constructor also writes host, port and context
 * path into the shared static AppConfig fields.
 */
package com.calvitro.maxreports.control;

import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.StringUtil;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.AppConfig;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ReportQueryParam;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.DataSourceInfo;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ReportDefinition;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ConnectionFactory;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ReportManager;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ReportHolder;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ProjectInfo;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.FunctionInfo;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.procedure.ReportDataSource;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.util.Log;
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
 * Each instance carries the state for one build. reportMap, dataSources and both output buffers
 * fill up across calls, and outputReady marks when the cached results may be returned.
 */
public class ReportEngineImpl implements SysReportEngineFace {
	/**
	 * Holds loaded definitions keyed by getReportName(). It is created in initState, and the
	 * lookup and remove methods lowercase the name they are given.
	 */
	private Map reportMap = null;
	private Map reportBuffer = new MaxLinkedHashMap();
	// request
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	// datashource
	private Map dataSources = null;

	/**
	 * Names of files and zip entries are built from these suffixes. File type 1 uses reportFileExt
	 * on disk, other types use dataExt, report entries inside a package use zipReportExt, and data
	 * source entries use xmlExt.
	 */
	private String reportFileExt = ".yhp";
	private String zipReportExt = ".yrf";
	private String xmlExt = ".xml";
	private String sqlExt = ".sql";
	private String dataExt = ".yhd";
	// params
	private SysReportsParamsFace params = null;
	/**
	 * Supplies definitions, holders, project info, the version suffix and the product type written
	 * into the command XML.
	 */
	private ReportManager reportManager = ReportManager.getInstance();
	/**
	 * Shared singleton used here for run timing fields and for the license info that
	 * initRequestInfo reads.
	 */
	private ConnectionFactory statistics = null;
	// last digits of the current time plus three random digits
	private String instanceId = new StringBuffer()
			.append(new Long(System.currentTimeMillis()).toString().substring(
					9, 13)).append(
					new Double(Math.random()).toString().substring(2, 5))
			.toString();
	/**
	 * One encoder serves three purposes: error messages, the client address comparison and the
	 * final payload.
	 */
	private BASE64Encoder base64Encoder = new BASE64Encoder();
	private byte[] hostBytes = null;
	/**
	 * Chooses whether BindReports stores the engine on the request (true) or on the session
	 * (false).
	 */
	private boolean useRequest = false;
	/**
	 * After initRequestInfo this holds the Base64 form of the client address, while clientIp keeps
	 * the plain text.
	 */
	public String remoteAddr = "";
	public String clientIp = "";
	/**
	 * Gates buildReportOutput: while false, the run produces only an error package.
	 */
	private boolean ipAllowed = false;
	/**
	 * When true, shouldAutoRun results are overridden, so auto-run reports are queried again and
	 * their files rewritten instead of copied. Only the int constructor with mode 1 sets it.
	 */
	private boolean forceRebuild = false;
	private ReportEngineUserExpand userExpand = null;
	/**
	 * outEncodeData runs buildReportOutput only while this is false.
	 */
	private boolean bound = false;
	/**
	 * Becomes true at the end of buildReportOutput; from then on the getters return the cached
	 * streams without rebuilding.
	 */
	private boolean outputReady = false;
	/**
	 * reportOutput receives the Base64 text and htmlOutput the viewer page. Both are only ever
	 * appended to.
	 */
	private ByteArrayOutputStream reportOutput = new ByteArrayOutputStream();
	private ByteArrayOutputStream htmlOutput = new ByteArrayOutputStream();
	/**
	 * loadReport copies these encodings into every data source it creates. byteType 1 in
	 * setChartsetEncode means data encoding, 2 means source encoding.
	 */
	private String dataEncoding = null;
	private String dataEncodingSetting = null;
	private String sourceEncoding = null;
	private String sourceEncodingSetting = null;
	/**
	 * Set by buildReportOutput to true when no exception replaced the package with the error form.
	 */
	private boolean reportRunState = false;
	/**
	 * Applied to each data source right before its SQL runs; setReportQueryTimeOut accepts only
	 * positive values.
	 */
	private int queryTimeOut = ReportInitPathFactory.defaultQueryTimeOut;
	/**
	 * The first definition loaded; its project supplies the DisplayName attribute.
	 */
	private ReportDefinition currentReport = null;

	/**
	 * Must run before any report is loaded because it creates both maps. Calling it again would
	 * discard every loaded report and data source.
	 */
	private void initState() {
		dataEncoding = ReportInitPathFactory.dataCharsetEncode;
		dataEncodingSetting = ReportInitPathFactory.dataCharByteEncode;
		sourceEncoding = ReportInitPathFactory.sourceCharsetEncode;
		sourceEncodingSetting = ReportInitPathFactory.sourceCharByteEncode;
		reportMap = new MaxLinkedHashMap();
		dataSources = new MaxLinkedHashMap();
		statistics = ConnectionFactory.getInstance();
	}

	public ReportEngineImpl() {
		forceRebuild = false;
		ipAllowed = false;
		loadUserExpand();
		initState();
		initRequestInfo();
		outputReady = false;
	}

	/**
	 * This constructor skips initRequestInfo, so AppConfig is left untouched and ipAllowed comes
	 * only from the mode.
	 */
	public ReportEngineImpl(int mode) {
		if (Log.debugEnabled) {
			Log
					.logMessage(new StringBuffer().append(
							"Starting report engine;the mode of running:")
							.append(mode).toString());
		}
		// Mode 1 turns on forceRebuild; 0 and any other value leave it off. For example, mode 0
		// gives ipAllowed false, so a later buildReportOutput emits the error package.
		if (mode == 0) {
			forceRebuild = false;
		} else if (mode == 1) {
			forceRebuild = true;
		} else {
			forceRebuild = false;
		}
		// Only mode 1 lets this engine pass the address gate in buildReportOutput.
		ipAllowed = forceRebuild;
		loadUserExpand();
		initState();
		outputReady = false;
	}

	/**
	 * The request must not be null here, because initRequestInfo and BindReports both read it.
	 */
	public ReportEngineImpl(HttpServletRequest request,
			HttpServletResponse response) {
		if (Log.debugEnabled) {
			Log.logMessage("Starting report engine.");
		}
		forceRebuild = false;
		this.request = request;
		this.response = response;
		loadUserExpand();
		initState();
		initRequestInfo();
		outputReady = false;
	}

	/**
	 * Loads the class named in ReportInitPathFactory reflectively through its no-argument
	 * constructor. Any failure (missing class, no usable constructor, null name) leaves userExpand
	 * null, and an instance of another type is ignored.
	 */
	private void loadUserExpand() {
		try {
			String className = ReportInitPathFactory.engineUserExpandClass;
			if (Log.debugEnabled) {
				Log.logMessage(new StringBuffer().append(
						"EngineUserExpand Class:").append(className).toString());
			}
			Class clazz = Class.forName(className);
			Object instance = clazz.newInstance();
			if (instance instanceof ReportEngineUserExpand) {
				userExpand = (ReportEngineUserExpand) instance;
			}
		} catch (Exception e) {
			userExpand = null;
		}
	}

	/**
	 * Registers one definition and wraps each of its DataSourceInfo entries as a ReportDataSource.
	 * A null report is only logged. An exception is also logged, but data sources inserted before
	 * the failure stay in dataSources, and the report is not put in reportMap.
	 */
	private void loadReport(ReportDefinition report, String reportName) {
		outputReady = false;
		if (report != null) {
			// Only the first definition loaded becomes currentReport; later loads leave it
			// unchanged.
			if (currentReport == null) {
				currentReport = report;
			}
			try {
				report.rewindDataSources();
				while (!report.isDataSourcesEnd()) {
					DataSourceInfo data = report.nextDataSource();
					if (data != null) {
						DataSourceFace dataSource = new ReportDataSource(
								report.getProjectName(), data);
						dataSource.setSequence(1);
						// The sequence decides how writeReportEntry and writeDataSourceEntry treat
						// the source. For example, autoRunMode 0 keeps 1 (query it), autoRunMode 2
						// with file type 1 gives 3, and autoRunMode 2 with file type 0 gives 2.
						if (report.getAutoRunMode() > 0) {
							if (report.getFileType() == 1) {
								dataSource.setSequence(3);
							} else {
								dataSource.setSequence(2);
							}
						}
						// Encodings are copied at load time, so a later setChartsetEncode does not
						// change sources that are already loaded.
						dataSource.setChartsetEncode(dataEncoding,
								dataEncodingSetting, 1);
						dataSource.setChartsetEncode(sourceEncoding,
								sourceEncodingSetting, 2);
						if (Log.debugEnabled) {
							Log.logMessage(new StringBuffer().append(
									"The mode of data source:").append(
									dataSource.getSequence()).toString());
						}
						if (Log.bit2Set) {
							Log.logMessage(new StringBuffer().append(
									"The coding of report data source:").append(
									dataEncoding).append(" ->").append(
									dataEncodingSetting).toString());
						}
						// The new source may lose to an already stored one with the same key; see
						// insertDataSource.
						insertDataSource(dataSource);
					}
					// The cursor advances even after a null entry, so the loop always reaches the
					// end.
					report.moveNextDataSource();
				}
				// Stored under the name exactly as returned, while getReport and removeReport
				// lowercase the key they look up.
				reportMap.put(report.getReportName(), report);
				if (Log.bit2Set) {
					Log.logMessage(new StringBuffer().append(
							"Load report success:").append(reportName)
							.toString());
				}
				// Counts each successful load in the shared static counter.
				AppConfig.counter++;
			} catch (Exception e) {
				Log.logMessage(new StringBuffer().append("Load report:").append(
						reportName).append(" error:").append(e).toString());
			}
		} else {
			Log.logMessage(new StringBuffer().append("ill report name:").append(
					reportName).toString());
		}
	}

	/**
	 * An empty holder name falls back to loading through the manager. A non-empty one reads the
	 * definition from that holder.
	 */
	public void insertReport(String holderName, String reportName) {
		if (reportName != null && reportName.length() > 0) {
			if (holderName != null && holderName.length() > 0) {
				ReportHolder holder = reportManager.getHolder(holderName);
				loadReport(holder.getReport(reportName), reportName);
			} else {
				insertReport(reportName);
			}
		} else {
			Log.logMessage(new StringBuffer().append("ill report name:").append(
					reportName).toString());
		}

	}

	/**
	 * Loads the definition through ReportManager; a null result reaches loadReport, which only
	 * logs it.
	 */
	public void insertReport(String reportName) {
		if (reportName != null && reportName.length() > 0) {
			loadReport(reportManager.loadDefinition(reportName), reportName);
		} else {
			Log.logMessage(new StringBuffer().append("ill report name:").append(
					reportName).toString());
		}
	}

	/**
	 * Removes only the definition; its wrapped data sources stay in dataSources and are still
	 * written by buildReportOutput.
	 */
	public void removeReport(String reportName) {
		if (reportName != null && reportName.length() > 0) {
			reportName = reportName.toLowerCase();
			reportMap.remove(reportName);
		}
	}

	/**
	 * Always returns a SysReportInfo. An empty name gives a null definition with flag 0; an
	 * unknown name gives a null definition with flag 1.
	 */
	public SysReportInfo getReport(String reportName) {
		if (reportName != null && reportName.length() > 0) {
			reportName = reportName.toLowerCase();
			return new SysReportInfo(
					(ReportDefinition) reportMap.get(reportName), 1);
		} else {
			return new SysReportInfo(null, 0);
		}
	}

	/**
	 * Sources are keyed by toString(). A new one replaces a stored one only when its sequence is
	 * lower or equal: old 2 and new 1 replaces, old 1 and new 3 keeps the old, and equal values
	 * replace.
	 */
	public void insertDataSource(DataSourceFace dataSource) {
		if (dataSource == null) {
			return;
		}
		boolean isNew = false;
		DataSourceFace old = (DataSourceFace) dataSources.get(dataSource
				.toString());
		isNew = (old == null);
		if (!isNew) {
			isNew = (dataSource.getSequence() <= old.getSequence());
		}
		if (isNew) {
			dataSources.put(dataSource.toString(), dataSource);
		}

	}

	/**
	 * The name is lowercased first, so this removes only entries whose key was stored in
	 * lowercase.
	 */
	public void removeDataSource(String datasourceName) {
		if (datasourceName != null && datasourceName.length() > 0) {
			datasourceName = datasourceName.toLowerCase();
			dataSources.remove(datasourceName);
		}
	}

	/**
	 * Returns null for an empty or unknown name; both loaders below rely on that to return
	 * quietly.
	 */
	public DataSourceFace getDataSource(String datasourceName) {
		if (datasourceName != null && datasourceName.length() > 0) {
			datasourceName = datasourceName.toLowerCase();
			return (DataSourceFace) dataSources.get(datasourceName);
		} else {
			return null;
		}
	}

	/**
	 * An unknown name is ignored silently, and the result set is not read.
	 */
	public void loadFromResultSet(String datasourceName, ResultSet result) {
		DataSourceFace dataSource = getDataSource(datasourceName);
		if (dataSource == null) {
			return;
		}
		dataSource.loadFromResultSet(result);
	}

	/**
	 * As with loadFromResultSet, an unknown name leaves the XML file unread.
	 */
	public void loadFromXmlFile(String datasourceName, String xmlPath) {
		DataSourceFace dataSource = getDataSource(datasourceName);
		if (dataSource == null) {
			return;
		}
		dataSource.loadFromXmlFile(xmlPath);
	}

	/**
	 * Writes the current request value into each parameter of the definition (an empty string when
	 * no params object is set) before serialising it. The definition object itself is changed. An
	 * exception stops the loop, and the XML gathered so far is returned.
	 */
	private StringBuffer buildParamsXml(ReportDefinition report) {
		StringBuffer xml = new StringBuffer("");
		try {
			report.rewindParams();
			while (!report.isParamsEnd()) {
				ReportQueryParam param = report.nextParam();
				String paramValue = "";
				if (params != null) {
					paramValue = params.getParamValue(param.getParamName(),
							false);
				}
				param.setParamValue(paramValue);
				xml.append(param.toXml());
				report.moveNextParam();
			}
		} catch (Exception e) {
			Log.logMessage(new StringBuffer().append("ill parameter:").append(
					e).toString());
		}
		return xml;
	}

	/**
	 * Adds every request parameter whose lowercased name starts with report_control. Each one is
	 * written as a Type 2 Param under that lowercased name, with its value read through
	 * getReportparam.
	 */
	private StringBuffer buildControlParamsXml() {
		StringBuffer xml = new StringBuffer("");
		if (params == null) {
			return xml;
		}
		Enumeration names = params.getParamNames();
		while (names.hasMoreElements()) {
			String paramName = (String) names.nextElement();
			if (paramName != null && paramName.length() > 0) {
				paramName = paramName.toLowerCase();
				if (paramName.startsWith("report_control")) {
					String paramValue = params.getReportparam(paramName);
					xml.append("<Param Name=\"");
					xml.append(paramName);
					xml.append("\" DisplayName=\"");
					xml.append("ControlParams");
					xml.append("\" Type=\"");
					xml.append("2");
					xml.append("\" Value=\"");
					xml.append(escapeXmlAttr(paramValue));
					xml.append("\"");
					xml.append(" />");
				}
			}
		}
		return xml;
	}

	/**
	 * Escapes the five XML special characters, so a value such as a<b becomes a&lt;b. Null is
	 * returned unchanged, and StringBuffer.append then writes it as the text null.
	 */
	private String escapeXmlAttr(String value) {
		if (value == null) {
			return value;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '"') {
				sb.append("&quot;");
			} else if (c == '\'') {
				sb.append("&apos;");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Collects each function's XML in cursor order; an exception ends the loop early and the
	 * partial text is returned.
	 */
	private StringBuffer buildFunctionsXml(ReportDefinition report) {
		StringBuffer xml = new StringBuffer("");
		try {
			report.rewindFunctions();
			while (!report.isFunctionsEnd()) {
				FunctionInfo function = report.nextFunction();
				xml.append(function.toXml());
				report.moveNextFunction();
			}
		} catch (Exception e) {
			Log.logMessage(new StringBuffer().append("ill function:").append(e)
					.toString());
		}
		return xml;
	}

	/**
	 * Joins the directory and name without adding a separator, so the directory must already end
	 * with one. For example, dir /r/, name sales and suffix _a give /r/sales_a.yhp for file type 1
	 * and /r/sales_a.yhd otherwise.
	 */
	private String getReportFilePath(ReportDefinition report) {
		String filePath = new StringBuffer().append(report.getReportDir())
				.append(report.toString()).toString();
		if (report.getNameSuffix() != null && report.getNameSuffix().length() > 0) {
			filePath = new StringBuffer().append(filePath).append(
					report.getNameSuffix()).toString();
		}
		boolean useReportExt = (report.getFileType() == 1);
		if (useReportExt) {
			filePath = new StringBuffer().append(filePath).append(
					reportFileExt).toString();
		} else {
			filePath = new StringBuffer().append(filePath).append(dataExt)
					.toString();
		}
		return filePath;
	}

	/**
	 * True only when autoRunMode is above zero, the report path is available and the file exists.
	 * Mode 2 additionally needs isUpToDate(); mode 1 accepts any existing file.
	 */
	private boolean shouldAutoRun(ReportDefinition report) {
		boolean result = (report.getAutoRunMode() > 0);
		if (!result) {
			return result;
		}
		if (!ReportInitPathFactory.reportPathAvailable) {
			Log.logMessage(new StringBuffer().append(
					"Autorun was canceled because can not get the path of report.")
					.append("report:").append(report.getReportName()).append(
							"mode of run:").append(report.getAutoRunMode())
					.append(":").append(report.getFileType()).toString());
			return false;
		}
		String filePath = getReportFilePath(report);
		File file = new File(filePath);
		result = file.exists();
		if (!result) {
			return result;
		}
		if (report.getAutoRunMode() == 2) {
			return report.isUpToDate();
		} else {
			return result;
		}
	}

	/**
	 * A name missing from the source zip writes nothing. The entry is left open, and
	 * ZipOutputStream closes it when the next putNextEntry or close runs.
	 */
	private void copyZipEntry(ZipFile zipFile, ZipOutputStream zipOut,
			String entryName) throws Exception {
		if (entryName == null) {
			return;
		}
		InputStream in = null;
		ZipEntry zipEntry = zipFile.getEntry(entryName);
		if (zipEntry != null) {
			zipOut.putNextEntry(new ZipEntry(entryName));
			in = zipFile.getInputStream(zipEntry);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				zipOut.write(buffer, 0, len);
			}
			in.close();
		}
	}

	/**
	 * Only reports of type 0 are written. The report file is either taken from an earlier auto-run
	 * file or copied from the definition's source file, and then each data source is marked for
	 * copy, removal or querying.
	 */
	private void writeReportEntry(ZipOutputStream zipOut,
			ReportDefinition report) throws Exception {
		if (report.getReportType() != 0) {
			return;
		}
		// For auto-run reports the user hook runs first, and its cache and history choices are
		// copied into the definition.
		if (report.getAutoRunMode() > 0 && userExpand != null) {
			userExpand.PrepareReport = new SysReportInfo(report, 0);
			userExpand.preparedReportBefore(report.getReportName());
			report.setUseCacheReport(userExpand.useCachereport);
			report.setReportHisId(userExpand.ReportHisid);
		}
		String entryName = new StringBuffer().append(report.toString()).append(
				zipReportExt).toString();
		report.setStep(0);
		boolean useReportExt = (report.getFileType() == 1);
		// forceRebuild overrides an existing usable file, so the report is queried again.
		boolean autoRun = shouldAutoRun(report) && !forceRebuild;
		if (Log.debugEnabled) {
			Log.logMessage(new StringBuffer().append("report:").append(
					report.getReportName()).append(";mode of run:").append(
					autoRun).toString());
		}
		// report
		ZipFile zipFile = null;
		if (autoRun) {
			// File type 1: the whole earlier file is stored as one entry named with .yhp, and the
			// step is set to 2.
			if (useReportExt) {
				report.setStep(2);
				String zipPath = getReportFilePath(report);
				FileInputStream input = new FileInputStream(zipPath);
				entryName = new StringBuffer().append(report.toString()).append(
						reportFileExt).toString();
				ZipEntry entry = new ZipEntry(entryName);
				zipOut.putNextEntry(entry);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = input.read(buffer)) != -1) {
					zipOut.write(buffer, 0, len);
				}
				input.close();
			} else {
				// Other types: the earlier file is itself a zip, and its .yrf report entry is
				// copied across.
				String zipPath = getReportFilePath(report);
				zipFile = new ZipFile(zipPath);
				copyZipEntry(zipFile, zipOut, entryName);
			}
		} else {
			if (Log.debugEnabled) {
				Log.logMessage(new StringBuffer().append("copy report file:")
						.append(report.getReportFileName()).toString());
			}
			// The definition is marked as not using a cached report, because it is being built
			// fresh from the source file.
			report.setUseCacheReport(false);
			InputStream input = null;
			// Without a report path the exception turns the whole run into the error package.
			if (ReportInitPathFactory.reportPathAvailable) {
				input = new FileInputStream(report.getReportFileName());
			} else {
				throw new Exception(new StringBuffer().append(
						"can not load report file:").append(
						report.getReportFileName()).toString());
			}
			ZipEntry entry = new ZipEntry(entryName);
			zipOut.putNextEntry(entry);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = input.read(buffer)) != -1) {
				zipOut.write(buffer, 0, len);
			}
			input.close();
		}
		// Data sources are settled here, before buildReportOutput loops over dataSources. Auto-run
		// type 0 copies the data of sequence 2 sources from the earlier zip. Auto-run type 1 drops
		// sequence 3 sources, so they are neither queried nor listed. Otherwise each source is
		// reset to 1 so it will be queried.
		report.rewindDataSources();
		while (!report.isDataSourcesEnd()) {
			String dataSourceName = report.nextDataSourceName();
			if (dataSourceName != null) {
				dataSourceName = dataSourceName.toLowerCase();
			}
			String dsEntryName = new StringBuffer().append(dataSourceName)
					.append(xmlExt).toString();
			DataSourceFace dataSource = (DataSourceFace) dataSources
					.get(dataSourceName);
			if (autoRun) {
				if (!useReportExt) {
					if (dataSource.getSequence() == 2) {
						copyZipEntry(zipFile, zipOut, dsEntryName);
					}
				} else {
					if (dataSource.getSequence() == 3) {
						dataSources.remove(dataSourceName);
					}
				}
			} else {
				dataSource.setSequence(1);
			}
			report.moveNextDataSource();
		}
		// zipFile is opened only on the auto-run path for types other than 1.
		if (zipFile != null) {
			zipFile.close();
		}

	}

	/**
	 * Only sources still at sequence 1 are run. The user hook is wired to this engine and the
	 * params, then the SQL runs unless it already has, and the data is serialised as an entry
	 * named after the source.
	 */
	private void writeDataSourceEntry(ZipOutputStream zipOut,
			DataSourceFace dataSource) throws Exception {
		if (dataSource.getSequence() != 1) {
			return;
		}
		DataSourceUserExpand expand = dataSource.getDataSourceExpandClass();
		if (expand != null) {
			expand.DataEngine = dataSource;
			expand.ReportEngine = this;
			expand.ReportParams = params;
			if (Log.debugEnabled) {
				Log.logMessage(new StringBuffer().append(
						"running datasource expand class:").append(expand)
						.toString());
			}
			expand.SourceUserExpand();
		}
		if (Log.debugEnabled) {
			Log.logMessage(new StringBuffer().append("state of run SQL:")
					.append(dataSource.isExecSQL()).toString());
		}
		// Sources already executed, for example after loadFromResultSet or loadFromXmlFile, skip
		// the query.
		if (!dataSource.isExecSQL()) {
			dataSource.setDataSourceQueryTimeOut(queryTimeOut);
			dataSource.execSQL(params);
		}
		if (expand != null) {
			expand.DataSourceAfterExec();
		}
		ByteArrayOutputStream dataXmlOut = new ByteArrayOutputStream();
		// No entry is written when SourceDataToXml reports false.
		if (dataSource.SourceDataToXml(dataXmlOut)) {
			ByteArrayInputStream xmlIn = new ByteArrayInputStream(dataXmlOut
					.toByteArray());
			String dataSourceName = new StringBuffer().append(
					dataSource.toString()).append(xmlExt).toString();
			ZipEntry entry = new ZipEntry(dataSourceName);
			zipOut.putNextEntry(entry);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = xmlIn.read(buffer)) != -1) {
				zipOut.write(buffer, 0, len);
			}
			xmlIn.close();
		}
	}

	/**
	 * Builds the zip, fills reportOutput and htmlOutput, sets outputReady and the run state, and
	 * then notifies the user hook.
	 */
	private ByteArrayOutputStream buildReportOutput() {
		statistics.currentTime = System.currentTimeMillis();
		// The cast applies to the millisecond difference before the integer division, so 150000 ms
		// gives 2 minutes.
		statistics.elapsedMinutes = (int) (statistics.currentTime - statistics.startTime) / (60 * 1000);
		outputReady = false;
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sf.format(new Date());
		String errorMessage = "";
		if (userExpand != null) {
			userExpand.ReportEngine = this;
			userExpand.ReportParams = params;
		}
		ByteArrayOutputStream zipBuffer = new ByteArrayOutputStream();
		ZipOutputStream zipOut = new ZipOutputStream(zipBuffer);
		// The same encoding is named in the XML declaration and used to turn the command XML into
		// bytes; GB2312 is the fallback.
		String encoding = ReportInitPathFactory.xmlEncoding;
		if (encoding == null || encoding.length() <= 0) {
			encoding = "GB2312";
		}
		StringBuffer sysReportsXml = new StringBuffer(new StringBuffer().append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\" ?>").toString());
		sysReportsXml.append("<SysReports Sysversion=\"");
		sysReportsXml.append(reportManager.getVersionSuffix());
		sysReportsXml.append("\" InstanceID=\"");
		sysReportsXml.append(instanceId);
		sysReportsXml.append("\" HosAddress=\"");
		sysReportsXml.append(AppConfig.hostAddress);
		sysReportsXml.append("\" Port=\"");
		sysReportsXml.append(AppConfig.serverPort);
		sysReportsXml.append("\" ContextPath=\"");
		sysReportsXml.append(AppConfig.contextPath);
		sysReportsXml.append("\" PageType=\"0\"");
		String displayName = "Default";
		if (currentReport != null) {
			String projectName = currentReport.getProjectName();
			ProjectInfo projectInfo = null;
			try {
				projectInfo = reportManager.getProjectInfo(projectName);
			} catch (Exception e) {
				projectInfo = null;
			}
			if (projectInfo != null) {
				displayName = projectInfo.getReportDisplayName();
			}
		}
		sysReportsXml
				.append(new StringBuffer().append(" DisplayName=\"").append(
						displayName).append("\"").toString());

		// Copies the shared header attributes before ServerError is added, so an error package
		// carries the same header with ServerError true.
		StringBuffer errorXml = new StringBuffer("");
		errorXml.append(sysReportsXml);
		sysReportsXml.append(" ServerError=\"false\"");
		sysReportsXml.append(" ProductType=\"");
		sysReportsXml.append(reportManager.getProductType());
		sysReportsXml.append("\" >");
		boolean serverError = false;
		ReportDefinition report = null;
		try {
			// Without permission from the address check nothing is written, and the error package
			// carries this message.
			if (!ipAllowed) {
				throw new Exception(
						"Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !");
			}
			if (AppConfig.isLicenseCheckDisabled() && !ipAllowed) {
				throw new Exception(
						"Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !");
			}
			StringBuffer paramsXml = new StringBuffer("");
			StringBuffer functionsXml = new StringBuffer("");
			// control paramsxml
			paramsXml.append(buildControlParamsXml());
			sysReportsXml.append("<Reports>");
			// Reports must be processed before data sources, because writeReportEntry removes or
			// resets entries in dataSources that the next loop reads.
			Iterator it = reportMap.values().iterator();
			while (it.hasNext()) {
				report = (ReportDefinition) it.next();
				writeReportEntry(zipOut, report);
				sysReportsXml.append(report.toDefinitionXml());
				paramsXml.append(buildParamsXml(report));
				functionsXml.append(buildFunctionsXml(report));
			}
			sysReportsXml.append("</Reports>");
			sysReportsXml.append("<DataSourceSets>");
			it = dataSources.values().iterator();
			while (it.hasNext()) {
				DataSourceFace dataSource = (DataSourceFace) it.next();
				writeDataSourceEntry(zipOut, dataSource);
				sysReportsXml.append(dataSource.SourceToXml());
			}
			sysReportsXml.append("</DataSourceSets>");
			sysReportsXml.append("<Params>");
			sysReportsXml.append(paramsXml);
			sysReportsXml.append("</Params>");
			sysReportsXml.append("<Functions>");
			sysReportsXml.append(functionsXml);
			sysReportsXml.append("</Functions>");
			sysReportsXml.append("</SysReports>");
		} catch (Exception e) {
			serverError = true;
			errorXml.append(" ServerError=\"true\"");
			errorXml.append(" >");
			errorXml.append("<ErrorMessage>");
			String message = e.getMessage();
			errorMessage = message;
			if (message != null) {
				message = base64Encoder.encode(message.getBytes());
			}
			errorXml.append(message);
			errorXml.append("</ErrorMessage>");
			errorXml.append("</SysReports>");
		}
		// command zip entry
		try {
			// The command entry is written last, whether or not the run succeeded.
			ByteArrayOutputStream cmdBuffer = new ByteArrayOutputStream();
			if (!serverError) {
				cmdBuffer.write(sysReportsXml.toString().getBytes(encoding));
			} else {
				cmdBuffer.write(errorXml.toString().getBytes(encoding));
			}
			ByteArrayInputStream cmdIn = new ByteArrayInputStream(cmdBuffer
					.toByteArray());
			ZipEntry cmdEntry = new ZipEntry("ReportCommands.xml");
			zipOut.putNextEntry(cmdEntry);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = cmdIn.read(buffer)) != -1) {
				zipOut.write(buffer, 0, len);
			}
			cmdIn.close();
			// The zip must be closed before its bytes are read, so the central directory is
			// complete.
			zipOut.close();
			if (Log.debugEnabled) {
				Log.logMessage("All success!");
			}
			// The zip bytes pass through StringUtil.xorBytes and are Base64-encoded into
			// reportOutput.
			base64Encoder
					.encodeBuffer(new ByteArrayInputStream(StringUtil
							.xorBytes(zipBuffer.toByteArray(), zipBuffer.size())),
							reportOutput);
			// Auto-run reports get their files rewritten from the untransformed zip bytes.
			if (hasAutoRunReports()) {
				ByteArrayOutputStream zipBuf = new ByteArrayOutputStream();
				zipBuf.write(zipBuffer.toByteArray());
				autoBindReports(zipBuf);
			}
			reportOutput.close();
		} catch (Exception e) {
			Log.logMessage(new StringBuffer().append("run error:").append(e)
					.toString());
		}
		// Runs after reportOutput is filled, because the page embeds it.
		buildHtmlViewer();
		outputReady = true;
		if (Log.debugEnabled) {
			Log.logMessage("Return data of request successfully.");
		}
		reportRunState = !serverError;
		if (userExpand != null) {
			// The hook always receives the first loaded report, even when several were built.
			userExpand.PrepareReport = new SysReportInfo(getFirstReport(), 0);
			userExpand.reportRunState(!serverError, errorMessage);
		}
		return reportOutput;
	}

	/**
	 * Appends to htmlOutput a page with a viewer object, a hidden textarea holding reportOutput,
	 * and a script that passes the textarea value to the viewer. Any exception is swallowed and
	 * the stream is returned as it stands.
	 */
	private ByteArrayOutputStream buildHtmlViewer() {
		StringBuffer html = new StringBuffer("");
		try {
			html
					.append("<Html> <head> <title>report</title> </head><body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
			html.append("<table width=\"100%\" height=\"100%\">");
			html.append("<tr height=\"100%\"><td valign=\"top\">");
			html.append("<sysreport:ReportView />");
			html.append("<OBJECT ");
			html.append(" id=\"SysReportViewer\" ");
			html
					.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
			String baseUrl = new StringBuffer().append("http://").append(
					AppConfig.hostAddress).toString();
			// the default port needs no explicit ":port" in the URL
			if (!"80".equalsIgnoreCase(AppConfig.serverPort)) {
				baseUrl = new StringBuffer().append(baseUrl).append(":")
						.append(AppConfig.serverPort).toString();
			}
			baseUrl = new StringBuffer().append(baseUrl).append(
					AppConfig.contextPath).toString();
			html
					.append(new StringBuffer()
							.append(" codebase=\"")
							.append(baseUrl)
							.append(
									"/sysreport/viewer/MaxReportViewer.cab#version=")
							.append(ReportInitPathFactory.viewerVersion)
							.append("\"").toString());
			html.append(" width=\"100%\" ");
			html.append(" height=\"100%\" ");
			html.append(">  </OBJECT> ");
			html.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
			// The markup is written in the platform default charset, unlike the command XML.
			htmlOutput.write(html.toString().getBytes());
			htmlOutput.write(reportOutput.toByteArray());

			html = new StringBuffer("");
			html.append("</textarea> ");
			html.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
			html.append(" try {");
			html
					.append("     document.SysReportViewer.InitApplication(window,document); ");
			html
					.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
			html.append("  }catch(ex) {");
			html
					.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
			html.append("   window.close();");
			html.append("  }");
			html.append("</SCRIPT> ");
			html.append("</td></tr></table></body></html>");
			htmlOutput.write(html.toString().getBytes());
			htmlOutput.close();
		} catch (Exception e) {

		}
		return htmlOutput;
	}

	/**
	 * Before a build this only produces the page around whatever reportOutput holds so far.
	 */
	public ByteArrayOutputStream getoutHtmlFileData() {

		if (outputReady) {
			return htmlOutput;
		} else {
			return buildHtmlViewer();
		}
	}

	/**
	 * Runs the full build unless bound is set, then offers the page to the user hook, whose
	 * exceptions are ignored. When debug logging is on, the whole payload is logged.
	 */
	public ByteArrayOutputStream outEncodeData() {
		if (Log.bit2Set) {
			Log.logMessage("Starting bind reports.");
		}
		if (!bound) {
			buildReportOutput();
		}
		if (userExpand != null) {
			try {
				userExpand.outpreparedReporttoHtml(getoutHtmlFileData());
			} catch (Exception e) {

			}
		}
		if (Log.debugEnabled) {
			Log
					.logMessage("=====================Begin Out Data=======================");
		}
		if (Log.debugEnabled) {
			Log.logMessage(reportOutput.toString());
		}
		if (Log.debugEnabled) {
			Log
					.logMessage("=====================End   Out Data=======================");
		}
		if (Log.bit2Set) {
			Log.logMessage("Reports bind finished.");
		}
		return reportOutput;
	}

	/**
	 * Stops at the first report with autoRunMode above zero.
	 */
	private boolean hasAutoRunReports() {
		boolean result = false;
		Iterator it = reportMap.values().iterator();
		while (it.hasNext()) {
			ReportDefinition report = (ReportDefinition) it.next();
			if (report.getAutoRunMode() > 0) {
				result = true;
			}
			if (result) {
				break;
			}
		}
		return result;
	}

	/**
	 * The package is written to a temporary file in the first report's directory so that ZipFile
	 * can read it back. For each auto-run report not served from an existing file, the report file
	 * is rewritten with its report entry, its data entries and its own command XML. Type 1 files
	 * are also passed to SysReportTool.reportAutoBind.
	 */
	private void autoBindReports(ByteArrayOutputStream zipBytes)
			throws Exception {
		// The name suffix is the time in milliseconds from its sixth digit on, followed by the
		// first three digits after the point of a random double.
		String suffix = new StringBuffer().append(
				new Long(System.currentTimeMillis()).toString().substring(5))
				.append(new Double(Math.random()).toString().substring(2, 5))
				.toString();
		ReportDefinition report = getFirstReport();
		String dirPath = report.getReportDir();
		File dir = new File(dirPath);
		// mkdir creates only the last directory level.
		if (!dir.exists()) {
			dir.mkdir();
		}
		// write a temp zip data file
		String tempPath = new StringBuffer().append(dirPath).append("datatemp")
				.append(suffix).append(".tda").toString();
		FileOutputStream tempOut = new FileOutputStream(tempPath);
		tempOut.write(zipBytes.toByteArray());
		tempOut.close();
		ZipFile zipFile = new ZipFile(tempPath);
		Iterator it = reportMap.values().iterator();
		while (it.hasNext()) {
			report = (ReportDefinition) it.next();
			if (report.getAutoRunMode() > 0) {
				// The after hook runs for every auto-run report, including those skipped just
				// below.
				if (userExpand != null) {
					userExpand.PrepareReport = new SysReportInfo(report, 0);
					userExpand.preparedReportAfter(report.getReportName());
					report.setReportHisId(userExpand.ReportHisid);
				}
				// Reports served from a usable existing file keep that file.
				if (shouldAutoRun(report) && !forceRebuild) {
					continue;
				}
				// This per-report command XML always uses GB2312, whatever xmlEncoding is
				// configured.
				boolean useReportExt = (report.getFileType() == 1);
				StringBuffer sysReportsXml = new StringBuffer(
						"<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
				sysReportsXml.append("<SysReports Sysversion=\"");
				sysReportsXml.append(reportManager.getVersionSuffix());
				sysReportsXml.append("\" InstanceID=\"");
				sysReportsXml.append(instanceId);
				sysReportsXml.append("\" HosAddress=\"");
				sysReportsXml.append(AppConfig.hostAddress);
				sysReportsXml.append("\" Port=\"");
				sysReportsXml.append(AppConfig.serverPort);
				sysReportsXml.append("\" ContextPath=\"");
				sysReportsXml.append(AppConfig.contextPath);
				sysReportsXml.append("\" PageType=\"0\"");
				sysReportsXml.append(" ServerError=\"false\"");
				sysReportsXml.append(" ProductType=\"");
				sysReportsXml.append(reportManager.getProductType());
				sysReportsXml.append("\" >");
				sysReportsXml.append("<Reports>");
				sysReportsXml.append((report.toDefinitionXml()));
				StringBuffer paramsXml = new StringBuffer("");
				StringBuffer functionsXml = new StringBuffer("");
				// control paramsxml
				paramsXml.append(buildControlParamsXml());
				paramsXml.append(buildParamsXml(report));
				functionsXml.append(buildFunctionsXml(report));
				sysReportsXml.append("</Reports>");
				sysReportsXml.append("<DataSourceSets>");
				String reportPath = getReportFilePath(report);
				String entryName = new StringBuffer().append(report.toString())
						.append(zipReportExt).toString();
				// report
				FileOutputStream reportOut = new FileOutputStream(reportPath);
				ZipOutputStream zipOut = new ZipOutputStream(reportOut);
				// report file entry
				copyZipEntry(zipFile, zipOut, entryName);
				report.rewindDataSources();
				while (!report.isDataSourcesEnd()) {
					String dataSourceName = report.nextDataSourceName();
					if (dataSourceName != null) {
						dataSourceName = dataSourceName.toLowerCase();
					}
					String dsEntryName = new StringBuffer().append(
							dataSourceName).append(xmlExt).toString();
					DataSourceFace dataSource = (DataSourceFace) dataSources
							.get(dataSourceName);
					// Each source's XML entry is copied when the temporary package contains it.
					copyZipEntry(zipFile, zipOut, dsEntryName);
					sysReportsXml.append(dataSource.SourceToXml());
					report.moveNextDataSource();
				}
				sysReportsXml.append("</DataSourceSets>");
				sysReportsXml.append("<Params>");
				sysReportsXml.append(paramsXml);
				sysReportsXml.append("</Params>");
				sysReportsXml.append("<Functions>");
				sysReportsXml.append(functionsXml);
				sysReportsXml.append("</Functions>");
				sysReportsXml.append("</SysReports>");
				// command file entry
				ByteArrayOutputStream cmdBuffer = new ByteArrayOutputStream();
				cmdBuffer.write(sysReportsXml.toString().getBytes("GB2312"));
				ByteArrayInputStream cmdIn = new ByteArrayInputStream(cmdBuffer
						.toByteArray());
				ZipEntry cmdEntry = new ZipEntry("ReportCommands.xml");
				zipOut.putNextEntry(cmdEntry);
				byte[] buffer = new byte[1024];
				int len;
				while ((len = cmdIn.read(buffer)) != -1) {
					zipOut.write(buffer, 0, len);
				}
				cmdIn.close();
				zipOut.close();
				reportOut.close();
				// Only file type 1 gets the extra binding step.
				if (useReportExt) {
					SysReportTool.reportAutoBind(reportPath);
				}
			}
		}
		zipFile.close();
		// delete temp file
		File tempFile = new File(tempPath);
		// The temporary file is deleted only when the method gets this far without an exception.
		tempFile.delete();
	}

	/**
	 * Must be called before BindReports for the choice to take effect.
	 */
	public void UseRequest(boolean value) {
		useRequest = value;
	}

	/**
	 * Stores this engine under a fixed attribute name, on the request or on its session, and
	 * requires that the request constructor was used.
	 */
	public void BindReports() {
		if (useRequest) {
			request
					.setAttribute("Session_Sys_Report_InstanceEngine", this);
		} else {
			HttpSession session = request.getSession();
			session.setAttribute("Session_Sys_Report_InstanceEngine", this);
		}
	}

	/**
	 * Returns the cached Base64 text after a build, and otherwise triggers one. The bytes become
	 * text in the default charset.
	 */
	public StringBuffer toStringBuffer() {
		StringBuffer result = new StringBuffer("");
		ByteArrayOutputStream out = null;

		if (outputReady)
			out = reportOutput;
		else
			out = outEncodeData();

		if (out != null) {
			result.append(out.toString());
		}
		return result;
	}

	/**
	 * Uses the same cache rule as toStringBuffer, but returns the stream itself.
	 */
	public ByteArrayOutputStream getoutEncodeData() {

		if (outputReady)
			return reportOutput;
		else
			return outEncodeData();
	}

	/**
	 * Must be set before the build, because the parameter values and the SQL execution read it
	 * then.
	 */
	public void setParams(SysReportsParamsFace params) {
		this.params = params;
	}

	public SysReportsParamsFace getReportEngineParams() {
		return params;
	}

	/**
	 * Writes host, port and context path into static AppConfig fields that every engine reads. It
	 * then decides ipAllowed from the Base64 form of the client address.
	 */
	public void initRequestInfo() {
		if (request != null) {
			AppConfig.hostAddress = request.getServerName();
			hostBytes = AppConfig.hostAddress.getBytes();
			AppConfig.serverPort = Integer.toString(request.getServerPort());
			String contextPath = request.getContextPath();
			// A root context / becomes empty, so URLs do not get a double slash.
			if (contextPath.equalsIgnoreCase("/")) {
				contextPath = "";
			}
			if (contextPath == null) {
				contextPath = "";
			}
			AppConfig.contextPath = contextPath;
			remoteAddr = request.getRemoteAddr();
		}
		// allowed test
		if (remoteAddr == null || remoteAddr.length() <= 0) {
			remoteAddr = AppConfig.hostAddress;
			if (remoteAddr == null) {
				remoteAddr = "127.0.0.1";
			}
		}
		clientIp = remoteAddr;
		// From here remoteAddr holds Base64 text, compared below with licenseKey ignoring case.
		remoteAddr = base64Encoder.encode(remoteAddr.getBytes());
		// With no licenseKey every address passes; otherwise the encoded address must equal it.
		if (AppConfig.licenseKey != null) {
			ipAllowed = AppConfig.licenseKey.equalsIgnoreCase(remoteAddr);
		} else {
			ipAllowed = true;
		}
		AppConfig.refreshLicense();
		// When license checking is disabled, the earlier result is replaced by comparing the host
		// name with the value from the license info.
		if (AppConfig.isLicenseCheckDisabled()) {
			ipAllowed = AppConfig.hostAddress.equalsIgnoreCase(statistics.licenseInfo.getMaxReportLocal());
		}
	}

	public String getContextpath() {
		return AppConfig.contextPath;
	}

	/**
	 * byteType 1 sets the data encoding and 2 the source encoding; other values change nothing.
	 */
	public void setChartsetEncode(String charsetEncode, String charByteEncode,
			int byteType) {
		if (byteType == 1) {
			dataEncoding = charsetEncode;
			dataEncodingSetting = charByteEncode;
		} else if (byteType == 2) {
			sourceEncoding = charsetEncode;
			sourceEncodingSetting = charByteEncode;
		}
	}

	/**
	 * Returns the first value the map's iterator yields, or null when no report is loaded.
	 */
	private ReportDefinition getFirstReport() {
		ReportDefinition report = null;
		Iterator it = reportMap.values().iterator();
		if (it.hasNext()) {
			report = (ReportDefinition) it.next();
		}
		return report;
	}

	public boolean reportRunState() {
		return reportRunState;
	}

	public int getReportQueryTimeOut() {
		return queryTimeOut;
	}

	/**
	 * Zero and negative values are ignored, so the previous timeout stays.
	 */
	public void setReportQueryTimeOut(int QueryTimeOut) {
		if (QueryTimeOut > 0)
			queryTimeOut = QueryTimeOut;
	}

}
