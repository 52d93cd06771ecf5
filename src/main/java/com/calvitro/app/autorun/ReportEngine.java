/*
 * Collects reports and their data sources, runs the data queries and packs everything into a zip
 * archive that an embedded ActiveX viewer page receives as Base64 text. A caller adds reports with
 * insertReport, which creates one SqlDataSource per report data row and registers it through
 * insertDataSource. The caller supplies parameter values with setParams, then asks for output
 * through outEncodeData, getoutEncodeData or toStringBuffer. These trigger bindReports, which
 * writes the report files, data source XML and ReportCommands.xml into the archive and encodes it
 * into outputData; buildViewerHtml then wraps that text into htmlData. The reports and dataSources
 * maps, the outputReady flag and the static ReportSettings fields are shared by all these steps.
 * Reports with a run mode above zero also get their own archive on disk through autoBindReports.
 */
package com.calvitro.app.autorun;

import com.calvitro.dataimport.SqlDataSource;
import com.calvitro.app.model.ProjectInfo;
import com.calvitro.app.model.FunctionXml;
import com.calvitro.app.model.ParamXml;
import com.calvitro.app.model.DataRow;
import com.calvitro.app.model.ParamDecryptorFactory;
import com.calvitro.app.model.ReportList;
import com.calvitro.app.model.SoftdogChecker;
import com.calvitro.app.config.StringUtil;
import com.calvitro.app.config.ReportSettings;
import com.calvitro.app.log.Logger;
import com.calvitro.app.model.Report;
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

public class ReportEngine implements SysReportEngineFace, Serializable{
	
	/**
	 * Reports keyed by report.getReportName(); removeReport and getReport lowercase the name they
	 * are given before the lookup.
	 */
	private Map reports = null;
	private Map defaultReports = new MaxLinkedHashMap();
	private HttpServletRequest request = null;
	private HttpServletResponse response = null;
	/**
	 * Data sources keyed by their toString() value; bindReports emits DataSourceSets entries in
	 * this map's iteration order.
	 */
	private Map dataSources = null;
	/**
	 * Extension of a cached compiled report file, and of its entry name inside the archive.
	 */
	private String compiledReportExt = ".yhp";
	/**
	 * Extension of the report definition entry inside every archive this engine writes.
	 */
	private String reportFileExt = ".yrf";
	/**
	 * Extension of each data source's data entry, for example a source named "orders" becomes
	 * "orders.xml".
	 */
	private String xmlExt = ".xml";
	private String sqlExt = ".sql";
	/**
	 * Extension of a cached, non-compiled report archive on disk.
	 */
	private String dataReportExt = ".yhd";
	private SysReportsParamsFace params = null;
	private ParamDecryptorFactory factory = ParamDecryptorFactory.getInstance();

	/**
	 * Shared checker; bindReports updates its timing fields, and initRequestInfo reads its local
	 * address in trial edition.
	 */
	private SoftdogChecker runtime = null;
	/**
	 * Seven characters: positions 9 to 12 of the current millisecond count, followed by the three
	 * digits after the decimal point of a random double (0.4821… gives "482"). The result is
	 * written as InstanceID into every ReportCommands.xml.
	 */
	private String instanceId = (new StringBuffer()).append(
			new	Long(System.currentTimeMillis()).toString()
						.substring(9,13)).append(
									new Double(Math.random()).
						toString().substring(2, 5)).toString();
	private BASE64Encoder base64Encoder = new BASE64Encoder();
	private byte[] hostBytes = null;
	/**
	 * Chooses whether BindReports stores this engine in the request or in the session.
	 */
	private boolean useRequest = false;
	
	/**
	 * Public; after initRequestInfo this holds the Base64 form of the client address, which is
	 * compared with ReportSettings.allowedAddress.
	 */
	public String encodedAddress = "";
	public String clientAddress = "";
	/**
	 * bindReports produces an error answer instead of report data whenever this is false.
	 */
	private boolean ipAllowed = false;
	/**
	 * Set only by mode 1; when true, cached report files are ignored and every report is rebuilt
	 * from its source file.
	 */
	private boolean compileMode = false; 
	private ReportEngineUserExpand userExpand = null;
	/**
	 * outEncodeData calls bindReports whenever this is false.
	 */
	private boolean reportsBound = false;
	/**
	 * Cleared when a report is loaded and when binding starts, and set once the page is built. The
	 * getters return the existing outputData instead of binding again while it is true.
	 */
	private boolean outputReady = false;
	/**
	 * Base64 text of the bound archive; buildViewerHtml copies it into htmlData.
	 */
	private ByteArrayOutputStream outputData = new ByteArrayOutputStream(); 
	private ByteArrayOutputStream htmlData = new ByteArrayOutputStream();
	/**
	 * Type 1 (source) and type 2 (target) charset/encoding pairs. loadReportData copies them into
	 * each data source it creates.
	 */
	private String sourceCharset = null;
	private String sourceEncoding = null;
	private String targetCharset = null;
	private String targetEncoding = null;
	/**
	 * True only when the last bindReports call produced a non-error answer.
	 */
	private boolean reportRunState = false;
	/**
	 * Passed to each data source before its SQL runs; setReportQueryTimeOut ignores values of zero
	 * or below.
	 */
	private int queryTimeOut = ReportInitPathFactory.defaultQueryTimeOut;	
	/**
	 * First report ever loaded; its project supplies the DisplayName attribute.
	 */
	private Report currentReport = null; 
	
	/**
	 * Must run before any insertReport call, because it creates the two maps that loading and
	 * binding write into. It also resets the charsets to the factory defaults, so a
	 * setChartsetEncode call made before the constructor finishes is lost.
	 */
	private void initReportState() {
		sourceCharset= ReportInitPathFactory.sourceCharset;
		sourceEncoding=ReportInitPathFactory.sourceEncoding;
		targetCharset= ReportInitPathFactory.targetCharset;
		targetEncoding=ReportInitPathFactory.targetEncoding;	
		this.reports = new MaxLinkedHashMap();
		this.dataSources = new MaxLinkedHashMap();
		this.runtime = SoftdogChecker.getInstance();			
	}
	public ReportEngine() {
		this.compileMode = false;
		this.ipAllowed = false;
		loadUserExpandClass();
		initReportState();
		this.initRequestInfo();		
		outputReady = false;   
	}
	/**
	 * Mode 1 turns on compile mode and also allows the address outright; every other value behaves
	 * like 0. This constructor skips initRequestInfo, so with mode 0 or 2 ipAllowed stays false
	 * and a later bind returns the error answer.
	 */
	public ReportEngine(int mode) {
		if(Logger.debugEnabled) {
			Logger.log((new StringBuffer()).append(
					"Starting report engine;the mode of running:").
					append(mode).toString());
		}
		if(mode == 0) {
			this.compileMode = false;
		}
		else if(mode == 1)  {
			this.compileMode = true;				
		}
		else {
			this.compileMode = false;
		}
		ipAllowed = this.compileMode;
		loadUserExpandClass();
		initReportState();
		outputReady = false;
	}
	/**
	 * initRequestInfo overwrites the static host, port and context path in ReportSettings from
	 * this request, so every engine sees the values of the most recent request.
	 */
	public ReportEngine(HttpServletRequest req,
			HttpServletResponse resp) {
		if(Logger.debugEnabled)
			Logger.log("Starting report engine.");
		this.compileMode = false;	
		this.request = req;
		this.response = resp;	
		loadUserExpandClass();
		initReportState();		
		this.initRequestInfo();
		outputReady = false;
	}
	/**
	 * Instantiates the configured class by reflection through its no-argument constructor. Any
	 * failure, or an object that does not implement ReportEngineUserExpand, leaves userExpand
	 * null, and every hook call later in this class is skipped when it is null.
	 */
	private void loadUserExpandClass() {
		try {
			String className = ReportInitPathFactory.engineUserExpandClass;
			if(Logger.debugEnabled)				
				Logger.log((new StringBuffer())
						.append("EngineUserExpand Class:")
						.append(className).toString());
			Class expandCls = Class.forName(className);
			Object expandObj = expandCls.newInstance();
			if(expandObj instanceof ReportEngineUserExpand)
				this.userExpand = (ReportEngineUserExpand)expandObj;
		}
		catch(Exception ex) {
			userExpand = null;
		}
		
	}
	/**
	 * Walks the report's data rows and registers one data source per non-null row. Export mode 1
	 * means the query runs at bind time; mode 2 marks a cached non-compiled report and mode 3 a
	 * cached compiled one. For example, run mode 1 with compile type 1 gives mode 3. The report is
	 * stored only after the loop completes; on an exception it is logged and left out, while
	 * sources already registered stay.
	 */
	private void loadReportData(Report report, String reportName) {
		this.outputReady = false;
		if(report != null) {
			// Only the first report ever loaded becomes currentReport; later loads leave it
			// unchanged.
			if(this.currentReport == null)  this.currentReport = report;
			try {
				report.rewind( );
				while(!report.isEnd()) {
					DataRow data = report.currentRow();
					DataSourceFace dataSource = null;
					if(data != null) {
						
						dataSource = new SqlDataSource(report.getProjectName(), data);
						dataSource.setExportMode(1);
						if(report.getRunMode() > 0) {
							if(report.getCompileType() == 1)
								dataSource.setExportMode(3);
							else
								dataSource.setExportMode(2);
						}						
						// Both charset pairs are copied into each new source, so changing them
						// later affects only reports loaded afterwards.
						dataSource.setChartsetEncode(sourceCharset, sourceEncoding, 1);
						dataSource.setChartsetEncode(targetCharset, targetEncoding, 2);
						if(Logger.debugEnabled) {
							Logger.log((new StringBuffer())
									.append("The mode of data source:")
									.append(dataSource.getExportMode()).toString());
						}
						if(Logger.infoEnabled) {
							Logger.log((new StringBuffer())
									.append("The coding of report data source:")
									.append(sourceCharset)
									.append(" ->")
									.append(sourceEncoding).toString());
						}
						this.insertDataSource(dataSource);
					}
					report.next();
				}	
				this.reports.put(report.getReportName(), report);		
				if(Logger.infoEnabled) {	
					Logger.log((new StringBuffer())
							.append("Load report success:").append(reportName).toString());
				}
				ReportSettings.reportLoadCount ++;
			}
			catch(Exception ex) {
				Logger.log((new StringBuffer())
						.append("Load report:")
						.append(reportName).append(" error:").append(ex).toString());	
			}
		}
		else {
			Logger.log((new StringBuffer())
					.append("ill report name:").append(reportName).toString());
		}
	}
	/**
	 * Looks up the report in the named project's report list; an empty or null project name falls
	 * back to the single-argument form.
	 */
	public void insertReport(String projectName,String reportName) {
		
		if(reportName != null && reportName.length() > 0) {
			if(projectName != null && projectName.length() > 0 ) {
				ReportList reportList = factory.getReportList(projectName);
				Report report = reportList.getReport(reportName);
				loadReportData(report,reportName);			
			}
			else {
				insertReport(reportName);
			}
		}
		else {
			Logger.log((new StringBuffer())
					.append("ill report name:").append(reportName).toString());
		}
	}
	/**
	 * Builds the report directly from its name through the decryptor factory.
	 */
	public void insertReport(String reportName) {
		
		if(reportName != null && reportName.length() > 0) {
			Report report = factory.newReport(reportName);
			loadReportData(report,reportName);
		}
		else {
			Logger.log((new StringBuffer())
					.append("ill report name:").append(reportName).toString());
		}
	}
	/**
	 * Only the report entry is removed; the data sources it registered remain in dataSources and
	 * are still bound.
	 */
	public void removeReport(String reportName) {		
		if(reportName != null && reportName.length() > 0) {
			reportName = reportName.toLowerCase();
			this.reports.remove(reportName);
		}
	}	
	/**
	 * A known name wraps the found report (null if absent) with flag 1; an empty name gives null
	 * with flag 0.
	 */
	public SysReportInfo getReport(String reportName) {
		if(reportName != null && reportName.length() > 0) {	
			reportName = reportName.toLowerCase();
			Report report = (Report)this.reports.get(reportName);
			return new SysReportInfo(report,1);
		}
		else {
			return new SysReportInfo(null,0);
		}
	}
	
	/**
	 * Keyed by toString(). A source whose key already exists replaces the stored one only when its
	 * export mode is not higher. For example, a stored mode-2 source is replaced by a new mode-1
	 * source, so a query shared with a live report still runs, while a stored mode-1 source is
	 * kept against a mode-3 one.
	 */
	public void insertDataSource(DataSourceFace ds) {
		if(ds == null) return;
		DataSourceFace dsc = 
			(DataSourceFace)this.dataSources.get(ds.toString());
		boolean result = dsc == null;
		if(!result) {
			result = ds.getExportMode() <= dsc.getExportMode();
		}
		if(result) {
			this.dataSources.put(ds.toString(), ds);
		}	
	}
	/**
	 * Keys are looked up in lower case, so only sources whose toString() is lower case can be
	 * removed by this call.
	 */
	public void removeDataSource(String sourceName) {
		if(sourceName != null && sourceName.length() > 0) {
			sourceName = sourceName.toLowerCase();
			this.dataSources.remove(sourceName);
		}
	}
	
	public DataSourceFace getDataSource(String sourceName) {
		if(sourceName != null && sourceName.length() > 0) {
			sourceName = sourceName.toLowerCase();
			return (DataSourceFace)this.dataSources.get(sourceName);
		}
		return null;
	}
	
	/**
	 * Fills the named source from a JDBC result set; an unknown name is ignored without any
	 * message.
	 */
	public void loadFromResultSet(String dataSourceName,
			ResultSet rs) {
		DataSourceFace DataSource = this.getDataSource(dataSourceName);
		if(DataSource == null) return;
		DataSource.loadFromResultSet(rs);
	}
	
	/**
	 * Same lookup as loadFromResultSet, but the source reads an XML file; unknown names are
	 * ignored.
	 */
	public void loadFromXmlFile(String dataSourceName,
			String xmlFileName) {
		DataSourceFace DataSource = this.getDataSource(dataSourceName);
		if(DataSource == null) return;
		DataSource.loadFromXmlFile(xmlFileName);		
	}
	
	/**
	 * Emits every declared parameter of the report with the value taken from params, or an empty
	 * string when no params were set. An exception ends the loop, but the parameters already
	 * appended are kept.
	 */
	private StringBuffer paramsToXml(Report report) {
		StringBuffer pBuffer = new StringBuffer("");
		try {
			report.rewindParams();
			while(!report.isParamsEnd()) {
				ParamXml paramXml = report.currentParam();
				String param = "";
				if(this.params != null) {
					param = this.params.getParamValue(
							paramXml.getName(), false);					
				}
				paramXml.setValue(param);
				pBuffer.append(paramXml.toXml());
				report.nextParam();
			}
		}
		catch(Exception ex) {
			Logger.log((new StringBuffer())
					.append("ill parameter:")
					.append(ex).toString());
		}
		
		return pBuffer;
	}
	/**
	 * Emits only parameter names that start with "report_control" after lowercasing.
	 * "Report_Control_Page" becomes a Param named "report_control_page" with Type 2 and the
	 * escaped value.
	 */
	private StringBuffer controlParamsToXml() {
		StringBuffer pBuffer = new StringBuffer("");
		if(this.params == null) return pBuffer;
		String param = "";
		Enumeration enu = this.params.getParamNames();
		while ( enu.hasMoreElements()) {    
			param = (String) enu.nextElement();
			if(param != null && param.length() > 0) {
				param = param.toLowerCase();
				if(param.startsWith("report_control")) {
					String value = this.params.getReportparam(param);
					pBuffer.append("<Param Name=\"");
					pBuffer.append(param);
					pBuffer.append("\" DisplayName=\"");
					pBuffer.append("ControlParams");
					pBuffer.append("\" Type=\"");
					pBuffer.append("2");
					pBuffer.append("\" Value=\"");
					pBuffer.append(ParamXml.escapeXml(value));
					pBuffer.append("\" />");
				}
			}
		}
		return pBuffer;
	}
	/**
	 * Emits the report's function definitions in order; an exception stops the loop and keeps what
	 * was already appended.
	 */
	private StringBuffer functionsToXml(Report report) {		
		StringBuffer fBuffer = new StringBuffer("");
		try {
			report.rewindFunctions();
			while(!report.isFunctionsEnd()) {
				FunctionXml functionXml = report.currentFunction();
				fBuffer.append(functionXml.toXml());
				report.nextFunction();
			}
		}
		catch(Exception ex) {
			Logger.log((new StringBuffer())
					.append("ill function:")
					.append(ex).toString());
		}
		return fBuffer;
	}
	
	/**
	 * Builds path + name + subDir + extension, with the subdirectory appended after the name. For
	 * example, path "/data/", name "sales", empty subDir and compile type 1 give
	 * "/data/sales.yhp"; any other compile type gives "/data/sales.yhd".
	 */
	private String reportFilePath(Report report) {
		String fileName = (new StringBuffer())
				.append(report.getPath()).append(report.toString()).toString();
		if(report.getSubDir() != null && 
				report.getSubDir().length() > 0)
			fileName = (new StringBuffer())
					.append(fileName)
					.append(report.getSubDir()).toString();
		
		boolean isCompiled = 
			report.getCompileType() == 1;
		
		if(isCompiled)
			fileName = (new StringBuffer()).append(fileName)
					.append(this.compiledReportExt).toString();
		else
			fileName = (new StringBuffer()).append(fileName)
					.append(this.dataReportExt).toString();
		
		return fileName;
	}
	
	/**
	 * Run mode 0 is never cached. Otherwise the report path must be available and the file from
	 * reportFilePath must exist; for run mode 2 the report's own needAutoRun answer decides, and
	 * any other positive mode counts as cached.
	 */
	private boolean isCachedReport(Report report) {
		boolean isCached = report.getRunMode() > 0;
		if(!isCached) return isCached;
		if(!ReportInitPathFactory.reportPathAvailable) { 			
			Logger.log((new StringBuffer()).
					append("Autorun was canceled because can not get the path of report.").
					append("report:").append(report.getReportName())
					.append("mode of run:").append(report.getRunMode()).append(":")
					.append(report.getCompileType()).toString());
			return false;
		}			
		String reportFileName = this.reportFilePath(report);
		File f = new File(reportFileName);
		isCached = f.exists();
		if(!isCached) return isCached;
		if(report.getRunMode() == 2)
			return report.needAutoRun();		
		return true;
	}
	/**
	 * Copies one entry under the same name; a null name or an entry missing from the source
	 * archive writes nothing. The next putNextEntry call or close finishes the written entry.
	 */
	private void copyZipEntry(ZipFile zipFile,
			ZipOutputStream zipOut, 
			String entryName) throws Exception {
		if(entryName == null) return;
		InputStream in = null;
		ZipEntry ze = zipFile.getEntry(entryName);
		if(ze != null) {
			zipOut.putNextEntry(new ZipEntry(entryName));
			in = zipFile.getInputStream(ze);
			byte[] buff = new byte[1024];
			int nLen = 0;
			while ((nLen = in.read(buff)) != -1) {
				zipOut.write(buff, 0, nLen);
			}
			in.close();			
		}
	}
	
	/**
	 * Only report type 0 is written. There are three paths: a cached compiled report copies the
	 * whole .yhp file, a cached plain report copies its .yrf entry out of the cached archive, and
	 * anything else copies the report source file. The loop that follows then adjusts each data
	 * source so that only live queries reach writeDataSourceEntry.
	 */
	private void writeReportEntries(ZipOutputStream zipOut,
			Report report) throws Exception {
		if(report.getReportType() != 0) return;
		if(report.getRunMode() > 0 && 
				this.userExpand != null) {
			// The hook runs before the cache decision and may turn cache use off or set the
			// history id.
			this.userExpand.PrepareReport = 
				new SysReportInfo(report,0);
			this.userExpand.preparedReportBefore(report.getReportName());
			report.setUseCache(this.userExpand.useCachereport);
			report.setHistoryId(this.userExpand.ReportHisid);
		}
		
		String entryName = (new StringBuffer()).append(
				report.toString()).append(this.reportFileExt).toString();				
		// State 0 means built from source; state 2 below marks a report served from its compiled
		// cache.
		report.setRunState(0);
		boolean isCompiled =
			report.getCompileType() == 1;
		boolean isCached = 
			(this.isCachedReport(report) && !this.compileMode);
		if(Logger.debugEnabled)
			Logger.log((new StringBuffer())
					.append("report:")
					.append(report.getReportName())
					.append(";mode of run:")
					.append(isCached).toString());		
		ZipFile zipFile = null;	
		if(isCached) {
			if(isCompiled) { 
				report.setRunState(2);
				String zipName = this.reportFilePath(report);
				FileInputStream classIS = new FileInputStream(zipName);					
				entryName = (new StringBuffer()).append(
					report.toString()).append(compiledReportExt).toString();				
				ZipEntry classEntry = new ZipEntry(entryName);
				zipOut.putNextEntry(classEntry);
				byte[] bClass = new byte[1024];
				int nCLen = 0;
				while ((nCLen = classIS.read(bClass)) != -1) {
					zipOut.write(bClass, 0, nCLen);
				}				
				classIS.close();				
			}
			else {
				String zipName = this.reportFilePath(report);
				zipFile = new ZipFile(zipName);
				this.copyZipEntry(zipFile,zipOut,entryName);				
			}
		}
		else {
			if(Logger.debugEnabled) {
				Logger.log((new StringBuffer()).append(
						"copy report file:")
						.append(report.getReportFileName()).toString());
			}
			report.setUseCache(false);
			InputStream is = null;	
			// Without a report path the exception aborts the whole bind, and the error answer is
			// returned.
			if(!ReportInitPathFactory.reportPathAvailable) { 					
				throw new Exception((new StringBuffer()).append(
						"can not load report file:")
						.append(report.getReportFileName()).toString());
			}
			else {
				is = new FileInputStream(report.getReportFileName());
			}
			ZipEntry classEntry = new ZipEntry(entryName);
			zipOut.putNextEntry(classEntry);
			byte[] bClass = new byte[1024];
			int nCLen = 0;
			while ((nCLen = is.read(bClass)) != -1) {
				zipOut.write(bClass, 0, nCLen);
			}
			is.close();		
		}		
		report.rewind();
		while(!report.isEnd()) {
			String sourceName = report.currentName( );
			if(sourceName != null)
				sourceName = sourceName.toLowerCase();
			entryName = (new StringBuffer()).append(
					sourceName).append(xmlExt).toString();			
			DataSourceFace ds = (DataSourceFace)
			this.dataSources.get(sourceName);
			if(isCached) {				
				if(!isCompiled) {
					// cached data of this source is taken from the cached report archive
					if(ds.getExportMode() == 2) {
						this.copyZipEntry(zipFile, zipOut, entryName);						
					}
				}
				else {
					if(ds.getExportMode() == 3) {
						// Removing a mode-3 source keeps writeDataSourceEntry from running a query
						// whose result the compiled file already holds.
						this.dataSources.remove(sourceName);
					}
				}
			}
			else {
				// A report rebuilt from source needs fresh data, so mode 1 forces the query to run
				// later in bindReports.
				ds.setExportMode(1);
			}
			report.next();
		}		
		if(zipFile != null) zipFile.close();
	} 
	
	/**
	 * Only mode-1 sources produce data here. The optional expand class runs before the query and
	 * again after it, and the SQL runs only if the source has not executed it yet. The entry is
	 * named after toString() + ".xml" and is written only when SourceDataToXml returns true.
	 */
	private void writeDataSourceEntry(ZipOutputStream zipOut,
			DataSourceFace ds) throws Exception {
		if(ds.getExportMode() != 1) return;
		DataSourceUserExpand dsExpand = ds.getDataSourceExpandClass();
		if(dsExpand != null) {
			dsExpand.DataEngine = ds;
			dsExpand.ReportEngine = this;
			dsExpand.ReportParams = this.params;
			if(Logger.debugEnabled) {
				Logger.log((new StringBuffer())
						.append("running datasource expand class:")
						.append(dsExpand).toString());
			}
			dsExpand.SourceUserExpand();
		}		
		if(Logger.debugEnabled) {
			Logger.log((new StringBuffer())
					.append("state of run SQL:")
					.append(ds.isExecSQL()).toString());
		}
		if(!ds.isExecSQL() ) {
			ds.setDataSourceQueryTimeOut(this.queryTimeOut);
			ds.execSQL(this.params);
		}
		if(dsExpand != null) {
			dsExpand.DataSourceAfterExec();
		}
		ByteArrayOutputStream xmlData = new ByteArrayOutputStream();
		if(ds.SourceDataToXml(xmlData)) {
			ByteArrayInputStream inStream= new ByteArrayInputStream(xmlData.toByteArray());
			String entryName = (new StringBuffer()).append(
				ds.toString()).append(xmlExt).toString();				
			ZipEntry classEntry = new ZipEntry(entryName);
			zipOut.putNextEntry(classEntry);
			byte[] bClass = new byte[1024];
			int nCLen = 0;
			while ((nCLen = inStream.read(bClass)) != -1) {
				zipOut.write(bClass, 0, nCLen);
			}
			inStream.close();
		}
		
	}
	
	
	/**
	 * Builds the complete answer archive. Report entries are written first because they decide
	 * each source's export mode. The data source entries follow, and ReportCommands.xml is added
	 * last, with either the full description or an error block. The archive is then Base64-encoded
	 * into outputData, auto-run archives are produced, and the viewer page is built whether or not
	 * an error occurred.
	 */
	private ByteArrayOutputStream bindReports() {
		this.runtime.lastFileTime = System.currentTimeMillis();
		// Whole minutes elapsed between the checker's lastCheckTime and now.
		this.runtime.retryCount = (int)(this.runtime.lastFileTime - this.runtime.lastCheckTime) / (60*1000);
		
		this.outputReady = false;
		SimpleDateFormat formatter = 
			new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		formatter.format (new Date()); 

		String errorMsg = "";
		if(this.userExpand != null) {
			this.userExpand.ReportEngine = this;
			this.userExpand.ReportParams = this.params;
		}
		
		ByteArrayOutputStream outByteArray = new ByteArrayOutputStream(); 
		ZipOutputStream zipOut = new ZipOutputStream(outByteArray);		
		// The same encoding is declared in the XML header and used for getBytes below, so the
		// header matches the bytes; GB2312 is used when none is configured.
		String xmlCode =  ReportInitPathFactory.xmlEncoding;
		if(xmlCode == null || xmlCode.length() <= 0)
			xmlCode = "GB2312";		
		StringBuffer reportCommandXml = new StringBuffer((new StringBuffer())
				.append("<?xml version=\"1.0\" encoding=\"").append(xmlCode).append("\" ?>").toString());
		reportCommandXml.append("<SysReports Sysversion=\"");
		reportCommandXml.append(this.factory.getVersion());
		reportCommandXml.append("\" InstanceID=\"");
		reportCommandXml.append(this.instanceId);
		reportCommandXml.append("\" HosAddress=\"");
		reportCommandXml.append(ReportSettings.hostAddress);
		reportCommandXml.append("\" Port=\"");
		reportCommandXml.append(ReportSettings.port);
		reportCommandXml.append("\" ContextPath=\"");
		reportCommandXml.append(ReportSettings.contextPath);
		reportCommandXml.append("\" PageType=\"");
		reportCommandXml.append("0");
		reportCommandXml.append("\"");
		// "Default" is used when there is no current report, or when the project lookup fails or
		// returns null.
		String productName = "Default";
		if(this.currentReport != null) {
			 String projName = currentReport.getProjectName();
			 ProjectInfo projectInfo = null;
			 try {
				 projectInfo = factory.getProjectInfo(projName);
			 }catch(Exception ex) {
				 projectInfo = null;
			 }
			 if(projectInfo != null)
				 productName = projectInfo.getDisplayName();			
		}
		reportCommandXml.append((new StringBuffer()).
								append(" DisplayName=\"").
								append(productName).
								append("\"").toString());
		
		// header shared by the error answer, before the ServerError attribute
		StringBuffer commandError = new StringBuffer("");
		// The copy is taken at this point, so the error answer carries the shared attributes but
		// no ProductType.
		commandError.append(reportCommandXml);
		reportCommandXml.append(" ServerError=\"");
		reportCommandXml.append("false");
		reportCommandXml.append("\"");
		reportCommandXml.append(" ProductType=\"");
		reportCommandXml.append(this.factory.getProductType());
		reportCommandXml.append("\"");
		reportCommandXml.append(" >");
		
		
		boolean haveError = false;
		Report item = null;
		try {
			// Without an allowed address, the exception replaces the whole answer with the error
			// block.
			if(!ipAllowed) {
				throw new Exception("Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !");
			}
			if(ReportSettings.isTrialEdition() && !ipAllowed) {
				throw new Exception("Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !");
			}
			
			StringBuffer paramString = new StringBuffer("");
			StringBuffer functionString = new StringBuffer("");
			// Control parameters precede every report's own parameters inside Params.
			paramString.append(this.controlParamsToXml());
			
			reportCommandXml.append("<Reports>");
			// Reports must be processed before the data source loop, because writeReportEntries
			// sets the export modes and removes compiled-cache sources.
			Iterator enu =  this.reports.values().iterator(); 		
			while(enu.hasNext()) {
				item = (Report)enu.next();
				this.writeReportEntries(zipOut,item);
				reportCommandXml.append(item.getReportXml());
				paramString.append(this.paramsToXml(item));
				functionString.append(this.functionsToXml(item));
			}        	
			reportCommandXml.append("</Reports>");
			reportCommandXml.append("<DataSourceSets>");
			// Every registered source is listed in DataSourceSets, but only mode-1 sources get a
			// data entry.
			enu =  this.dataSources.values().iterator(); 
			while(enu.hasNext()) {
				 DataSourceFace item2 = (DataSourceFace)enu.next();
				 this.writeDataSourceEntry(zipOut,item2);
				 reportCommandXml.append(item2.SourceToXml());
			}        	
			reportCommandXml.append("</DataSourceSets>");
			reportCommandXml.append("<Params>");
			reportCommandXml.append(paramString);
			reportCommandXml.append("</Params>");
			reportCommandXml.append("<Functions>");
			reportCommandXml.append(functionString);
			reportCommandXml.append("</Functions>");
			reportCommandXml.append("</SysReports>");        	
			
		}
		catch(Exception ex) {			
			// Entries already written before the failure stay in the archive next to the error
			// ReportCommands.xml.
			haveError = true;
			commandError.append(" ServerError=\"");
			commandError.append("true");
			commandError.append("\"");			
			commandError.append(" >");
			commandError.append("<ErrorMessage>");
			String errorText = ex.getMessage(); 			
			errorMsg = errorText;
			// The message is Base64-encoded in the platform charset; a null message is appended as
			// the text "null".
			if(errorText != null)
				errorText = base64Encoder.encode(errorText.getBytes());	
			commandError.append(errorText);
			commandError.append("</ErrorMessage>");
			commandError.append("</SysReports>");			
			
		}
		try {
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			if(!haveError) {	
				byteArray.write(reportCommandXml.toString().getBytes(xmlCode));
			}
			else {
				byteArray.write(commandError.toString().getBytes(xmlCode));
			}
											
			ByteArrayInputStream inStream= new ByteArrayInputStream(byteArray.toByteArray());
			ZipEntry classEntry = new ZipEntry("ReportCommands.xml");
			zipOut.putNextEntry(classEntry);
			byte[] bClass = new byte[1024];
			int nCLen = 0;
			while ((nCLen = inStream.read(bClass)) != -1) {
				zipOut.write(bClass, 0, nCLen);
			}
			inStream.close();
			// The archive must be closed before its bytes are encoded, or the zip directory would
			// be missing from outputData.
			zipOut.close();
			if(Logger.debugEnabled){
				Logger.log("All success!");
			}
			base64Encoder.encodeBuffer(new ByteArrayInputStream(
						   StringUtil.copyBytes(outByteArray.toByteArray(),
								                outByteArray.size())), 
						   this.outputData);

			// Auto-run reports get the raw archive bytes, not the Base64 text.
			if(hasAutoBindReports()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				bytes.write(outByteArray.toByteArray());
				this.autoBindReports(bytes);
			}					
			this.outputData.close();
		}
		catch(Exception ex) {
			Logger.log((new StringBuffer())
					.append("run error:").
					append(ex).toString());
		}
		
		// The page is built even after an error, so the viewer always receives the answer, error
		// block included.
		this.buildViewerHtml();
		outputReady = true;
		if(Logger.debugEnabled){
			Logger.log("Return data of request successfully.");
		}
		this.reportRunState = !haveError;
		// The hook learns the outcome together with the first report in map order, or null when
		// none is loaded.
		if(this.userExpand != null) {
			this.userExpand.PrepareReport = 
				new SysReportInfo(this.firstReport(),0);
			this.userExpand.reportRunState(!haveError,errorMsg);
		}
		
		return outputData;	
		
	}
	
	private ByteArrayOutputStream buildViewerHtml() {		
		StringBuffer html = new StringBuffer("");
		try {
			html.append("<Html> <head> <title>report</title> </head>");
			html.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
			html.append("<table width=\"100%\" height=\"100%\">");
			html.append("<tr height=\"100%\"><td valign=\"top\">");
			
			html.append("<sysreport:ReportView />");
			html.append("<OBJECT ");
			html.append(" id=\"SysReportViewer\" ");			
			html.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
			String codeBase = (new StringBuffer())
					.append("http://")
					.append(ReportSettings.hostAddress).toString();
			if(!"80".equalsIgnoreCase(ReportSettings.port)) {
				codeBase = (new StringBuffer())
					.append(codeBase)
					.append(":")
					.append(ReportSettings.port).toString();
			}
			codeBase = (new StringBuffer())
				.append(codeBase).append(ReportSettings.contextPath).toString();
			html.append((new StringBuffer())
					.append(" codebase=\"").append(codeBase)
					.append("/sysreport/viewer/MaxReportViewer.cab#version=")
					.append(ReportInitPathFactory.viewerVersion)
					.append("\"").toString());
			html.append(" width=\"100%\" ");
			html.append(" height=\"100%\" ");
			html.append(">  </OBJECT> ");
			html.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
			// Text is written in the platform default charset; the Base64 data between the two
			// halves is plain ASCII.
			this.htmlData.write(html.toString().getBytes());
			this.htmlData.write(this.outputData.toByteArray());
			html = new StringBuffer("");
			html.append("</textarea> ");
			html.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
			html.append(" try {");
			html.append("     document.SysReportViewer.InitApplication(window,document); ");
			html.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
			html.append("  }catch(ex) {");
			html.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
			html.append("   window.close();");
			html.append("  }");			
			html.append("</SCRIPT> ");
			html.append("</td></tr></table></body></html>");
			
			this.htmlData.write(html.toString().getBytes());
			this.htmlData.close();
		}
		catch(Exception ex) {
			
		}
		
		return this.htmlData;
	}	
	
	/**
	 * Before a bind, this builds the page around whatever outputData holds at that moment.
	 */
	public ByteArrayOutputStream getoutHtmlFileData() {
		if(this.outputReady)
			return this.htmlData;
		else
			return buildViewerHtml();
	}
	
	/**
	 * Binds only while reportsBound is false, then offers the page to the user hook, ignoring any
	 * exception it throws. The full Base64 text is logged only when debug logging is on.
	 */
	public ByteArrayOutputStream outEncodeData(){
		if(Logger.infoEnabled) {
			Logger.log("Starting bind reports." );	
		}
		if(!this.reportsBound) {
			bindReports();
		}
		if(this.userExpand != null) {
			try {
				this.userExpand.outpreparedReporttoHtml(this.getoutHtmlFileData());
			}
			catch(Exception ex) {}
		}
		if(Logger.debugEnabled){			
			Logger.log("=====================Begin Out Data=======================");			
		}
		if(Logger.debugEnabled){			
			Logger.log(this.outputData.toString());
		}
		if(Logger.debugEnabled){
			Logger.log("=====================End   Out Data=======================");
		}
		if(Logger.infoEnabled) {
			Logger.log("Reports bind finished.");
		}
		
		return outputData;
	}
	
	/**
	 * Returns true as soon as one report has a run mode above zero.
	 */
	private boolean hasAutoBindReports() {
		boolean haveRet = false;
		Iterator enu =  this.reports.values().iterator(); 		
		while(enu.hasNext()) {
			Report reportItem = (Report)enu.next();
			if(reportItem.getRunMode() > 0) return true;
			if(haveRet) break;
		}  
		return haveRet;
	}

	// writes a separate archive for each auto-run report, using a temporary copy of the bound data
	private void autoBindReports(ByteArrayOutputStream zipBytes) throws Exception {
		// The temporary name combines the millisecond digits from position 5 onward with three
		// random digits, so concurrent binds in the same folder are unlikely to collide. The bound
		// archive is written to disk because ZipFile needs a file to read entries from. The path
		// comes from the first report, and mkdir creates only its last directory level.
		String randTag = (new StringBuffer())
			.append(
			new	Long(System.currentTimeMillis()).toString()
					.substring(5)).append(
			new Double(Math.random()).toString().substring(2, 5)).toString();
		Report report = this.firstReport();
		String srcPath = report.getPath();
		File path = new File(srcPath);
		if(!path.exists())
			path.mkdir();
		String zipFileName = srcPath + "datatemp" + randTag + ".tda";
		FileOutputStream zipOs = new FileOutputStream(zipFileName);
		zipOs.write(zipBytes.toByteArray());
		zipOs.close();		
		ZipFile zipFile = new ZipFile(zipFileName);
		Iterator enu =  this.reports.values().iterator();
		while(enu.hasNext()) {			
			report = (Report)enu.next();
			if(report.getRunMode() > 0) {
				if(this.userExpand != null) {
					this.userExpand.PrepareReport = 
						new SysReportInfo(report,0);
					this.userExpand.preparedReportAfter(report.getReportName());
					report.setHistoryId(this.userExpand.ReportHisid);
				}
				// Only auto-run reports whose cache is missing or stale, or every one in compile
				// mode, are rebuilt into their cache file.
				if(this.isCachedReport(report) && !this.compileMode) continue;
				boolean isCompiled = report.getCompileType() == 1;
				    // This command file always declares and encodes GB2312, independent of the
				    // configured xmlEncoding.
				    StringBuffer reportCommandXml = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
					reportCommandXml.append("<SysReports Sysversion=\"");
					reportCommandXml.append(this.factory.getVersion());
					reportCommandXml.append("\" InstanceID=\"");
					reportCommandXml.append(this.instanceId);
					reportCommandXml.append("\" HosAddress=\"");
					reportCommandXml.append(ReportSettings.hostAddress);
					reportCommandXml.append("\" Port=\"");
					reportCommandXml.append(ReportSettings.port);
					reportCommandXml.append("\" ContextPath=\"");
					reportCommandXml.append(ReportSettings.contextPath);
					reportCommandXml.append("\" PageType=\"");
					reportCommandXml.append("0");
					reportCommandXml.append("\"");
					
					reportCommandXml.append(" ServerError=\"");
					reportCommandXml.append("false");
					reportCommandXml.append("\"");
					reportCommandXml.append(" ProductType=\"");
					reportCommandXml.append(this.factory.getProductType());
					reportCommandXml.append("\"");
					reportCommandXml.append(" >");
					
					reportCommandXml.append("<Reports>");
					reportCommandXml.append(report.getReportXml());
					
					StringBuffer paramString = new StringBuffer("");
					StringBuffer functionString = new StringBuffer("");
					paramString.append(this.controlParamsToXml());
					paramString.append(this.paramsToXml(report));
					functionString.append(this.functionsToXml(report));
					reportCommandXml.append("</Reports>");
					reportCommandXml.append("<DataSourceSets>");
					// The per-report archive overwrites the cache file that isCachedReport checks
					// on later runs.
					String reportFileName = this.reportFilePath(report);				
					String entryName = (new StringBuffer()).append(
							report.toString()).append(this.reportFileExt).toString();
					FileOutputStream fos = new FileOutputStream(reportFileName);
					ZipOutputStream zipOut = new ZipOutputStream(fos);
					// The report definition is taken from the temporary copy under its .yrf name,
					// as bindReports wrote it for a rebuilt report.
					this.copyZipEntry(zipFile,zipOut,entryName);																			
					report.rewind();
					while(!report.isEnd()) {						
						String sourceName = report.currentName( );
						if(sourceName != null)
							sourceName = sourceName.toLowerCase();
						entryName = (new StringBuffer()).append(
								sourceName).append(xmlExt).toString();
						DataSourceFace dataSource = 
							(DataSourceFace)this.dataSources.get(sourceName);					
						this.copyZipEntry(zipFile,zipOut,entryName);
						// DataSourceSets here lists only this report's sources, and their data
						// entries come from the temporary archive.
						reportCommandXml.append(dataSource.SourceToXml());
						report.next();
					}	
					reportCommandXml.append("</DataSourceSets>");
					reportCommandXml.append("<Params>");
					reportCommandXml.append(paramString);
					reportCommandXml.append("</Params>");
					reportCommandXml.append("<Functions>");
					reportCommandXml.append(functionString);
					reportCommandXml.append("</Functions>");
					
					reportCommandXml.append("</SysReports>");					
					
					ByteArrayOutputStream cBaou = new ByteArrayOutputStream();
					cBaou.write(reportCommandXml.toString().getBytes("GB2312"));
					ByteArrayInputStream cBais= new ByteArrayInputStream(cBaou.toByteArray());
					ZipEntry classEntry = new ZipEntry("ReportCommands.xml");
					zipOut.putNextEntry(classEntry);
					
					byte[] bClass = new byte[1024];
					int nCLen = 0;
					while ((nCLen = cBais.read(bClass)) != -1) {
						zipOut.write(bClass, 0, nCLen);
					}
					cBais.close();
					zipOut.close();					
					fos.close();					
					// Compiled reports are handed to the tool after the file is closed, so it can
					// read the finished archive.
					if(isCompiled) {
						SysReportTool.reportAutoBind(reportFileName);
					}
			}
		}
		// The temporary archive is removed once every auto-run report has been written.
		zipFile.close();		
		File zipF = new File(zipFileName);
		zipF.delete();
		
	}

	public void UseRequest(boolean value) {
		this.useRequest = value;
	}

	/**
	 * Needs an engine built with a request, because both branches read the request field. The
	 * engine is stored under "Session_Sys_Report_InstanceEngine" in either the request or the
	 * session.
	 */
	public void BindReports() {
		if(useRequest) {
			this.request.setAttribute("Session_Sys_Report_InstanceEngine", this);
		}
		else {
			HttpSession session = request.getSession();
			session.setAttribute("Session_Sys_Report_InstanceEngine", this);
		}
		
	}

	/**
	 * Reuses existing output when ready; otherwise it runs outEncodeData, which may bind.
	 */
	public StringBuffer toStringBuffer() {		
		StringBuffer sb = new StringBuffer("");
		ByteArrayOutputStream data = null;
		if(this.outputReady) {
			data = this.outputData;
		}
		else {
			data = this.outEncodeData();
		}
		if(data != null) {
			sb.append(data.toString());		
		}
		
		return sb;
	}
	
	public ByteArrayOutputStream getoutEncodeData() {
		if(this.outputReady) {
			return this.outputData;
		}
		return this.outEncodeData();			
	}
	
	/**
	 * Must be called before binding; without it, parameters get empty values and no control
	 * parameters are emitted.
	 */
	public void setParams(SysReportsParamsFace newParams) {
		this.params = newParams;
	}
	public  SysReportsParamsFace getReportEngineParams() {
		return this.params;
	}
	public void initRequestInfo() {
		if(request != null) {
			ReportSettings.hostAddress =
				this.request.getServerName();
			this.hostBytes = ReportSettings.hostAddress.getBytes();
			ReportSettings.port =
				Integer.toString(this.request.getServerPort());
			String rootPath = this.request.getContextPath();
			// A context path of "/" is stored as an empty string, so URLs built later do not get a
			// double slash.
			if(rootPath.equalsIgnoreCase("/")) rootPath = "";
			if(rootPath == null) rootPath = ""; 
			ReportSettings.contextPath = rootPath;
			encodedAddress = request.getRemoteAddr();
		}
		if(encodedAddress == null || encodedAddress.length() <= 0) {
			encodedAddress = ReportSettings.hostAddress;
		}
		if(encodedAddress == null) encodedAddress = "127.0.0.1";
		this.clientAddress = encodedAddress;				
		encodedAddress = this.base64Encoder.encode(encodedAddress.getBytes());
		if(ReportSettings.allowedAddress != null) {
			this.ipAllowed = ReportSettings.allowedAddress.equalsIgnoreCase(encodedAddress);
		}
		else 
			this.ipAllowed = true;			
		ReportSettings.checkSettings();
		if(ReportSettings.isTrialEdition())
			this.ipAllowed = ReportSettings.hostAddress.equalsIgnoreCase(
								runtime.reportChangeInfo.getMaxReportLocal());
	}
	public String getContextpath() {
		return ReportSettings.contextPath;
	}
	
	/**
	 * Only affects data sources created by later loads; a type other than 1 or 2 is ignored.
	 */
	public void setChartsetEncode(String charset,String encode,
			int type) {
		if(type == 1) {
			this.sourceCharset = charset;
			this.sourceEncoding = encode;
		}
		else if(type == 2) {
			this.targetCharset = charset;
			this.targetEncoding = encode;
		}
		
	}
	
	/**
	 * First report in the map's iteration order, or null when no report is loaded.
	 */
	private Report firstReport() {
		Report item = null;		
		Iterator enu =  this.reports.values().iterator();
		if(enu.hasNext()) {
			item = (Report)enu.next();
		} 
		return item;
	}
	public boolean reportRunState() {
		return this.reportRunState;
	}
	public int getReportQueryTimeOut() {
		return this.queryTimeOut;
	}
	/**
	 * Zero or negative values leave the current timeout unchanged.
	 */
	public void setReportQueryTimeOut(int value) {
		if(value > 0) 
			this.queryTimeOut = value;
	}	
}
