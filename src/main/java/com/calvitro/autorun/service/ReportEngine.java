/*
 * Builds report packages for a browser-side viewer. Reports are loaded by name, and each report's
 * data source definitions become query data sources. buildReportCommands then writes the report
 * files, the executed data source XML and a generated ReportCommands.xml into one zip,
 * Base64-encodes it into encodedOutput and wraps that text in an HTML page in htmlOutput. Callers
 * load reports and set params first, then read output through getoutEncodeData, outEncodeData,
 * toStringBuffer or getoutHtmlFileData. Data source states 1, 2 and 3, set at load time from each
 * report's run and bind modes, decide which sources are executed and which are copied from a
 * report file already on disk. Server host, port and context path live in static ReportConfig2
 * fields, so every engine instance shares them.
 */
package com.calvitro.autorun.service;

import com.calvitro.autorun.config.AutorunConfig;
import com.calvitro.autorun.config.ParamInfo;
import com.calvitro.autorun.config.DataSourceDefinition;
import com.calvitro.autorun.config.ProjectInfo;
import com.calvitro.autorun.config.Report;
import com.calvitro.autorun.config.ReportCollection;
import com.calvitro.autorun.config.ReportFunction;
import com.calvitro.autorun.config.SoftdogReportManager;
import com.calvitro.autorun.model.ByteArrayUtils;
import com.calvitro.autorun.model.ReportConfig2;
import com.calvitro.autorun.log.ReportLogger;
import com.calvitro.jdbc.procedure2.QueryDataSource;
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
 * One instance holds the reports, data sources, params and built output for one request.
 * BindReports can store the instance in the request or the session.
 */
public class ReportEngine implements SysReportEngineFace,Serializable {
	/**
	 * Loaded reports, keyed by Report.getReportName(). The iteration order of its values sets the
	 * order in which reports are zipped and listed in ReportCommands.xml.
	 */
	private Map reports=null;
	private Map cachedReports=new MaxLinkedHashMap();
	private HttpServletRequest request = null;
	private HttpServletResponse response =null;
	/**
	 * Data sources keyed by their toString(). insertDataSource fills it, and writeReportToZip may
	 * remove entries for cached bind-mode reports.
	 */
	private Map dataSources=null;
	/**
	 * Suffixes for entry names and cached file paths: .yhp for cached files of bind-mode reports,
	 * .yhd for other cached files, .yrf for report entries and .xml for data source entries.
	 */
	private String yhpSuffix=".yhp";
	private String yrfSuffix=".yrf";
	private String xmlSuffix=".xml";
	private String sqlSuffix=".sql";
	private String yhdSuffix=".yhd";
	private SysReportsParamsFace params=null;
	private AutorunConfig factory=AutorunConfig.getInstance();
	private SoftdogReportManager stats = null;
	/**
	 * Takes characters 9 to 12 of the millisecond clock, then three digits from the fraction of
	 * Math.random. For 1700000001234 and 0.5678 this gives "1234" + "567" = "1234567". The value
	 * is written as the InstanceID attribute of every ReportCommands.xml.
	 */
	private String instanceId = new StringBuffer().append(new Long(
			System.currentTimeMillis()).toString().substring(9, 13)).append(
			new Double(Math.random()).toString().substring(2, 5)).toString();
	/**
	 * Base64 encoder shared by the client address check, error messages and the final zip
	 * encoding.
	 */
	private BASE64Encoder encoder = new sun.misc.BASE64Encoder();
	private byte[] hostBytes=null;
	private boolean useRequest = false;
	/**
	 * After initServerInfo runs, this holds the Base64 form of the client address, and clientIp
	 * holds the plain form.
	 */
	public String remoteAddress = "";
	public String clientIp = "";
	/**
	 * Must be true for buildReportCommands to emit a real package instead of the error document.
	 * initServerInfo sets it, and the int constructor sets it from bindMode.
	 */
	private boolean ipAllowed = false;
	private boolean bindMode = false;
	private ReportEngineUserExpand userExpand = null;
	/**
	 * When true, outEncodeData returns encodedOutput without calling buildReportCommands.
	 */
	private boolean reportsBound = false;
	/**
	 * Set once buildReportCommands has filled both output streams. Cleared by loadReport and at
	 * the start of each build.
	 */
	private boolean outputReady = false;
	/**
	 * Receives the Base64 text of the finished zip through encodeBuffer. htmlOutput receives the
	 * viewer page that embeds this text.
	 */
	private ByteArrayOutputStream encodedOutput = new ByteArrayOutputStream();
	private ByteArrayOutputStream htmlOutput = new ByteArrayOutputStream();
	/**
	 * Charset pairs copied from ReportInitPathFactory in initFields. loadReport passes them to
	 * each data source as kind 1 (data source pair) and kind 2 (report pair).
	 */
	private String dataSourceEncoding = null;
	private String dataSourceCharset = null;
	private String reportEncoding = null;
	private String reportCharset = null;
	/**
	 * True when the last buildReportCommands finished its report and data source steps without an
	 * exception.
	 */
	private boolean reportRunState=false;
	/**
	 * Query timeout handed to each data source before its SQL runs. setReportQueryTimeOut ignores
	 * non-positive values.
	 */
	private int queryTimeout=ReportInitPathFactory.defaultQueryTimeOut;
	/**
	 * The first report loaded. Its project's display name becomes the DisplayName attribute.
	 */
	private Report currentReport=null;

	/**
	 * Must run before initServerInfo, because initServerInfo reads stats when local-only mode is
	 * on.
	 */
	private void initFields() {
		this.dataSourceEncoding=ReportInitPathFactory.dataSourceEncoding;
		this.dataSourceCharset=ReportInitPathFactory.dataSourceCharset;
		this.reportEncoding=ReportInitPathFactory.reportEncoding;
		this.reportCharset=ReportInitPathFactory.reportCharset;
		reports=new MaxLinkedHashMap();
		dataSources = new MaxLinkedHashMap();
		stats = SoftdogReportManager.getInstance();
	}

	/**
	 * Without a request, initServerInfo falls back to ReportConfig2.serverHost for the client
	 * address.
	 */
	public ReportEngine() {
		this.bindMode = false;
		this.ipAllowed = false;
		loadUserExpand();
		initFields();
		initServerInfo();
		this.outputReady = false;
	}

	/**
	 * Keeps the request, which initServerInfo reads for host, port, context path and client
	 * address, and which BindReports uses later.
	 */
	public ReportEngine(HttpServletRequest paramHttpServletRequest, HttpServletResponse paramHttpServletResponse) {
		if(ReportLogger.debugEnabled){
			ReportLogger.log("Starting report engine.");
		}
		this.bindMode = false;
		this.request = paramHttpServletRequest;
		this.response = paramHttpServletResponse;
		loadUserExpand();
		initFields();
		initServerInfo();
		this.outputReady = false;
	}

	/**
	 * Mode 1 turns bind mode on; 0 or any other value leaves it off. ipAllowed copies bindMode,
	 * and initServerInfo is not called, so the static server fields keep their current values.
	 */
	public ReportEngine(int paramInt) {
		if(ReportLogger.debugEnabled){
			ReportLogger.log(new StringBuffer().append("Starting report engine;").append(
			"the mode of running:").append(paramInt).toString());
		}
		if(paramInt==0){
			this.bindMode = false;	
		}
		else if(paramInt==1){
			this.bindMode = true;	
		} else {
			this.bindMode = false;	 
		}
		this.ipAllowed = this.bindMode;
		loadUserExpand();
		initFields();
		this.outputReady = false;
	}

	/**
	 * Instantiates the class named by ReportInitPathFactory.engineUserExpandClass by reflection.
	 * Any load or instantiation exception sets userExpand to null, and an object of another type
	 * leaves it null, so every hook call below is skipped.
	 */
	private void loadUserExpand(){
		 try {
			 String expandName=ReportInitPathFactory.engineUserExpandClass;
			 
			 if(ReportLogger.debugEnabled){
				 ReportLogger.log(new StringBuffer().append("EngineUserExpand Class:")
							.append(expandName).toString());
			 }	
			 
			 Class expandClass= Class.forName(expandName);
			 Object expandObject=expandClass.newInstance();
			 if(expandObject instanceof ReportEngineUserExpand){
				 this.userExpand=(ReportEngineUserExpand)expandObject;
			 }
			}
			catch (Exception e) {
				this.userExpand = null;
			}
			
	}

	
	/**
	 * Turns each data source definition of the report into a QueryDataSource, registers it, then
	 * stores the report. The second argument is used only in log messages.
	 */
	private void loadReport(Report report, String paramString1) {
		this.outputReady = false;
		if (report != null) {
			// Only the first report loaded becomes currentReport; later loads do not replace it.
			if (this.currentReport == null) {
				this.currentReport = report;
			}
			try {
				report.resetDataSources();
				while (!report.noMoreDataSources()) {
					DataSourceDefinition localDataSourceDefinition = report.nextDataSource();
					
					if (localDataSourceDefinition != null) {
						DataSourceFace localDataSource = new QueryDataSource(report
								.getProjectName(), localDataSourceDefinition);
						// State 1 marks a source that writeDataSourceToZip will execute. A run
						// mode above zero raises it to 3 for bind-mode reports and to 2 otherwise,
						// and writeReportToZip resets it to 1 when no cached file is used.
						localDataSource.setState(1);
						if (report.getRunMode() > 0) {
							if (report.getBindMode() == 1) {
								localDataSource.setState(3);
							} else {
								localDataSource.setState(2);
							}
						}
						// The charset fields are read at this point, so setChartsetEncode affects
						// only reports loaded after it is called.
						localDataSource.setChartsetEncode(
								this.dataSourceEncoding, this.dataSourceCharset,
								1);
						localDataSource.setChartsetEncode(this.reportEncoding,
								this.reportCharset, 2);
						if (ReportLogger.debugEnabled) {
							ReportLogger.log(new StringBuffer().append("The mode of data source:").append(
									localDataSource.getState()).toString());
						}
						if (ReportLogger.infoEnabled) {
							ReportLogger.log(new StringBuffer().append("The coding of report data source:")
							.append(this.dataSourceEncoding).append(" ->").append(this.dataSourceCharset).toString());
						}
						// A definition already registered by an earlier report is replaced only
						// when this state is lower or equal, as insertDataSource decides.
						insertDataSource(localDataSource);
					}
					// Advances even when the definition is null, so a null entry cannot stall the
					// loop.
					report.moveToNextDataSource();
				}
				this.reports.put(report.getReportName(), report);
				if (ReportLogger.infoEnabled) {
					ReportLogger.log(new StringBuffer().append("Load report success:").append(paramString1).toString());
				}
				// Counts only reports that loaded without an exception. A failure part way leaves
				// earlier data sources registered but the report not stored, and is only logged.
				ReportConfig2.loadedCount++;
			} catch (Exception e) {
				ReportLogger.log(new StringBuffer().append("Load report:").append(paramString1).append(
						" error:").append(e).toString());
			}
		} else {
			ReportLogger.log(new StringBuffer().append("ill report name:")
					.append(paramString1).toString());
		}
	}

	/**
	 * With a collection name, looks the report up in that collection. With an empty or null
	 * collection name, falls back to the single-argument global lookup. An empty report name is
	 * only logged.
	 */
	public void insertReport(String paramString1, String paramString2) {
		if ((paramString2 != null) && (paramString2.length() > 0)) {
			if ((paramString1 != null) && (paramString1.length() > 0)) {
				ReportCollection localReportCollection = this.factory
						.getReportCollection(paramString1);
				loadReport(localReportCollection.getReport(paramString2),
						paramString2);
			} else {
				insertReport(paramString2);
			}
		} else {
			ReportLogger.log(new StringBuffer().append("ill report name:").append(
					paramString2).toString());
		}
	}

	public void insertReport(String paramString) {
		if ((paramString != null) && (paramString.length() > 0)) {
			Report localReport = this.factory.getReport(paramString);
			loadReport(localReport, paramString);
		} else {
			ReportLogger.log(new StringBuffer().append("ill report name:").append(
					paramString).toString());
		}
	}

	/**
	 * Lowercases the name before removing, so the match works only against keys that are already
	 * lowercase.
	 */
	public void removeReport(String paramString) {
		if ((paramString != null) && (paramString.length() > 0)) {
			paramString = paramString.toLowerCase();
			this.reports.remove(paramString);
		}
	}

	/**
	 * A non-empty name always yields a SysReportInfo with flag 1, even when the lookup returns
	 * null. Only an empty name gives flag 0.
	 */
	public SysReportInfo getReport(String paramString) {
		if ((paramString != null) && (paramString.length() > 0)) {
			paramString = paramString.toLowerCase();
			return new SysReportInfo((Report) this.reports.get(paramString), 1);
		}
		return new SysReportInfo(null, 0);
	}

	/**
	 * Keeps the entry with the lower state. For example, an existing state 3 replaced by a new
	 * state 1 is stored, while an existing state 1 offered a state 2 is kept. Null input is
	 * ignored.
	 */
	public void insertDataSource(DataSourceFace paramDataSourceFace) {
		if (paramDataSourceFace == null) {
			return;
		}
		DataSourceFace localDataSourceFace = (DataSourceFace) this.dataSources
				.get(paramDataSourceFace.toString());
		boolean bool = localDataSourceFace == null;
		if (!bool) {
			bool = paramDataSourceFace.getState() <= localDataSourceFace
					.getState();
		}
		if (bool) {
			this.dataSources.put(paramDataSourceFace.toString(),
					paramDataSourceFace);
		}
	}

	public void removeDataSource(String paramString) {
		if ((paramString != null) && (paramString.length() > 0)) {
			paramString = paramString.toLowerCase();
			this.dataSources.remove(paramString);
		}
	}

	/**
	 * Lowercases the name, so lookups succeed only for sources whose toString() is lowercase.
	 */
	public DataSourceFace getDataSource(String paramString) {
		if ((paramString != null) && (paramString.length() > 0)) {
			paramString = paramString.toLowerCase();
			return (DataSourceFace) this.dataSources.get(paramString);
		}
		return null;
	}

	/**
	 * Does nothing when no data source matches the name.
	 */
	public void loadFromResultSet(String paramString, ResultSet paramResultSet) {
		DataSourceFace localDataSourceFace = getDataSource(paramString);
		if (localDataSourceFace == null) {
			return;
		}
		localDataSourceFace.loadFromResultSet(paramResultSet);
	}

	/**
	 * The first argument selects the data source and the second is the file handed to it. An
	 * unknown name does nothing.
	 */
	public void loadFromXmlFile(String paramString1, String paramString2) {
		DataSourceFace localDataSourceFace = getDataSource(paramString1);
		if (localDataSourceFace == null) {
			return;
		}
		localDataSourceFace.loadFromXmlFile(paramString2);
	}

	/**
	 * Fills each report parameter from the current params, using an empty string when no params
	 * are set, and appends its XML. An exception stops the loop; the XML built so far is still
	 * returned.
	 */
	private StringBuffer buildParamsXml(Report paramReport) {
		StringBuffer localStringBuffer = new StringBuffer("");
		try {
			paramReport.resetParams();
			while (!paramReport.noMoreParams()) {
				ParamInfo localParamInfo = paramReport.nextParam();
				String str = "";
				if ((this.params != null)) {
					str = this.params.getParamValue(localParamInfo.getName(),
							false);
				}
				// Stores the value on the report's ParamInfo, so it stays on the Report object
				// after this call.
				localParamInfo.setValue(str);
				localStringBuffer.append(localParamInfo.toXml());
				paramReport.moveToNextParam();
			}
		} catch (Exception localException) {
			ReportLogger.log(new StringBuffer().append("ill parameter:").append(
					localException).toString());
		}
		return localStringBuffer;
	}

	/**
	 * Turns every request parameter whose lowercased name starts with report_control into a Type 2
	 * Param element. Returns an empty buffer when no params are set.
	 */
	private StringBuffer buildControlParamsXml() {
		StringBuffer localStringBuffer = new StringBuffer("");
		if ((this.params == null)) {
			return localStringBuffer;
		}
		Enumeration localEnumeration = this.params.getParamNames();
		while (localEnumeration.hasMoreElements()) {
			String str1 = (String) localEnumeration.nextElement();
			// Skips null or empty names, which cannot form a valid Param element.
			if ((str1 == null) || (str1.length() <= 0)) {
				continue;
			}
			str1 = str1.toLowerCase();
			if (str1.startsWith("report_control")) {
				String str2 = this.params.getReportparam(str1);
				localStringBuffer.append("<Param Name=\"");
				localStringBuffer.append(str1);
				localStringBuffer.append("\" DisplayName=\"");
				localStringBuffer.append("ControlParams");
				localStringBuffer.append("\" Type=\"");
				localStringBuffer.append("2");
				localStringBuffer.append("\" Value=\"");
				localStringBuffer.append(str2);
				localStringBuffer.append("\" />");
			}
		}
		return localStringBuffer;
	}

	/**
	 * Appends each function's XML in the report's order. An exception ends the loop and is logged,
	 * and the partial buffer is returned.
	 */
	private StringBuffer buildFunctionsXml(Report paramReport) {
		StringBuffer localStringBuffer = new StringBuffer("");
		try {
			paramReport.resetFunctions();
			while (!paramReport.noMoreFunctions()) {
				ReportFunction localReportFunction = paramReport
						.nextFunction();
				localStringBuffer.append(localReportFunction.toXml());
				paramReport.moveToNextFunction();
			}
		} catch (Exception localException) {
			ReportLogger.log(new StringBuffer().append("ill function:").append(
					localException).toString());
		}
		return localStringBuffer;
	}

	/**
	 * Concatenates directory, report toString(), optional sub-name and a suffix chosen by bind
	 * mode. For example, directory "r/", name "sales", sub-name "_a" and bind mode 1 give
	 * "r/sales_a.yhp"; any other bind mode gives "r/sales_a.yhd".
	 */
	private String getReportFilePath(Report paramReport) {
		String str = new StringBuffer().append(paramReport.getReportDirectory())
				.append(paramReport.toString()).toString();
		if ((paramReport.getReportSubName() != null)
				&& (paramReport.getReportSubName().length() > 0)) {
			str = new StringBuffer().append(str).append(
					paramReport.getReportSubName()).toString();
		}
		boolean bool = paramReport.getBindMode() == 1;
		if (bool) {
			str = new StringBuffer().append(str).append(this.yhpSuffix)
					.toString();
		} else {
			str = new StringBuffer().append(str).append(this.yhdSuffix)
					.toString();
		}
		return str;
	}

	/**
	 * Returns true only when run mode is above zero, the report path is available, and the file
	 * from getReportFilePath exists. Run mode 2 additionally requires isUpToDate.
	 */
	private boolean isReportFileCached(Report paramReport) {
		boolean bool = paramReport.getRunMode() > 0;
		if (bool == false) {
			return bool;
		}
		// Logs why automatic running is skipped, then reports the file as not cached.
		if (!ReportInitPathFactory.reportPathAvailable) {
			ReportLogger.log(new StringBuffer().append(
					"Autorun was canceled because can not get the path of report.")
					.append("report:").append(paramReport.getReportName())
					.append("mode of run:").append(paramReport.getRunMode())
					.append(":").append(paramReport.getBindMode()).toString());
			return false;
		}
		String str = getReportFilePath(paramReport);
		File localFile = new File(str);
		bool = localFile.exists();
		if (bool == false) {
			return bool;
		}
		if (paramReport.getRunMode() == 2) {
			return paramReport.isUpToDate();
		}
		return bool;
	}

	/**
	 * Copies one named entry into the output zip in 1024-byte chunks. A null name or an entry
	 * missing from the source zip writes nothing.
	 */
	private void copyZipEntry(ZipFile zipFile, ZipOutputStream zos, String entryName)
			throws Exception {
		if (entryName == null) {
			return;
		}
		InputStream localInputStream = null;
		ZipEntry localZipEntry = zipFile.getEntry(entryName);
		if (localZipEntry != null) {
			// ZipOutputStream.putNextEntry closes the previous entry, so callers never close
			// entries themselves.
			zos.putNextEntry(new ZipEntry(entryName));
			localInputStream = zipFile.getInputStream(localZipEntry);
			byte[] arrayOfByte = new byte[1024];
			int i;
			while ((i = localInputStream.read(arrayOfByte)) != -1) {
				zos.write(arrayOfByte, 0, i);
			}
			localInputStream.close();
		}
	}

	/**
	 * Writes one report's file into the package and adjusts its data sources. Only report type 0
	 * is handled. The cached branch is used when a cached file exists and the engine is not in
	 * bind mode.
	 */
	private void writeReportToZip(ZipOutputStream zos, Report report)
			throws Exception {
		InputStream localInputStream = null;
		if (report.getReportType() != 0) {
			return;
		}
		// Before deciding on a cached file, gives the user hook the report and reads back its
		// cache flag and history id.
		if ((report.getRunMode() > 0) && (this.userExpand != null)) {
			this.userExpand.PrepareReport = new SysReportInfo(report, 0);
			this.userExpand.preparedReportBefore(report.getReportName());
			report.setUseCacheReport(this.userExpand.useCachereport);
			report.setReportHisId(this.userExpand.ReportHisid);
		}
		String str = new StringBuffer().append(report.toString()).append(this.yrfSuffix).toString();
		report.setProcessState(0);
		boolean bool1 = report.getBindMode() == 1;
		// Engine bind mode always forces a fresh copy of the report file, even when a cached file
		// exists.
		boolean bool2 = isReportFileCached(report) && !this.bindMode;
		if(ReportLogger.debugEnabled){
			ReportLogger.log(new StringBuffer().append("report:").append(report.getReportName())
					.append(";mode of run:").append(bool2).toString());
		}
		ZipFile zipFile = null;
		if (bool2) {
			// For a bind-mode report, the cached .yhp file is copied whole as one entry named
			// after the report with the .yhp suffix.
			if (bool1) {
				report.setProcessState(2);
				String s = getReportFilePath(report);
				localInputStream = new FileInputStream(s);
				str = new StringBuffer().append(report.toString()).append(this.yhpSuffix).toString();
				ZipEntry zipentry1;
				zos.putNextEntry(zipentry1 = new ZipEntry(str));
				byte abyte0[] = new byte[1024];
				int i2;
				while ((i2 = localInputStream.read(abyte0)) != -1) 
					zos.write(abyte0, 0, i2);
				localInputStream.close();
			} else {
				String s = getReportFilePath(report);
				// For other reports, the cached .yhd file is itself a zip. Only its .yrf entry,
				// and below the matching data source entries, are copied out of it.
				zipFile = new ZipFile(s);
				copyZipEntry(zipFile, zos, str);
			}
		} else {
			if(ReportLogger.debugEnabled){
				ReportLogger.log(new StringBuffer().append("copy report file:")
						.append(report.getReportFileName()).toString());
			}
			// Uses the report's original file, so no cached data applies and every data source
			// below is reset to state 1 for execution.
			report.setUseCacheReport(false);
			InputStream inputstream = null;
			if(!ReportInitPathFactory.reportPathAvailable){
				throw new Exception(new StringBuffer().append(
				"can not load report file:").append(report.getReportFileName()).toString());
			}
			inputstream = new FileInputStream(report.getReportFileName());
			ZipEntry zipentry2;
			zos.putNextEntry(zipentry2 = new ZipEntry(str));
			byte abyte1[] = new byte[1024];
			int  j2;
			while ((j2 = inputstream.read(abyte1)) != -1) 
				zos.write(abyte1, 0, j2);
			inputstream.close();				
		}
		report.resetDataSources();
		while (!report.noMoreDataSources()) {
			String str2 = report.getDataSourceName();
			if (str2 != null) {
				str2 = str2.toLowerCase();
			}
			String str3 = new StringBuffer().append(str2).append(this.xmlSuffix).toString();
			DataSourceFace localDataSourceFace = (DataSourceFace) this.dataSources.get(str2);
			// Cached reports reuse state-2 data XML from the cached zip and drop state-3 sources
			// from the map, so neither is executed. Uncached reports reset their sources to 1 so
			// writeDataSourceToZip runs them.
			if (bool2) {
				if (!bool1) {
					if (localDataSourceFace.getState() == 2) {
						copyZipEntry(zipFile, zos, str3);
					}
				} else if (localDataSourceFace.getState() == 3) {
					this.dataSources.remove(str2);
				}	
			} else {
				localDataSourceFace.setState(1);
			}
			report.moveToNextDataSource();
		}
		// The cached zip stays open for the data source loop and is closed only after it.
		if (zipFile != null) {
			zipFile.close();
		}
	}

	/**
	 * Executes and writes only state-1 sources; sources in any other state were handled by
	 * writeReportToZip or are skipped.
	 */
	private void writeDataSourceToZip(ZipOutputStream paramZipOutputStream,
			DataSourceFace paramDataSourceFace) throws Exception {
		if (paramDataSourceFace.getState() != 1) {
			return;
		}
		DataSourceUserExpand localDataSourceUserExpand = paramDataSourceFace
				.getDataSourceExpandClass();
		// The hook receives the data source, this engine and the params before SourceUserExpand
		// runs, and DataSourceAfterExec runs after execution.
		if (localDataSourceUserExpand != null) {
			localDataSourceUserExpand.DataEngine = paramDataSourceFace;
			localDataSourceUserExpand.ReportEngine = this;
			localDataSourceUserExpand.ReportParams = this.params;
			if (ReportLogger.debugEnabled) {
				ReportLogger.log(new StringBuffer().append(
				"running datasource expand class:").append(
						localDataSourceUserExpand).toString());
			}
			localDataSourceUserExpand.SourceUserExpand();
		}
		if (ReportLogger.debugEnabled) {
			ReportLogger.log(new StringBuffer().append("state of run SQL:")
			.append(paramDataSourceFace.isExecSQL()).toString());
		}
		// SQL runs at most once per source, with the engine timeout applied just before it.
		if (!paramDataSourceFace.isExecSQL()) {
			paramDataSourceFace.setDataSourceQueryTimeOut(this.queryTimeout);
			paramDataSourceFace.execSQL(this.params);
		}
		if (localDataSourceUserExpand != null) {
			localDataSourceUserExpand.DataSourceAfterExec();
		}
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		// An entry named toString() plus .xml is added only when SourceDataToXml reports success.
		if (paramDataSourceFace.SourceDataToXml(localByteArrayOutputStream)) {
			ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(
					localByteArrayOutputStream.toByteArray());
			String str = new StringBuffer().append(paramDataSourceFace.toString())
			.append(this.xmlSuffix).toString();
			ZipEntry localZipEntry;
			paramZipOutputStream.putNextEntry(localZipEntry = new ZipEntry(str));
			byte[] arrayOfByte = new byte[1024];
			int i;
			while ((i = localByteArrayInputStream.read(arrayOfByte)) != -1) {
				paramZipOutputStream.write(arrayOfByte, 0, i);
			}
			localByteArrayInputStream.close();
		}
	}

	/**
	 * Produces the whole package. Report and data source entries come first, ReportCommands.xml is
	 * added last, then the zip is Base64-encoded into encodedOutput and the HTML page is built
	 * from it.
	 */
	private ByteArrayOutputStream buildReportCommands() {
		this.stats.lastRunTime = System.currentTimeMillis();
		// The cast applies to the millisecond difference before division; for example, a
		// difference of 150000 gives 2 minutes.
		this.stats.runMinutes = (int) (this.stats.lastRunTime
				- this.stats.startTime) / 60000;
		this.outputReady = false;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.format(new Date());
		String errorText = "";
		if (this.userExpand != null) {
			this.userExpand.ReportEngine = this;
			this.userExpand.ReportParams = this.params;
		}
		ByteArrayOutputStream zipBuffer = new ByteArrayOutputStream();
		ZipOutputStream localZipOutputStream = new ZipOutputStream(zipBuffer);
		String encoding = ReportInitPathFactory.xmlEncoding;
		// An empty or missing configured XML encoding falls back to GB2312, used both in the
		// declaration and when converting the document to bytes.
		if (encoding == null || encoding.length() <= 0) {
			encoding = "GB2312";
		}
		StringBuffer xmlStringBuffer = new StringBuffer(new StringBuffer()
				.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\" ?>").toString());
		xmlStringBuffer.append("<SysReports Sysversion=\"");
		xmlStringBuffer.append(this.factory.getSysVersion());
		xmlStringBuffer.append("\" InstanceID=\"");
		xmlStringBuffer.append(this.instanceId);
		xmlStringBuffer.append("\" HosAddress=\"");
		xmlStringBuffer.append(ReportConfig2.serverHost);
		xmlStringBuffer.append("\" Port=\"");
		xmlStringBuffer.append(ReportConfig2.serverPort);
		xmlStringBuffer.append("\" ContextPath=\"");
		xmlStringBuffer.append(ReportConfig2.contextPath);
		xmlStringBuffer.append("\" PageType=\"0\"");
		String displayName = "Default";
		if (this.currentReport != null) {
			String projectName = this.currentReport.getProjectName();
			ProjectInfo projectInfo = null;
			try {
				projectInfo = this.factory.getProjectInfo(projectName);
			} catch (Exception e) {
				projectInfo = null;
			}
			if (projectInfo != null) {
				displayName = projectInfo.getDisplayName();
			}
		}
		xmlStringBuffer.append(new StringBuffer().append(" DisplayName=\"").append(displayName)
				.append("\"").toString());
		// the error document shares the header written so far
		StringBuffer errorStringBuffer = new StringBuffer("");
		errorStringBuffer.append(xmlStringBuffer);
		// Appended only after the header copy, so the error document can carry ServerError="true"
		// instead.
		xmlStringBuffer.append(" ServerError=\"false\"");
		xmlStringBuffer.append(" ProductType=\"");
		xmlStringBuffer.append(this.factory.getProductType());
		xmlStringBuffer.append("\" >");
		boolean hasError = false;
		Report report = null;
		try {
			// A disallowed client produces the error document with this message instead of any
			// report data.
			if (!this.ipAllowed) {
				throw new Exception("Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !");
			}
			if (ReportConfig2.isLocalOnly() && !this.ipAllowed) {
				throw new Exception("Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !");
			}
			StringBuffer xmlparamsStringBuffer = new StringBuffer("");
			StringBuffer xmlfuscsStringBuffer = new StringBuffer("");
			// Control parameters come first in Params, before each report's own parameters.
			xmlparamsStringBuffer.append(this.buildControlParamsXml());
			xmlStringBuffer.append("<Reports>");
			// Reports must be processed before data sources, because writeReportToZip sets the
			// states and removes the map entries that the next loop depends on.
			Iterator it = this.reports.values().iterator();
			while (it.hasNext()) {
				report = (Report) it.next();
				writeReportToZip(localZipOutputStream, report);
				xmlStringBuffer.append(report.getReportXml());
				xmlparamsStringBuffer.append(this.buildParamsXml(report));
				xmlfuscsStringBuffer.append(this.buildFunctionsXml(report));
			}
			xmlStringBuffer.append("</Reports>");
			xmlStringBuffer.append("<DataSourceSets>");
			it = this.dataSources.values().iterator();
			while (it.hasNext()) {
				DataSourceFace localDataSourceFace = (DataSourceFace) it.next();
				writeDataSourceToZip(localZipOutputStream, localDataSourceFace);
				// Every remaining data source is listed in DataSourceSets, whether or not its data
				// was written in this run.
				xmlStringBuffer.append(localDataSourceFace.SourceToXml());
			}
			xmlStringBuffer.append("</DataSourceSets>");
			xmlStringBuffer.append("<Params>");
			xmlStringBuffer.append(xmlparamsStringBuffer);
			xmlStringBuffer.append("</Params>");
			xmlStringBuffer.append("<Functions>");
			xmlStringBuffer.append(xmlfuscsStringBuffer);
			xmlStringBuffer.append("</Functions>");
			xmlStringBuffer.append("</SysReports>");
		} catch (Exception e) {
			// Any exception in the report or data source steps switches the output to the error
			// document. Entries already written to the zip stay in it.
			hasError = true;
			errorStringBuffer.append(" ServerError=\"true\"");
			errorStringBuffer.append(" >");
			errorStringBuffer.append("<ErrorMessage>");
			String message = e.getMessage();
			errorText = message;
			if (message != null) {
				// The message is Base64-encoded with the platform default charset, so markup
				// characters in it cannot break the XML.
				message = this.encoder.encode(message.getBytes());
			}
			errorStringBuffer.append(message);
			errorStringBuffer.append("</ErrorMessage>");
			errorStringBuffer.append("</SysReports>");
		}
		try {
			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
			if (!hasError) {
				localByteArrayOutputStream.write(xmlStringBuffer.toString().getBytes(encoding));
			} else {
				localByteArrayOutputStream.write(errorStringBuffer.toString().getBytes(encoding));
			}
			ByteArrayInputStream in = new ByteArrayInputStream(localByteArrayOutputStream.toByteArray());
			// The command document is always the last entry, in both the success and the error
			// case.
			ZipEntry localZipEntry = new ZipEntry("ReportCommands.xml");
			localZipOutputStream.putNextEntry(localZipEntry);
			byte[] arrayOfByte = new byte[1024];
			int i;
			while ((i = in.read(arrayOfByte)) != -1) {
				localZipOutputStream.write(arrayOfByte, 0, i);
			}
			in.close();
			localZipOutputStream.close();
			if (ReportLogger.debugEnabled) {
				ReportLogger.log("All success!");
			}
			// The raw zip bytes pass through ByteArrayUtils.transform before Base64 encoding. Only
			// the encoded result goes to the client.
			this.encoder.encodeBuffer(new ByteArrayInputStream(ByteArrayUtils.transform(zipBuffer.toByteArray(),
					zipBuffer.size())), this.encodedOutput);
			// Auto-bind writing gets an unencoded copy of the zip bytes, which it reads back as a
			// zip file.
			if (hasAutoRunReport()) {
				ByteArrayOutputStream zipCopy = new ByteArrayOutputStream();
				zipCopy.write(zipBuffer.toByteArray());
				writeAutoBindReports(zipCopy);
			}
			// An exception in this block is only logged; the HTML page, outputReady and the run
			// state are still set afterwards.
			this.encodedOutput.close();
		} catch (Exception e) {
			ReportLogger.log(new StringBuffer().append("run error:").append(e).toString());
		}
		buildHtmlViewer();
		this.outputReady = true;
		if (ReportLogger.debugEnabled) {
			ReportLogger.log("Return data of request successfully.");
		}
		this.reportRunState = !hasError;
		if (this.userExpand != null) {
			// The hook sees the first report and the overall result, with the exception message
			// when the run failed.
			this.userExpand.PrepareReport = new SysReportInfo(getFirstReport(), 0);
			this.userExpand.reportRunState(!hasError, errorText);
		}
		return this.encodedOutput;
	}

	/**
	 * Writes an HTML page with a viewer object, then the encoded package inside a hidden textarea,
	 * then a script that passes the textarea value to the viewer.
	 */
	private ByteArrayOutputStream buildHtmlViewer(){
		StringBuffer buf=new StringBuffer("");
		try{
		buf.append("<Html> <head> <title>report</title> </head>");
		buf.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
		buf.append("<table width=\"100%\" height=\"100%\">");
		buf.append("<tr height=\"100%\"><td valign=\"top\">");
		buf.append("<sysreport:ReportView />");
		buf.append("<OBJECT ");
		buf.append(" id=\"SysReportViewer\" ");
		buf.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
		String url = new StringBuffer().append("http://").append(ReportConfig2.serverHost)
				.toString();
		if (!"80".equalsIgnoreCase(ReportConfig2.serverPort)) {
			url=new StringBuffer().append(url).append(":").append(ReportConfig2.serverPort)
			.toString();
		}
		url=new StringBuffer().append(url).append(ReportConfig2.contextPath)
				.toString();
		buf.append(new StringBuffer().append(" codebase=\"").append(url).append(
		"/sysreport/viewer/MaxReportViewer.cab#version=").append(ReportInitPathFactory.viewerVersion)
		.append("\"").toString());
		buf.append(" width=\"100%\" ");
		buf.append(" height=\"100%\" ");
		buf.append(">  </OBJECT> ");
		//inner html
		buf.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
		// Uses the platform default charset, which is sufficient because the embedded data is
		// Base64 text.
		this.htmlOutput.write(buf.toString().getBytes());
		this.htmlOutput.write(this.encodedOutput.toByteArray());
		//end inner html
		buf=new StringBuffer("");
		buf.append("</textarea> ");
		buf.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
		buf.append(" try {");
		buf.append("     document.SysReportViewer.InitApplication(window,document); ");
		buf.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
		buf.append("  }catch(ex) {");
		buf.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
		buf.append("   window.close();");
		buf.append("  }");
		buf.append("</SCRIPT> ");
		buf.append("</td></tr></table></body></html>");
		this.htmlOutput.write(buf.toString().getBytes());
		this.htmlOutput.close();
		}catch(Exception ex){
			
		}
		return htmlOutput;
	}

	/**
	 * Returns the stored page once a build has finished. Otherwise builds the page from whatever
	 * encodedOutput currently holds.
	 */
	public ByteArrayOutputStream getoutHtmlFileData(){
		if(this.outputReady){
			return this.htmlOutput;
		}
		return buildHtmlViewer();
	}
	
	/**
	 * Builds the package unless reportsBound is set, then offers the HTML page to the user hook.
	 * Hook exceptions are ignored.
	 */
	public ByteArrayOutputStream outEncodeData() {
		if(ReportLogger.infoEnabled){
			ReportLogger.log("Starting bind reports.");
		}
		if (!this.reportsBound) {
			buildReportCommands();
		}
		if(this.userExpand!=null){
		try {
		this.userExpand.outpreparedReporttoHtml(this.getoutHtmlFileData());
		}catch (Exception ex) {}
		}
		if (ReportLogger.debugEnabled) {
			ReportLogger.log("=====================Begin Out Data=======================");
		}
		if (ReportLogger.debugEnabled) {
			ReportLogger.log(this.encodedOutput.toString());
		}
		if (ReportLogger.debugEnabled) {
			ReportLogger.log("=====================End   Out Data=======================");
		}
		if (ReportLogger.infoEnabled) {
			ReportLogger.log("Reports bind finished.");
		}
		return this.encodedOutput;
	}

	/**
	 * Returns true as soon as one loaded report has a run mode above zero.
	 */
	private boolean hasAutoRunReport(){
		boolean  bl=false;
		Report rep=null;
		Iterator it=this.reports.values().iterator();
		while(it.hasNext()){
			rep=(Report)it.next();
			if(rep.getRunMode()>0){
				bl=true;
			}
			if(bl) 
			break;
		}
		return bl;		
	}
	
	/**
	 * Writes the package zip to a temporary .tda file, then builds one zip per auto-run report at
	 * its cached path. Each zip holds the report's .yrf entry, its data source XML and a
	 * ReportCommands.xml for that report alone. The temporary file is deleted at the end.
	 */
	private void writeAutoBindReports(ByteArrayOutputStream bao) throws Exception {
		// Takes the millisecond digits after the fifth plus three random digits. For 1700000001234
		// and 0.5678 this gives "00001234567".
		String dateString=new StringBuffer().append(new Long(
				System.currentTimeMillis()).toString().substring(5)).append(
				new Double(Math.random()).toString().substring(2,5)).toString();	
		ZipOutputStream _ZipOutputStream=null;
		// Non-null here, because the caller runs this only when hasAutoRunReport found at least
		// one report.
		Report rep=getFirstReport();
		String reportDirectory=rep.getReportDirectory();
		File dirFile=new File(reportDirectory);
		// mkdir creates only the last directory level; a missing parent is not created.
		if(!dirFile.exists()){
			dirFile.mkdir();
		}
		String fdfString=reportDirectory+"datatemp"+dateString+".tda";
		FileOutputStream fos=new FileOutputStream(fdfString);
		fos.write(bao.toByteArray());
		fos.close();
		StringBuffer xmlStringBuffer=null;
		StringBuffer xmlparamsStringBuffer=null;
		StringBuffer xmlfuscsStringBuffer=null;
		ZipFile fzFile=new ZipFile(fdfString);
		FileOutputStream _out=null;
		InputStream	 in =null;
		Iterator it=this.reports.values().iterator();
		while (it.hasNext()) {
			rep=(Report)it.next();
			if(rep.getRunMode()>0){
				if(this.userExpand!=null){
					this.userExpand.PrepareReport=new SysReportInfo(rep,0);
					this.userExpand.preparedReportAfter(rep.getReportName());
					rep.setReportHisId(this.userExpand.ReportHisid);
				}
				// A report whose cached file is still valid is not rewritten unless the engine is
				// in bind mode.
				if(this.isReportFileCached(rep)&&(!this.bindMode)){
					continue;
				}
				boolean bindindel = rep.getBindMode() == 1;
				// Unlike buildReportCommands, this document always uses GB2312 for both the
				// declaration and the bytes.
				xmlStringBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
				xmlStringBuffer
				.append("<SysReports Sysversion=\"");
				xmlStringBuffer.append(factory.getSysVersion());
				xmlStringBuffer.append("\" InstanceID=\"");
				xmlStringBuffer.append(this.instanceId);
				xmlStringBuffer.append("\" HosAddress=\"");
				xmlStringBuffer.append(ReportConfig2.serverHost);
				xmlStringBuffer.append("\" Port=\"");
				xmlStringBuffer.append(ReportConfig2.serverPort);
				xmlStringBuffer.append("\" ContextPath=\"");
				xmlStringBuffer.append(ReportConfig2.contextPath);
				xmlStringBuffer.append("\" PageType=\"0\"");
				xmlStringBuffer.append(" ServerError=\"false\"");
				xmlStringBuffer.append(" ProductType=\"");
				xmlStringBuffer.append(factory.getProductType());
				xmlStringBuffer.append("\" >");
				xmlStringBuffer.append("<Reports>");
				xmlStringBuffer.append(rep.getReportXml());
				xmlparamsStringBuffer=new StringBuffer("");
				xmlfuscsStringBuffer = new StringBuffer("");
				xmlparamsStringBuffer.append(this.buildControlParamsXml());
				xmlparamsStringBuffer.append(this.buildParamsXml(rep));
				xmlfuscsStringBuffer.append(this.buildFunctionsXml(rep));
				xmlStringBuffer.append("</Reports>");
				xmlStringBuffer.append("<DataSourceSets>");
				String dstString=getReportFilePath(rep);
				String dstzString = new StringBuffer().append(rep.toString()).append(this.yrfSuffix).toString();
				_out = new FileOutputStream(dstString);
				_ZipOutputStream = new ZipOutputStream(_out);
				// Copies the report entry from the package just built, so the cached file holds
				// the same report file the client received.
				this.copyZipEntry(fzFile,_ZipOutputStream, dstzString);
				rep.resetDataSources();
				while (!rep.noMoreDataSources()) {
					String dsName = rep.getDataSourceName();
					if (dsName != null) {
						dsName = dsName.toLowerCase();
					}
					String dsource = new StringBuffer().append(dsName).append(this.xmlSuffix)
							.toString();
					DataSourceFace localDataSourceFace = (DataSourceFace) this.dataSources.get(dsName);
					// Data XML is copied only when the package has the entry, which happens for
					// sources executed in this run.
					this.copyZipEntry(fzFile, _ZipOutputStream, dsource);
					xmlStringBuffer.append(localDataSourceFace.SourceToXml());
					rep.moveToNextDataSource();
				}
				xmlStringBuffer.append("</DataSourceSets>");
				xmlStringBuffer.append("<Params>");
				xmlStringBuffer.append(xmlparamsStringBuffer);
				xmlStringBuffer.append("</Params>");
				xmlStringBuffer.append("<Functions>");
				xmlStringBuffer.append(xmlfuscsStringBuffer);
				xmlStringBuffer.append("</Functions>");
				xmlStringBuffer.append("</SysReports>");
				ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
				localByteArrayOutputStream.write(xmlStringBuffer.toString().getBytes("GB2312"));
				in = new ByteArrayInputStream(localByteArrayOutputStream.toByteArray());
				ZipEntry localZipEntry;
				_ZipOutputStream.putNextEntry(localZipEntry = new ZipEntry("ReportCommands.xml"));
				byte[] arrayOfByte = new byte[1024];
				int i;
				while ((i = in.read(arrayOfByte)) != -1) {
					_ZipOutputStream.write(arrayOfByte, 0, i);
				}
				in.close();
				_ZipOutputStream.close();
				_out.close();
				// Bind-mode reports get a further step from SysReportTool.reportAutoBind on the
				// finished file.
				if(bindindel){
					SysReportTool.reportAutoBind(dstString);
				}
			}
		}	
		fzFile.close();
		File  fdfFile=new File(fdfString);
		fdfFile.delete();
	}
	
	/**
	 * Chooses where BindReports stores the engine: the request when true, the session otherwise.
	 */
	public void UseRequest(boolean value) {
		this.useRequest = value;
	}

	/**
	 * Stores this engine under Session_Sys_Report_InstanceEngine. Needs the request passed to the
	 * two-argument constructor.
	 */
	public void BindReports() {
		if (this.useRequest) {
			this.request
					.setAttribute("Session_Sys_Report_InstanceEngine", this);
		} else {
			HttpSession session = this.request.getSession();
			session.setAttribute("Session_Sys_Report_InstanceEngine", this);
		}
	}

	/**
	 * Returns the encoded package as text, building it first when no build has finished yet.
	 */
	public StringBuffer toStringBuffer() {
		StringBuffer buf = new StringBuffer("");
		ByteArrayOutputStream data = null;
		if (this.outputReady) {
			data = this.encodedOutput;
		} else {
			data = this.outEncodeData();
		}
		if (data != null) {
			buf.append(data.toString());
		}
		return buf;
	}

	/**
	 * Returns the stored encoded package once a build has finished, otherwise runs outEncodeData.
	 */
	public ByteArrayOutputStream getoutEncodeData() {
		if (this.outputReady) {
			return this.encodedOutput;
		}
		return this.outEncodeData();
	}

	public void setParams(SysReportsParamsFace params) {
		this.params = params;
	}

	public SysReportsParamsFace getReportEngineParams() {
		return this.params;
	}

	/**
	 * Copies host, port and context path from the request into static ReportConfig2 fields, then
	 * decides ipAllowed. Must run after initFields, since local-only mode reads stats.
	 */
	public void initServerInfo() {
		if (this.request != null) {
			ReportConfig2.serverHost = this.request.getServerName();
			this.hostBytes=ReportConfig2.serverHost.getBytes(); 
			ReportConfig2.serverPort = Integer.toString((request.getServerPort()));
			String tempcontext = this.request.getContextPath();
			// A context path of "/" is stored as empty, so URLs built later avoid a double slash.
			if (tempcontext.equalsIgnoreCase("/")) {
				tempcontext = "";
			}
			if (tempcontext == null) {
				tempcontext = "";
			}
			ReportConfig2.contextPath = tempcontext;
			this.remoteAddress = this.request.getRemoteAddr();
		}
		if (this.remoteAddress == null || this.remoteAddress.length() <= 0) {
			this.remoteAddress = ReportConfig2.serverHost;
		}
		if (this.remoteAddress == null) {
			this.remoteAddress = "127.0.0.1";
		}
		this.clientIp = this.remoteAddress;
		// The comparison with ReportConfig2.allowedIp uses the Base64 form of the address. A null
		// allowedIp allows every client.
		this.remoteAddress = encoder.encode(remoteAddress.getBytes());
		if (ReportConfig2.allowedIp != null) {
			this.ipAllowed = ReportConfig2.allowedIp
					.equalsIgnoreCase(remoteAddress);
		} else {
			this.ipAllowed = true;
		}
		ReportConfig2.loadConfig();
		// In local-only mode, the server host must equal the configured local value, and this
		// overrides the address check above.
		if (ReportConfig2.isLocalOnly()) {
			this.ipAllowed = ReportConfig2.serverHost
					.equalsIgnoreCase(this.stats.reportInfo
							.getMaxReportLocal());
		}
	}

	public String getContextpath() {
		return ReportConfig2.contextPath;
	}

	/**
	 * Kind 1 sets the data source charset pair and kind 2 the report pair; other kinds are
	 * ignored. Only reports loaded afterwards use the new values.
	 */
	public void setChartsetEncode(String paramString1, String paramString2,
			int paramInt) {
		if (paramInt == 1) {
			this.dataSourceEncoding = paramString1;
			this.dataSourceCharset = paramString2;
		} else if (paramInt == 2) {
			this.reportEncoding = paramString1;
			this.reportCharset = paramString2;
		}
	}

	
	/**
	 * Returns the first value the reports map iterator yields, or null when no report is loaded.
	 */
	private Report getFirstReport(){
		Report report=null;
		Iterator it=this.reports.values().iterator();
		while(it.hasNext()){
			report=(Report)it.next();
			break;	
		}
		return report;		
	}
	
	/**
	 * Reflects the last buildReportCommands, and is false before any build.
	 */
	public boolean reportRunState(){
		return this.reportRunState;
	}

	public int getReportQueryTimeOut() {
		return this.queryTimeout;
	}

	/**
	 * Zero and negative values are ignored, so the previous timeout stays in effect.
	 */
	public void setReportQueryTimeOut(int seconds) {
		if(seconds>0){
			this.queryTimeout=seconds;	
		}
	}

	
}
