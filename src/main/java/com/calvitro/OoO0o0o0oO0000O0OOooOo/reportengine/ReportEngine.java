/*
 * Builds the bundle a client report viewer needs: a zip of report definition files, data-source
 * XML results and a ReportCommands.xml command document, which is then base64-encoded and also
 * embedded in an HTML page. Reports are added through insertReport, which also registers each
 * report's data sources in dataSources. The first call to outEncodeData, getoutEncodeData or
 * toStringBuffer runs buildReportZip: it writes report entries, executes and writes data sources,
 * adds the command document, then builds the HTML. outputReady caches the result until another
 * report is loaded. Parameters, charsets and the timeout are read during that build, so they must
 * be set before the first output call.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.reportengine;

import com.calvitro.core.log.ReportLog;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ParamValueFilter;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ReportManager;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.DataSourceConfig;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.MaxReport;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ReportElement;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ProjectPathHelper;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ReportSessionState;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ProjectReports;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.data.ReportDataSource;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.util.ReportConfig;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.util.TextUtil;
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
 * ReportEngine java类 功能：报表运行引擎
 */
public class ReportEngine implements SysReportEngineFace, Serializable
{
	/**
	 * 报表集合
	 */
	private Map reports = null;
	private Map reportCache = new MaxLinkedHashMap();
	/**
	 * http请求
	 */
	private HttpServletRequest request = null;
	/**
	 * http回应
	 */
	private HttpServletResponse response = null;
	/**
	 * 数据源定义
	 */
	private Map dataSources = null;
	/**
	 * 报表文件后缀.yhp
	 */
	private String reportFileExt = ".yhp";
	/**
	 * 报表数据文件后缀.yrf
	 */
	private String reportDataExt = ".yrf";
	/**
	 * 数据xml.xml
	 */
	private String xmlFileExt = ".xml";
	/**
	 * 数据sql.sql
	 */
	private String sqlFileExt = ".sql";
	/**
	 * 数据源文件后缀
	 */
	private String dataSourceFileExt = ".yhd";
	/**
	 * 参数
	 */
	private SysReportsParamsFace params = null;
	/**
	 * 报表管理类
	 */
	private ReportManager manager = ReportManager.getInstance();
	
	/**
	 * Obtained through ReportSessionState.getInstance(); buildReportZip records run times on it,
	 * and initRequestInfo reads its license in trial edition.
	 */
	private ReportSessionState sessionState = null; 
	
	/**
	 * 实例ID,随机生成的
	 */
	private String instanceId = new StringBuffer().append(new Long(System.currentTimeMillis()).toString().substring(9, 13)).append(new Double(Math.random()).toString().substring(2, 5)).toString();
	
	/**
	 * base64编码器
	 */
	private BASE64Encoder encoder = new BASE64Encoder();
	/**
	 * 本机地址的字节数组
	 */
	private byte[] hostBytes = null;
	/**
	 * 是否把引擎绑定到request而非session
	 */
	private boolean useRequest = false;
	/**
	 * 远程地址(base64编码)
	 */
	public String remoteAddress = "";
	/**
	 * 远程客户端地址,相当于remoteAddress不编码的数值
	 */
	public String clientAddress = "";
	/**
	 * 地址是否允许访问
	 */
	private boolean ipAllowed = false;
	/**
	 * 是否是在程序中运行的
	 */
	private boolean runMode = false;
	/**
	 * 扩展功能
	 */
	private ReportEngineUserExpand  userExpand = null;
	/**
	 * 是否转化完毕
	 */
	private boolean bound = false;
	/**
	 * 输出完毕
	 */
	private boolean outputReady = false;
	/**
	 * 数据流
	 */
	private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	/**
	 * html文件流
	 */
	private ByteArrayOutputStream htmlStream = new ByteArrayOutputStream();
	
	/**
	 * yhl源文件编码集
	 */
	private String sourceCharset = null;
	/**
	 * yhl源文件编码集编码
	 */
	private String sourceCharsetCode = null;
	/**
	 * 报表数据编码集
	 */
	private String dataCharset = null;
	/**
	 * 报表数据编码集编码
	 */
	private String dataCharsetCode = null;
	/**
	 * 是否运行成功
	 */
	private boolean reportRunState = false;
	/**
	 * 报表查询超时时间
	 */
	private int reportQueryTimeOut = ReportInitPathFactory.defaultQueryTimeOut;
	/**
	 * 第一个载入的报表
	 */
	private MaxReport currentReport = null;
	/**
	 * 默认值初始化
	 */
	private void initDefaults()
	{
		// Copies the factory-wide defaults so that setChartsetEncode can change them per engine.
		sourceCharset = ReportInitPathFactory.sourceCharset;
		sourceCharsetCode = ReportInitPathFactory.sourceCharsetCode;
		dataCharset = ReportInitPathFactory.dataCharset;
		dataCharsetCode = ReportInitPathFactory.dataCharsetCode;
        reports = new MaxLinkedHashMap();
        dataSources = new MaxLinkedHashMap();
        sessionState = ReportSessionState.getInstance();

    }

	/**
	 * ReportEngine构造方法
	 */
	public ReportEngine()
	{   
		runMode = false;
		ipAllowed = false;
		loadUserExpandClass();
		initDefaults();
        initRequestInfo();
        outputReady = false;

	}

	/**
	 * ReportEngine构造方法
	 * @param mode 运行模式:0--http mode;1--desktop mode
	 */
	public ReportEngine(int mode)
	{
		
		if(ReportLog.debugEnabled)ReportLog.log("Starting report engine;the mode of running:" + mode);
		// Any mode other than 1 is treated as HTTP mode.
		if (mode == 0)
			runMode = false;
		else if (mode == 1)
			runMode = true;
		else
			runMode = false;
		// This constructor does not call initRequestInfo, so an HTTP-mode engine built here keeps
		// ipAllowed false, and buildReportZip returns the error command unless initRequestInfo is
		// called later.
		ipAllowed = runMode;
		loadUserExpandClass();
		initDefaults();
        outputReady = false;
	}
	/**
	 * ReportEngine构造方法
	 */
	public ReportEngine(HttpServletRequest request, HttpServletResponse response)
	{
		
		if(ReportLog.debugEnabled)ReportLog.log("Starting report engine.");
		runMode = false;
		this.request = request;
		this.response = response;
		loadUserExpandClass();
		initDefaults();
        initRequestInfo();
        outputReady = false;

	}
	/**
	 * 加载用户扩展类
	 *
	 */
	private void loadUserExpandClass()
	{
		try
		{
			// Any failure, such as a missing class or failed instantiation, leaves userExpand
			// null, and so does a class of the wrong type. Every extension hook in this class is
			// guarded by a null check.
			String className = ReportInitPathFactory.engineUserExpandClass;
			if(ReportLog.debugEnabled)ReportLog.log("EngineUserExpand Class:" +className);
			Class cls = Class.forName(className);
			Object obj = cls.newInstance();
			if(obj instanceof ReportEngineUserExpand)
				userExpand = (ReportEngineUserExpand)obj;
		}
		catch (Exception e)
		{
			userExpand = null;
		}
		
	}
	/**
	 * 插入报表
	 * @param report
	 */
	private void loadReport(MaxReport report,String name)
	{
		// Forces the next output call to rebuild, so the new report is included.
		outputReady = false;
		if (report != null)
		{
			if(currentReport == null)
				currentReport = report;
			try
			{
				// Walks the report's data-source cursor; entries with a null config are skipped,
				// but the cursor still advances so the loop ends.
				report.firstDataSource();
				while (true)
				{
					if (report.isDataSourceEnd())
						break;
				    DataSourceConfig data = report.getDataSourceConfig();
					if(data == null)
					{
						report.nextDataSource();
						continue;
					}
					DataSourceFace lds = new ReportDataSource(report.getProjectName(),data); 
					// Export mode decides how the source is handled later. Mode 1 is executed and
					// written as XML. Mode 2 (autorun, type not 1) can have its XML copied from
					// the stored zip. Mode 3 (autorun type 1) is dropped when the stored .yhp file
					// is used.
					lds.setExportMode(1);
					if(report.getAutoRunMode() > 0)
					{
						if(report.getAutoRunType() == 1)
							lds.setExportMode(3);
						else
							lds.setExportMode(2);
					}
					// Type 1 sets the source charset pair and type 2 the data charset pair, in the
					// same way as this engine's setChartsetEncode.
					lds.setChartsetEncode(sourceCharset,sourceCharsetCode,1);
					lds.setChartsetEncode(dataCharset,dataCharsetCode,2);
					if(ReportLog.debugEnabled)ReportLog.log("The mode of data source:" + lds.getExportMode());
					if(ReportLog.infoEnabled)ReportLog.log("The coding of report data source:" + sourceCharset+" ->" + sourceCharsetCode);
					// The source is registered before the report itself; if a later step throws,
					// the sources already inserted stay registered while the report is not.
					insertDataSource(lds);
					report.nextDataSource();
				}
				// Keyed by getReportName as given, whereas getReport and removeReport lowercase
				// their argument, so lookups match only names stored in lower case.
				reports.put(report.getReportName(), report);
				if(ReportLog.infoEnabled)ReportLog.log("Load report success:" + name);
				// A shared static counter that counts every engine's successful loads.
				ReportConfig.loadedReportCount++;
			}
			catch (Exception e)
			{
				ReportLog.log("Load report:" + name + " error:" + e);
			}

		}
		else
			ReportLog.log("ill report name:" + name);
	}

	public void insertReport(String projectName,String name)
	{
		if (name != null && name.length() > 0)
		{ 
			// An empty project name falls back to a lookup across all projects.
			if (projectName != null && projectName.length() > 0)
			{
				ProjectReports project = manager.getProject(projectName);
				MaxReport report = project.getReport(name);
				loadReport(report, name);
			}
			else
				insertReport(name);
		}
		else
			ReportLog.log("ill report name:" + name);
	}

	public void insertReport(String name)
	{
		if (name != null && name.length() > 0)
		{
			MaxReport report = manager.getReport(name);
			loadReport(report,name);
		}
		else
			ReportLog.log("ill report name:" + name);
	}
	
	
	public void removeReport(String name)
	{
		// Empty or null names are ignored; other names are lowercased to match the map keys.
		if (name != null && name.length() > 0)
			name = name.toLowerCase();
		else
			return;
		reports.remove(name);
	}
	public SysReportInfo getReport(String name)
	{
		// An empty name yields a wrapper with a null report and flag 0. A name that is not found
		// still gets flag 1 around a null report.
		if (name != null && name.length() > 0)
			name = name.toLowerCase();
		else
			return new SysReportInfo(null, 0);
		return new SysReportInfo((MaxReport) reports.get(name), 1);
	}
	/**
	 * 插入数据源,同名时保留导出模式较小者
	 */
	public void insertDataSource(DataSourceFace ds)
	{
		// Keyed by ds.toString(), which getDataSource and writeReportEntries look up in lower
		// case. On a name clash the lower or equal export mode wins. For example, a new mode 1
		// replaces a stored mode 2, an equal mode replaces the older entry, and a new mode 3 over
		// a stored mode 1 is discarded.
		if (ds == null)
			return;
		DataSourceFace olds = (DataSourceFace) dataSources.get(ds.toString());
		boolean isInsRs = olds == null;
		if (!isInsRs)
			isInsRs = ds.getExportMode() <= olds.getExportMode();
		if (isInsRs)
			dataSources.put(ds.toString(), ds);
	}
	public void removeDataSource(String name)
	{
		if (name != null && name.length() > 0)
			name = name.toLowerCase();
		else
			return;
		dataSources.remove(name);
	}
	public DataSourceFace getDataSource(String name)
	{
		if (name != null && name.length() > 0)
			name = name.toLowerCase();
		else
			return null;
		return (DataSourceFace) dataSources.get(name);
	}
	/**
	 * An unknown source name is silently ignored; the same holds for loadFromXmlFile.
	 */
	public void loadFromResultSet(String sourcename, ResultSet rs)
	{
		DataSourceFace ds = getDataSource(sourcename);
		if (ds == null)
			return;
		ds.loadFromResultSet(rs);
	}
	public void loadFromXmlFile(String sourcename, String filename)
	{
		DataSourceFace ds = getDataSource(sourcename);
		if (ds == null)
			return;
		ds.loadFromXmlFile(filename);
	}
	private StringBuffer buildReportParamsXml(MaxReport report)
	{
		StringBuffer xml = new StringBuffer("");
		try
		{
			// Each parameter object is given its value from params, or an empty string when no
			// params are set, before being serialized. An exception ends the loop and returns the
			// XML built so far.
			report.firstParam();
			while (true)
			{
				if (report.isParamEnd())
					break;
				ParamValueFilter param = report.getParam();
				String value = "";
				if (params != null)
					value = params.getParamValue(param.getName(), false);
				param.setValue(value);
				xml.append(param.toXml());
				report.nextParam();
			}

		}
		catch (Exception e)
		{
			ReportLog.log("ill parameter:" + e);
		}
		return xml;

	}
	private StringBuffer buildControlParamsXml()
	{
		StringBuffer xml = new StringBuffer("");
		if (params == null)
			return xml;
		String name;
		Enumeration enu = params.getParamNames();
		while (enu.hasMoreElements())
		{
			 // Names are lowercased first, so for example "Report_Control_Print" passes the prefix
			 // test and is read back as "report_control_print".
			 name = (String) enu.nextElement();
			if (name != null && name.length() > 0)
				name = name.toLowerCase();
			else
				continue;
			if (!name.startsWith("report_control"))
				continue;
			// Every control parameter is emitted with the constant display name ControlParams and
			// type 2.
			String value = params.getReportparam(name);
			xml.append("<Param Name=\"");
			xml.append(name);
			xml.append("\" DisplayName=\"");
			xml.append("ControlParams");
			xml.append("\" Type=\"");
			xml.append("2");
			xml.append("\" Value=\"");
			xml.append(value);
			xml.append("\" />");
		}
		

		return xml;

	}
	private StringBuffer buildFunctionsXml(MaxReport report)
	{
		StringBuffer xml = new StringBuffer("");
		try
		{
			// Same cursor pattern as the parameters; an exception ends the loop, keeping the
			// functions appended so far.
			report.firstFunction();
			while (true)
			{
				if (report.isFunctionEnd())
					break;
				ReportElement element = report.getFunction();
				xml.append(element.toXml());
				report.nextFunction();
			}

		}
		catch (Exception e)
		{
			ReportLog.log("ill function:" + e);
		}
		return xml;

	}
	/**
	 * 取得报表文件的路径
	 * @param report
	 * @return
	 */
	private String getReportFilePath(MaxReport report)
	{
		// Directory, report name, optional suffix, then .yhp for autorun type 1 or .yhd otherwise.
		// For example, directory "/r/", name "sales" and suffix "_01" with type 1 give
		// "/r/sales_01.yhp". The directory is joined without a separator, so it must end with one.
		String path =  new StringBuffer().append(report.getReportDirectory()).append(report.toString()).toString();
		if(report.getFileSuffix() != null && report.getFileSuffix().length() > 0)
			path = new StringBuffer(path).append(report.getFileSuffix()).toString();
		boolean isOne = report.getAutoRunType() == 1;
		if(isOne)
			path =  new StringBuffer(path).append(reportFileExt).toString();
		else
			path =  new StringBuffer(path).append(dataSourceFileExt).toString();
		return path;
	}
	
	/**
	 * 检查报表文件是否准备完毕可以执行
	 * @return
	 */
	private boolean isReportFileReady(MaxReport report)
	{
		// Reports without autorun never use a stored file.
		boolean ready = report.getAutoRunMode() > 0;
		if(!ready)
			return ready;
		if (!ReportInitPathFactory.reportPathAvailable)
		{
			ReportLog.log( "Autorun was canceled because can not get the path of report."
					+ "report:" +report.getReportName()+"mode of run:"+report.getAutoRunMode()+":"
					+report.getAutoRunType());
			return false;
		}
		String path = getReportFilePath(report);
		File file = new File(path);
		ready = file.exists();
		if(!ready)
			return ready;
		// Mode 2 also requires the report to judge its stored file valid; mode 1 only requires the
		// file to exist.
		if(report.getAutoRunMode() == 2)
		{
			ready = report.isReportFileValid();
		}
		return ready;
	}
	/**
	 * 复制指定报表项目的数据到指定的zip输出流
	 * @param zipFile
	 * @param zipOut
	 * @param entryName
	 * @throws Exception
	 */
	private void copyZipEntry(ZipFile zipFile,ZipOutputStream zipOut,String entryName) throws Exception
	{
		// A null name or an entry missing from the source zip writes nothing, so callers can
		// request entries that may not exist.
		if(entryName == null)
			return;
		InputStream in = null;
		ZipEntry zip = zipFile.getEntry(entryName);
		if(zip != null)
		{
			ZipEntry dataentry = new ZipEntry(entryName); 
			zipOut.putNextEntry(dataentry);
			in = zipFile.getInputStream(zip);
			byte[] buffer = new byte[1024]; 
			int len;
			while ((len = in.read(buffer)) != -1)
				zipOut.write(buffer, 0, len); 
			in.close();
		}
	
	}
	/**
	 * 写入报表实体,处理后的报表由二进制报表定义文件或者浓缩格式的文件项组成
	 * @param zipOut 报表项目及其数据源项目写入的zip输出流
	 */
	private void writeReportEntries(ZipOutputStream zipOut,MaxReport report) throws Exception
	{
		// Only type 0 reports contribute zip entries; other types still add their XML in
		// buildReportZip.
		if(report.getReportType() != 0)
			return;
		// The before-hook can switch caching and set the history id that the stored file
		// represents.
		if(report.getAutoRunMode() > 0 && userExpand != null)
		{
			userExpand.PrepareReport = new SysReportInfo(report,0);
			userExpand.preparedReportBefore(report.getReportName());
			report.setUseCache(userExpand.useCachereport);
			report.setHistoryId(userExpand.ReportHisid);
		}
		// Default entry name is the report name plus .yrf; the stored-.yhp branch replaces it with
		// .yhp.
		String entryName = new StringBuffer().append(report.toString()).append(reportDataExt).toString();
		report.setOutputMode(0);
		boolean isOne = report.getAutoRunType() == 1;
		// A stored file is reused only when it is ready and the engine is not in desktop mode;
		// output mode 2 marks the single-file case.
		boolean useReportFile = isReportFileReady(report) && !runMode;
		if(ReportLog.debugEnabled)ReportLog.log("report:" + report.getReportName() + ";mode of run:" + useReportFile);
		ZipFile zipFile = null;
		
		if(useReportFile)
		{
			if(isOne)
			{
				report.setOutputMode(2);
				String filePath = getReportFilePath(report);
				FileInputStream fin = new FileInputStream(filePath); 
				entryName = new StringBuffer().append(report.toString()).append(reportFileExt).toString();
				ZipEntry dataentry = new ZipEntry(entryName); 
				zipOut.putNextEntry(dataentry);
				byte[] buffer = new byte[1024]; 
				int len;
				while ((len = fin.read(buffer)) != -1)
					zipOut.write(buffer, 0, len); 
				fin.close();
			}
			else
			{
				String zipPath = getReportFilePath(report);
				// A stored .yhd is itself a zip; its .yrf entry is copied under the same name, and
				// the zip stays open for the data-source pass below.
				zipFile = new ZipFile(zipPath);
				copyZipEntry(zipFile,zipOut,entryName);
			}
		}
		else
		{
			if(ReportLog.debugEnabled)ReportLog.log("copy report file:" + report.getReportFileName());
			// Without a stored file, caching is disabled and the source report file is copied as
			// the .yrf entry. An unavailable report path throws, which buildReportZip turns into
			// an error command.
			report.setUseCache(false);
			InputStream in = null;
			if(ReportInitPathFactory.reportPathAvailable)
				in = new FileInputStream(report.getReportFileName());
			else throw new Exception("can not load report file:" + report.getReportFileName());
			ZipEntry dataentry = new ZipEntry(entryName); 
			zipOut.putNextEntry(dataentry);
			
			byte[] buffer = new byte[1024]; 
			int len;
			while ((len = in.read(buffer)) != -1)
				zipOut.write(buffer, 0, len); 
			in.close();
		}
		// Adjusts each source of this report before writeDataSourceEntries runs. With a stored
		// .yhd, mode 2 sources take their XML from it. With a stored .yhp, mode 3 sources are
		// removed entirely. Otherwise every source is forced to mode 1 so that it executes.
		report.firstDataSource();
		while (true)
		{
			if (report.isDataSourceEnd())
				break;
			String name = report.getDataSourceName();
			if(name != null)
				name = name.toLowerCase();
			String dataname = new StringBuffer().append(name).append(xmlFileExt).toString(); 
			// The source is looked up by the lowercased name, so the key (ds.toString()) must be
			// lower case to be found.
			DataSourceFace ds = (DataSourceFace) dataSources.get(name);
			if(useReportFile)
			{
				if(!isOne)
				{
					if(ds.getExportMode() == 2)
						copyZipEntry(zipFile,zipOut,dataname);
				}
				else
				{
					if(ds.getExportMode() == 3)
					{
						dataSources.remove(name);
					}	
				}
			}
			else
				ds.setExportMode(1);
			report.nextDataSource();
		}
		if(zipFile != null)
			zipFile.close();
	}
	
	private void writeDataSourceEntries(ZipOutputStream zipOut,DataSourceFace ds) throws Exception
	{
		// Sources in mode 2 or 3 already have their data supplied by stored files and are neither
		// executed nor written here.
		if(ds.getExportMode() != 1)
			return;
		DataSourceUserExpand dsExpandClass = ds.getDataSourceExpandClass();
		if(dsExpandClass != null)
		{
			// The extension class is given the source, this engine and the params before its hook
			// runs, so the hook can adjust the query.
			dsExpandClass.DataEngine = ds;
			dsExpandClass.ReportEngine = this;
			dsExpandClass.ReportParams = params;
			if(ReportLog.debugEnabled)
				ReportLog.log("running datasource expand class:" + dsExpandClass);
			
			dsExpandClass.SourceUserExpand();
		}
		if(ReportLog.debugEnabled)
			ReportLog.log("state of run SQL:" + ds.isExecSQL());
		// The SQL runs only if the source has not already executed, with this engine's timeout and
		// current params.
		if(!ds.isExecSQL())
		{
			ds.setDataSourceQueryTimeOut(reportQueryTimeOut);
			ds.execSQL(params);
		}	
		if(dsExpandClass != null)
		{
			dsExpandClass.DataSourceAfterExec();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
        //得到数据源的xml,用于输出
		if(ds.SourceDataToXml(out))
		{
			ByteArrayInputStream bait = new ByteArrayInputStream(out.toByteArray());
		    String name =new StringBuffer().append(ds.toString()).append(xmlFileExt).toString(); 
			ZipEntry dataentry = new ZipEntry(name); 
			zipOut.putNextEntry(dataentry);
			byte[] buffer = new byte[1024]; 
			int len;
			while ((len = bait.read(buffer)) != -1)
				zipOut.write(buffer, 0, len); 
			bait.close();
		}
	}
	
	
	
	/**
	 * 构建报表命令文件
	 * 转化报表源文件
	 * @return
	 */
	private ByteArrayOutputStream buildReportZip()
	{
		sessionState.lastRunTime = System.currentTimeMillis();
		// The millisecond difference is cast to int and then divided, truncating to whole minutes;
		// for example, 150000 ms gives 2.
		sessionState.elapsedMinutes = (int) (sessionState.lastRunTime - sessionState.startTime) / 60000;
		 
		outputReady = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.format(new Date());
		String msgErrorVal = "";
		if(userExpand != null)
		{
			// Wired before the report loop, since writeReportEntries calls the extension's
			// before-hook.
			userExpand.ReportEngine = this;
			userExpand.ReportParams = params;
		}
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();//创建
		ZipOutputStream zipOut = new ZipOutputStream(bytesOut);    //实例化压缩流         
		String charset = ReportInitPathFactory.commandCharset;
		// The same charset is declared in the XML header and used to encode the command bytes, so
		// the two always agree.
		if(charset == null || charset.length() <= 0)
			charset = "GB2312";
		StringBuffer commandXml = new StringBuffer(new StringBuffer().append("<?xml version=\"1.0\" encoding=\"").append(charset).append("\" ?>").toString());
		commandXml.append("<SysReports Sysversion=\"");
		commandXml.append(manager.getVersion());
		commandXml.append("\" InstanceID=\"");
		commandXml.append(instanceId);
		commandXml.append("\" HosAddress=\"");
		commandXml.append(ReportConfig.serverName);
		commandXml.append("\" Port=\"");
		commandXml.append(ReportConfig.serverPort);
		commandXml.append("\" ContextPath=\"");
		commandXml.append(ReportConfig.contextPath);
		commandXml.append("\" PageType=\"0\"");
		String displayname = "Default";
		// A project lookup failure, or no report loaded, keeps the display name "Default".
		if(currentReport != null)
		{
			String projectName = currentReport.getProjectName();
			ProjectPathHelper project = null;
			try
			{
				project = manager.getProjectPath(projectName);
			}
			catch(Exception e)
			{
				project = null;
			}
			if(project != null)
				displayname = project.getDisplayName();
		}
		commandXml.append(new StringBuffer().append(" DisplayName=\"").append(displayname).append("\"").toString());
		StringBuffer errorXml = new StringBuffer("");
		// The error document shares the root attributes written so far but ends with
		// ServerError="true" instead.
		errorXml.append(commandXml);
		commandXml.append(" ServerError=\"false\"");
		commandXml.append(" ProductType=\"");
		commandXml.append(manager.getProductType());
		commandXml.append("\" >");
		boolean error = false;
		MaxReport report = null;
		try
		{
			// The message of any exception thrown in this block is base64-encoded into
			// ErrorMessage.
			if (!ipAllowed)
				throw new Exception("Error IP address锟斤拷trial edition only allow visit use ip address:127.0.0.1 !");
			if (ReportConfig.isTrialEdition()&&!ipAllowed)
			{
				throw new Exception("Error IP address锟斤拷trial edition only allow visit use ip address:127.0.0.1 !");
			}
			StringBuffer paramXml = new StringBuffer("");
			StringBuffer funcXml = new StringBuffer("");
			// Control parameters are added once, ahead of every report's own parameters.
			paramXml.append(buildControlParamsXml());
			commandXml.append("<Reports>");
			// Reports must be processed first, because writeReportEntries sets export modes and
			// may remove sources, which decides what the data-source loop below executes and
			// lists.
			Iterator iterator = reports.values().iterator();
			while (iterator.hasNext())
			{
				report = (MaxReport) iterator.next();
				
				
				writeReportEntries(zipOut,report);
				commandXml.append(report.toReportXml());
				paramXml.append(buildReportParamsXml(report));
				funcXml.append(buildFunctionsXml(report));
				
			}
			commandXml.append("</Reports>");
			commandXml.append("<DataSourceSets>");
			Iterator its = dataSources.values().iterator();
			//处理数据源
			while (its.hasNext())
			{
				
				DataSourceFace ds = (DataSourceFace) its.next();
				writeDataSourceEntries(zipOut,ds);
				
				commandXml.append(ds.SourceToXml());
			}
			commandXml.append("</DataSourceSets>");
			commandXml.append("<Params>");
			commandXml.append(paramXml);
			commandXml.append("</Params>");
			commandXml.append("<Functions>");
			commandXml.append(funcXml);
			commandXml.append("</Functions>");
			commandXml.append("</SysReports>");

		}
		catch (Exception e)
		{
			error = true;
			errorXml.append(" ServerError=\"true\"");
			errorXml.append(" >");
			errorXml.append("<ErrorMessage>");
			msgErrorVal = e.getMessage();
			String msg = msgErrorVal;
			if(msg != null)
				msg = encoder.encode(msg.getBytes());
			errorXml.append(msg);
			errorXml.append("</ErrorMessage>");
			errorXml.append("</SysReports>");
		}
		try
		{
             //处理命令集
             ByteArrayOutputStream stream = new ByteArrayOutputStream();
             // Exactly one command document is written, always as the last zip entry,
             // ReportCommands.xml.
             if(!error)
            	 stream.write(commandXml.toString().getBytes(charset));
             else
            	 stream.write(errorXml.toString().getBytes(charset));
             ByteArrayInputStream bait = new ByteArrayInputStream(stream.toByteArray());
             ZipEntry commandentry = new ZipEntry("ReportCommands.xml"); 
             zipOut.putNextEntry(commandentry);
        
             byte[] buffer = new byte[1024] ; 
             int len;
             while ((len = bait.read(buffer)) != -1)
             {
            	 zipOut.write(buffer, 0, len); 
             } 
             bait.close();           
             zipOut.close();
			if(ReportLog.debugEnabled)ReportLog.log("All success!");
			// The finished zip bytes pass through TextUtil.encodeBytes and then base64 into
			// outputStream, which is what the getters return.
			encoder.encodeBuffer(new ByteArrayInputStream(TextUtil.encodeBytes(bytesOut.toByteArray(), (int)(bytesOut.size()))),outputStream); 
			if(hasAutoRunReports())//如果有自动运行定义的历史版本则将报表描述绑定到文件上
			{
				ByteArrayOutputStream bindout = new ByteArrayOutputStream();
				// The stored files are built from the raw zip, not from the encoded output.
				bindout.write(bytesOut.toByteArray());
				bindReportsToFiles(bindout);
			}
			outputStream.close();
		}
		catch (Exception e)
		{
			// Failures here are only logged; outputReady still becomes true and whatever is in
			// outputStream is served.
			ReportLog.log("run error:" + e);
		}
		// Built after outputStream is filled, because the page embeds its content.
		buildHtmlViewer();
		outputReady = true;//转化完毕
		if(ReportLog.debugEnabled)ReportLog.log("Return data of request successfully.");
		// Reflects only the command-building block; a failure while writing the zip does not
		// change it.
		reportRunState = !error;
		if(userExpand != null)
		{
			userExpand.PrepareReport = new SysReportInfo(getFirstReport(),0);
			userExpand.reportRunState(!error,msgErrorVal);
		}
		
		return outputStream;
	}
	/**
	 * 构造html,此段html包括实例化activex并传入报表流
	 * 
	 *
	 */
	private ByteArrayOutputStream buildHtmlViewer()
	{
		
		StringBuffer buffer = new StringBuffer("");
		try
		{
			buffer.append("<Html> <head> <title>report</title> </head>");
			buffer.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
			buffer.append("<table width=\"100%\" height=\"100%\">");
			buffer.append("<tr height=\"100%\"><td valign=\"top\">");
			buffer.append("<sysreport:ReportView />");
			buffer.append("<OBJECT ");
			buffer.append(" id=\"SysReportViewer\" ");
			buffer.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
			String url = new StringBuffer().append("http://").append(ReportConfig.serverName).toString();
			String port = ReportConfig.serverPort;
			// Port 80 is left out of the URL; for example, port "8080" appends ":8080" before the
			// context path.
			if (!"80".equalsIgnoreCase(port))
				url = new StringBuffer().append(url).append(":").append(ReportConfig.serverPort).toString();
			url = new StringBuffer().append(url).append(ReportConfig.contextPath).toString();
			
			buffer.append(new StringBuffer(" codebase=\"").append(url).append("/sysreport/viewer/MaxReportViewer.cab#version=").append(ReportInitPathFactory.viewerVersion).append("\"").toString());
			buffer.append(" width=\"100%\" ");
			buffer.append(" height=\"100%\" ");
			buffer.append(">  </OBJECT> ");
			// The encoded report data goes into a hidden textarea, whose value the script below
			// passes to ReportInit.
			buffer.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
			
			// The markup is written with the platform default charset, while the data bytes are
			// copied unchanged.
			htmlStream.write(buffer.toString().getBytes());
			htmlStream.write(outputStream.toByteArray());
			buffer = new StringBuffer("");
			buffer.append("</textarea> ");
			buffer.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
			buffer.append(" try {");
			buffer.append("     document.SysReportViewer.InitApplication(window,document); ");
			buffer.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
			buffer.append("  }catch(ex) {");
			buffer.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
			buffer.append("   window.close();");
			buffer.append("  }");
			buffer.append("</SCRIPT> ");
			buffer.append("</td></tr></table></body></html>");
			htmlStream.write(buffer.toString().getBytes());
			htmlStream.close();
		}
		catch (Exception e)
		{}
		return htmlStream;
	}
	/**
	 * 返回包含报表查看器的html数据
	 * 
	 * @return
	 */
	public ByteArrayOutputStream getoutHtmlFileData()
	{
		// Before a build, this produces the page around whatever outputStream holds, and each call
		// appends to the same htmlStream.
		if(outputReady)
            return htmlStream;
		else
			return buildHtmlViewer();
		
	}
	
	/**
	 * 返回转化后经base64编码的报表数据
	 * 
	 * @return
	 */
	public ByteArrayOutputStream outEncodeData()
	{
		if(ReportLog.infoEnabled)ReportLog.log("Starting bind reports.");
		// Builds only when bound is false; the extension then receives the HTML page, and its
		// exceptions are ignored.
		if(!bound)
             buildReportZip();
		if(userExpand != null)
		{
			try
			{
				userExpand.outpreparedReporttoHtml(getoutHtmlFileData());
			}
			catch(Exception e)
			{
				
			}
		}
		if(ReportLog.debugEnabled)ReportLog.log("=====================Begin Out Data=======================");
		if(ReportLog.debugEnabled)ReportLog.log(outputStream.toString());
		if(ReportLog.debugEnabled)ReportLog.log("=====================End   Out Data=======================");
	    if(ReportLog.infoEnabled)ReportLog.log("Reports bind finished.");
		return outputStream;
	}
	
	private boolean hasAutoRunReports()
	{
		// True as soon as any loaded report has an autorun mode above 0.
		boolean autoRun = false;
		Iterator iterator = reports.values().iterator();
		while (iterator.hasNext())
		{
			MaxReport rep = (MaxReport) iterator.next();
			if(rep.getAutoRunMode() > 0)
				autoRun = true;
			if(autoRun)
				break;
		}
		return autoRun;
	}
	private void bindReportsToFiles(ByteArrayOutputStream bout) throws Exception
	{
		//bout,转化后的报表数据流
		String tempVer = new StringBuffer().append(new Long(System.currentTimeMillis()).toString().substring(5)).append(new Double(Math.random()).toString().substring(2, 5)).toString();
		// Callers reach this only when hasAutoRunReports found a report, so the map is not empty;
		// the first report's directory holds the temporary zip.
		MaxReport report = getFirstReport();
		String dirPath = report.getReportDirectory();
		File destDir = new File(dirPath);
		if(!destDir.exists())
			destDir.mkdir();
		// The full zip is written to disk so that its entries can be reread through ZipFile for
		// each report's stored file.
		String tempZip = new StringBuffer().append(dirPath).append("datatemp").append(tempVer).append(".tda").toString();
		FileOutputStream fout = new FileOutputStream(tempZip);
		fout.write(bout.toByteArray());
		fout.close();
		ZipFile zipFile = new ZipFile(tempZip);
		Iterator iterator = reports.values().iterator();
		
		while (iterator.hasNext())
		{
			report = (MaxReport) iterator.next();
			if(report.getAutoRunMode() > 0)
			{
				if(userExpand != null)
				{
					userExpand.PrepareReport = new SysReportInfo(report,0);
					// The after-hook can set the history id recorded for the file written below.
					userExpand.preparedReportAfter(report.getReportName());
					report.setHistoryId(userExpand.ReportHisid);
				}
				// Reports that were served from a ready stored file keep that file unchanged.
				if(isReportFileReady(report) && !runMode )
				{
					continue;
				}
				boolean isOne = report.getAutoRunType() == 1;
				// Unlike buildReportZip, this command is always declared and encoded as GB2312 and
				// covers only this one report.
				StringBuffer commandXml = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
				commandXml.append("<SysReports Sysversion=\"");
				commandXml.append(manager.getVersion());
				commandXml.append("\" InstanceID=\"");
				commandXml.append(instanceId);
				commandXml.append("\" HosAddress=\"");
				commandXml.append(ReportConfig.serverName);
				commandXml.append("\" Port=\"");
				commandXml.append(ReportConfig.serverPort);
				commandXml.append("\" ContextPath=\"");
				commandXml.append(ReportConfig.contextPath);
				commandXml.append("\" PageType=\"0\"");
				commandXml.append(" ServerError=\"false\"");
				commandXml.append(" ProductType=\"");
				commandXml.append(manager.getProductType());
				commandXml.append("\" >");
				commandXml.append("<Reports>");
				commandXml.append(report.toReportXml());
				
				StringBuffer paramXml = new StringBuffer("");
				StringBuffer funcXml = new StringBuffer("");
				paramXml.append(buildControlParamsXml());
				paramXml.append(buildReportParamsXml(report));
				funcXml.append(buildFunctionsXml(report));
				commandXml.append("</Reports>");
				commandXml.append("<DataSourceSets>");
				String filePath = getReportFilePath(report);
				String entryName = new StringBuffer().append(report.toString()).append(reportDataExt).toString();
				
				// Overwrites the stored file at the same path that isReportFileReady checks, so
				// the next run can reuse it.
				FileOutputStream fout2 = new FileOutputStream(filePath);
				ZipOutputStream zipOut = new ZipOutputStream(fout2);
				// A report that produced no .yrf entry, for example one of a type other than 0,
				// simply gets no definition entry.
				copyZipEntry(zipFile,zipOut,entryName);
				
				report.firstDataSource();
				while (true)
				{
					if (report.isDataSourceEnd())
						break;
					String name = report.getDataSourceName();
					if(name != null)
						name = name.toLowerCase();
					String dataname = new StringBuffer().append(name).append(xmlFileExt).toString(); 
					DataSourceFace ds = (DataSourceFace) dataSources.get(name);
					// Only sources whose XML was written to the temporary zip, which means mode 1
					// sources, are copied; the definitions of all of this report's sources are
					// still listed.
					copyZipEntry(zipFile,zipOut,dataname);
					commandXml.append(ds.SourceToXml());
					report.nextDataSource();
				}
				commandXml.append("</DataSourceSets>");
				commandXml.append("<Params>");
				commandXml.append(paramXml);
				commandXml.append("</Params>");
				commandXml.append("<Functions>");
				commandXml.append(funcXml);
				commandXml.append("</Functions>");
				commandXml.append("</SysReports>");
				//处理命令集
	            ByteArrayOutputStream stream = new ByteArrayOutputStream();
	            stream.write(commandXml.toString().getBytes("GB2312"));
	            ByteArrayInputStream bait = new ByteArrayInputStream(stream.toByteArray());
	            ZipEntry commandentry = new ZipEntry("ReportCommands.xml"); 
	            
	         
	            zipOut.putNextEntry(commandentry);
	            
	            byte[] buffer1 = new byte[1024] ; 
	            int len;
	            while ((len = bait.read(buffer1)) != -1)
	            {
	            	zipOut.write(buffer1, 0, len); 
	            } 
	            bait.close(); 
	            
	            zipOut.close();
	            fout2.close();
	            
	            
	            if(isOne)
	            	SysReportTool.reportAutoBind(filePath);
			}
		}
		// The temporary zip is closed and deleted only after every report has been written.
		zipFile.close();
		File delRs = new File(tempZip);
		delRs.delete();
	}
	public void UseRequest(boolean value)
	{
		this.useRequest = value;
	}
	/**
	 * 绑定报表引擎到request或session
	 * 
	 * 
	 */
	public void BindReports()
	{
			// Stores this engine under a fixed attribute name, in request scope or, by default, in
			// the session; getSession() creates a session if none exists.
			if(useRequest)
		       request.setAttribute("Session_Sys_Report_InstanceEngine", this);
			else
			{
			   HttpSession session =  request.getSession();
			   session.setAttribute("Session_Sys_Report_InstanceEngine", this);
			}
		
	}
	
	
	/**
	 * 返回转化后的字符
	 * 
	 * @return
	 */
	public StringBuffer toStringBuffer()
	{
		StringBuffer resultBuffer = new StringBuffer("");
		ByteArrayOutputStream bt = null;
		// Base64 output is plain ASCII, so the default-charset conversion keeps it intact.
		if(outputReady)
             bt = outputStream;
		else
			 bt = outEncodeData();
		if (bt != null)
			resultBuffer.append(bt.toString());
		return resultBuffer;
	}
	
	/**
	 * 返回保存报表数据的字节流
	 * 
	 * @return
	 */
	public ByteArrayOutputStream getoutEncodeData()
	{
		if(outputReady)
            return outputStream;
		else
            return outEncodeData();
		
	}
	
	public void setParams(SysReportsParamsFace value)
	{
		params = value;
	}
	public SysReportsParamsFace getReportEngineParams()
	{
		return params;
	}
	/**
	 * 初始化客户端请求的信息
	 * 
	 */
	public void initRequestInfo()
	{
		if (request != null)
		{
			// These are static ReportConfig fields, shared across engines; each engine built with
			// a request overwrites them, and they feed every command header and the viewer URL.
			ReportConfig.serverName = request.getServerName();
			hostBytes = ReportConfig.serverName.getBytes();
			ReportConfig.serverPort = Integer.toString(request.getServerPort());
			String context = request.getContextPath();
			// A root context "/" is stored as empty, so joined paths do not get a double slash.
			if(context.equalsIgnoreCase("/"))
				context = "";
			if (context == null)
				context = "";
			ReportConfig.contextPath = context;
			remoteAddress = request.getRemoteAddr();
		}
		if(remoteAddress == null || remoteAddress.length() <= 0)
		    remoteAddress = ReportConfig.serverName;
		if(remoteAddress == null)
			remoteAddress = "127.0.0.1";
		clientAddress = remoteAddress;
		remoteAddress = encoder.encode(remoteAddress.getBytes());
		// The base64 form is compared; when no allowed address is configured, every client is
		// allowed.
		if(ReportConfig.allowedAddress != null)
		    ipAllowed = ReportConfig.allowedAddress.equalsIgnoreCase(remoteAddress);
		else
			ipAllowed = true;
		
		ReportConfig.initLocalMachine();
		if(ReportConfig.isTrialEdition())
		{
			// Trial edition overrides the result above: access depends only on the server name
			// matching the license's local value.
			ipAllowed = ReportConfig.serverName.equalsIgnoreCase(sessionState.license.getMaxReportLocal());
		}
	}
	
	
	public String getContextpath()
	{
		return ReportConfig.contextPath;
	}
	/**
	 * 設置字符集的編碼
	 * @param charset 原始字符集
	 * @param charsetCode 編碼後字符集
	 * @param chartype 渲染時候對應的編碼
	 */
	public void setChartsetEncode(String charset,String charsetCode,int chartype)
	{
		// Any chartype other than 1 or 2 is ignored.
		if(chartype == 1)
		{
			sourceCharset = charset;
			sourceCharsetCode = charsetCode;
		}
		else if(chartype == 2)
		{
			dataCharset = charset;
			dataCharsetCode = charsetCode;
		}
	}
	
	private MaxReport getFirstReport()
	{
		// Returns null for an empty map; this comes from iterating the map, which can differ from
		// currentReport after removeReport.
		MaxReport report = null;
		Iterator iterator = reports.values().iterator();
		if (iterator.hasNext())
		{
			report = (MaxReport) iterator.next();
		}
		return report;
	}
	/**
	 * 報表運行是否成功
	 * @return
	 */
	public boolean reportRunState()
	{
		return this.reportRunState;
	}
	public int getReportQueryTimeOut()
	{
		return this.reportQueryTimeOut;
	}
	
	public void setReportQueryTimeOut(int timeout)
	{
		// Zero or negative values are ignored; for example, 0 keeps the factory default.
		if(timeout > 0)
			this.reportQueryTimeOut = timeout;
	}
}
