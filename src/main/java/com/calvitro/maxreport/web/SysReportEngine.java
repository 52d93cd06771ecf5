/*
 * Collects reports and their SQL data sources, then packs report definitions, data as XML and a
 * ReportCommands.xml manifest into one zip, which is transformed and Base64-encoded into
 * outputBuffer and wrapped in an HTML viewer page. insertReport goes through loadReport, which
 * registers the report in reports and each of its data records as a SqlDataSource through
 * insertDataSource. setParams supplies parameter values, and outEncodeData, getoutEncodeData or
 * toStringBuffer then run buildReportBundle. That method calls writeReportEntries,
 * writeDataSourceEntry, autoBindReports and buildViewerHtml in that order. The outputReady flag
 * records whether the buffers already hold a finished result. Host, port and context path live in
 * static AppInfo fields shared by every engine.
 */
package com.calvitro.maxreport.web;

import com.calvitro.maxreport.model2.FunctionInfo;
import com.calvitro.maxreport.model2.ProjectInfo;
import com.calvitro.maxreport.model2.ParamInfo;
import com.calvitro.maxreport.model2.ReportCache;
import com.calvitro.maxreport.model2.Report;
import com.calvitro.maxreport.model2.DataRecord;
import com.calvitro.maxreport.model2.ReportManager;
import com.calvitro.maxreport.model2.ReportProject;
import com.calvitro.maxreport.util.Log;
import com.calvitro.report.datasource.sql.SqlDataSource;
import com.calvitro.archive.ByteArrayTransform;
import com.calvitro.archive.AppInfo;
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
 * <p>
 * 类SysReportEngine 用于数据报表服务，管理报表及数据源
 * </p>
 */
public class SysReportEngine implements SysReportEngineFace, Serializable {
  /**
   * Keyed by report.getReportName(). The first value its iterator yields is what getFirstReport
   * returns.
   */
  private Map reports = null; //报表集合
  private Map reportCache = new MaxLinkedHashMap();
  private HttpServletRequest request = null; //Request请求
  private HttpServletResponse response = null; //Response响应
  /**
   * Keyed by dataSource.toString(); the lookup methods lowercase the name before using it as a
   * key.
   */
  private Map dataSources = null; //数据源
  /**
   * Used by autoBindReports and writeReportEntries as the extension for a prepared flat report
   * file in run mode 1.
   */
  private String flatReportExt = ".yhp"; //平面报表扩展名
  /**
   * Extension of the report entry inside a zip; writeReportEntries and autoBindReports build the
   * entry name as report.toString() plus this.
   */
  private String packedReportExt = ".yrf"; //紧凑格式报表的扩展名
  private String xmlExt = ".xml";
  private String sqlExt = ".sql";
  /**
   * Extension of the prepared data file for reports whose run mode is not 1; see
   * getReportFilePath.
   */
  private String dataExt = ".yhd"; //填充实体的扩展名
  private SysReportsParamsFace params = null; //报表参数接口
  private ReportManager reportFactory = ReportManager.getInstance();
  private ReportCache cache = null;
  /**
   * Four characters of the millisecond clock (indexes 9 to 12) followed by three digits of a
   * random fraction. For example, 1700000012345 and 0.4817 give "2345" + "481" = "2345481". The
   * value is written as InstanceID in every manifest.
   */
  private String instanceId = new StringBuffer().append(new Long(System.currentTimeMillis()).toString().substring(9, 13))
                              .append(new Double(Math.random()).toString().substring(2, 5)).toString(); //instance id
  /**
   * Shared Base64 encoder for the client address, error messages and the finished zip.
   */
  private BASE64Encoder encoder = new BASE64Encoder(); //编码方式
  private byte[] hostBytes = null; //host Address
  /**
   * Chooses where BindReports stores the engine: request attribute when true, session attribute
   * when false.
   */
  private boolean useRequest = false; //使用request
  /**
   * Raw address until initRequestInfo runs, then replaced by its Base64 form; clientIp keeps the
   * raw value.
   */
  public String encodedClientIp = ""; //编码后的客户ip地址
  public String clientIp = "";
  /**
   * When false in a trial edition, buildReportBundle refuses to build and returns an error
   * manifest.
   */
  private boolean localAccess = false; //本地访问
  /**
   * When true, writeReportEntries and autoBindReports never reuse prepared report files; every
   * data source is run live.
   */
  private boolean runMode = false; //运行模式
  private ReportEngineUserExpand engineUserExpand = null; //扩展Engine
  /**
   * outEncodeData only builds the bundle while this is false.
   */
  private boolean bound = false; //绑定
  /**
   * Set true at the end of buildReportBundle. After that, getoutEncodeData, toStringBuffer and
   * getoutHtmlFileData return the buffers without rebuilding.
   */
  private boolean outputReady = false; //输出已准备
  /**
   * Receives the Base64 text of the transformed zip; buildViewerHtml embeds its bytes into the
   * page.
   */
  private ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream(); //输出缓冲
  private ByteArrayOutputStream htmlBuffer = new ByteArrayOutputStream(); //Html缓冲
  private String reportSourceEncoding = null; //报表源编码
  private String reportTargetEncoding = null; //报表目标编码
  private String dataSourceSourceEncoding = null; //数据源源编码
  private String dataSourceTargetEncoding = null; //数据源目标编码
  /**
   * True when the most recent buildReportBundle finished without a server error.
   */
  private boolean reportRunState = false; //报表运行状态
  /**
   * Passed to every mode-1 data source right before its SQL runs; setReportQueryTimeOut keeps it
   * positive.
   */
  private int queryTimeOut = ReportInitPathFactory.defaultQueryTimeOut; //查询超时
  /**
   * The first non-null report handed to loadReport. Its project display name becomes the
   * manifest's DisplayName attribute.
   */
  private Report defaultReport = null; //默认报表

  /**
   * Must run before any report or data source is inserted, because both maps start as null. The
   * first constructor also runs it before initRequestInfo, which reads cache in the trial-edition
   * branch.
   */
  private void initDefaults() {
    reportSourceEncoding = ReportInitPathFactory.reportSourceEncoding; //初始化报表源编码
    reportTargetEncoding = ReportInitPathFactory.reportTargetEncoding; //初始化报表目标编码
    dataSourceSourceEncoding = ReportInitPathFactory.dataSourceSourceEncoding;
    dataSourceTargetEncoding = ReportInitPathFactory.dataSourceTargetEncoding;
    reports = new MaxLinkedHashMap(); //报表集合
    dataSources = new MaxLinkedHashMap(); //数据源集合
    cache = ReportCache.getInstance();
  }

  /**
   * No request is stored, so initRequestInfo falls back to AppInfo.hostAddress or the loopback
   * literal for the client address.
   */
  public SysReportEngine() {
    this.runMode = false;
    this.localAccess = false;
    initUserExpand(); //初始化UserExpand
    initDefaults(); //初始化
    initRequestInfo(); //初始化请求信息
    outputReady = false;
  }
  
  /**
   * 传入运行模式构造报表引擎
   * @param mode 运行模式
   * 运行模式0为本地调用，1为服务运行
   */
  public SysReportEngine(int mode) {
	  if (Log.isInfoEnabled) {
	      Log.logMessage(new StringBuffer().append("Starting report engine;the mode of running:").append(mode).toString());
	  }
	  
	  // Only mode 1 selects server mode; 0 and any other value give local mode. localAccess copies
	  // the result. This constructor skips initRequestInfo, so clientIp stays empty and AppInfo is
	  // left as it was.
	  if (mode == 0){
		  this.runMode = false;//mode为0，运行模式为本地
	  }else if (mode == 1){
		  this.runMode = true;//mode为1，运行模式为服务器模式
	  }else{
		  this.runMode = false;
	  }
	  
	  this.localAccess = this.runMode;
	  initUserExpand(); //初始化UserExpand
	  initDefaults(); //初始化
      outputReady = false;
  }
  
  /**
   * 请求和响应，构造报表引擎
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   */
  public SysReportEngine(HttpServletRequest request, HttpServletResponse response) {
    if (Log.isInfoEnabled) {
      Log.logMessage("Starting report engine.");
    }
    this.runMode = false; //本地模式
    this.request = request; //接收到的Request请求
    this.response = response; //接收到的Response响应
    initUserExpand(); //初始化UserExpand
    initDefaults(); //初始化数据
    initRequestInfo(); //初始化请求信息
    outputReady = false;
  }

  /**
   * Creates the configured extension class by reflection through its no-argument constructor. Any
   * failure leaves engineUserExpand null, for example a missing or null class name or a failing
   * constructor. An object of the wrong type also leaves it null, and every later hook is then
   * skipped.
   */
  private void initUserExpand() {
    try {
      String engineClassName = ReportInitPathFactory.engineUserExpandClass;
      if (Log.isInfoEnabled) {
        Log.logMessage(new StringBuffer().append("EngineUserExpand Class:").append(engineClassName).toString());
      }
      Class engineClass = Class.forName(engineClassName);
      Object engineObject = engineClass.newInstance();
      if (engineObject instanceof ReportEngineUserExpand) {
        engineUserExpand = (ReportEngineUserExpand) engineObject;
      }

    } catch (Exception e) {
      engineUserExpand = null;
    }
  }

  /**
   * Walks the report's data records and registers each one as a SqlDataSource. Mode 1 means run
   * the SQL live. For auto-run reports the mode is 3 when the report's run mode is 1 and 2
   * otherwise. writeReportEntries later copies mode-2 data from a prepared zip and drops mode-3
   * sources. An exception stops the walk and is only logged; sources registered before it stay in
   * dataSources and the report is not added.
   */
  private void loadReport(Report report, String reportName) {
    outputReady = false;
    if (report != null) {
      // Set before the data sources are walked, so it keeps the first report even if loading that
      // report later fails.
      if (defaultReport == null) {
        defaultReport = report;
      }
      //recursion data source by report
      try {
        report.firstDataSource();
        while (!report.isDataSourceEof()) {
          DataRecord record = report.getDataRecord();
          if (record != null) {
            DataSourceFace dataSource = new SqlDataSource(report.getProjectName(), record);
            dataSource.setSourceMode(1);
            if (report.getAutoRunMode() > 0) {
              if ( (report.getRunMode() == 1)) {
                dataSource.setSourceMode(3);
              } else {
                dataSource.setSourceMode(2);
              }
            }
            // Type 1 sets the report encodings and type 2 the data source encodings, the same
            // numbering that setChartsetEncode uses.
            dataSource.setChartsetEncode(reportSourceEncoding, reportTargetEncoding, 1);
            dataSource.setChartsetEncode(dataSourceSourceEncoding, dataSourceTargetEncoding, 2);
            if (Log.isInfoEnabled) {
              Log.logMessage(new StringBuffer().append("The mode of data source:").append(dataSource.getSourceMode()).toString());
            }
            if (Log.isWarnEnabled) {
              Log.logMessage(new StringBuffer().append("The coding of report data source:").append(reportSourceEncoding).append(" ->").append(
                  reportTargetEncoding).
                                 toString());
            }
            // A source already registered by another report is replaced only under the rule in
            // insertDataSource.
            insertDataSource(dataSource);
          }
          report.nextDataSource();
        }
        // Counts toward the periodic cache reload in buildReportBundle, which fires once loadCount
        // exceeds 10.
        reports.put(report.getReportName(), report);
        if (Log.isWarnEnabled) {
          Log.logMessage(new StringBuffer().append("Load report success:").append(reportName).toString());
        }
        AppInfo.loadCount++;
      } catch (Exception e) {
        Log.logMessage(new StringBuffer().append("Load report:").append(reportName).append(" error:").append(e).toString());
      }
    } else {
      Log.logMessage(new StringBuffer().append("ill report name:").append(reportName).toString());
    }
  }

  /**
   * 由报表向引擎增加报表
   *param projectName String
   *param reportName String
   */
  public void insertReport(String projectName, String reportName) {
    // An empty name is logged and ignored. With a project name the report is looked up in that
    // project; without one, the lookup is global through the single-argument overload.
    if ( (reportName == null) || (reportName.length() <= 0)) {
      Log.logMessage(new StringBuffer().append("ill report name:").append(reportName).toString());
      return;
    }
    if ( (projectName != null) && (projectName.length() > 0)) {
      ReportProject project = reportFactory.getProject(projectName);
      loadReport(project.getReport(reportName), reportName);
    } else {
      insertReport(reportName);
    }
  }

  /**
   * 由报表向引擎增加报表
   *param reportName String
   */
  public void insertReport(String reportName) {
    if ( (reportName == null) || (reportName.length() <= 0)) {
      Log.logMessage(new StringBuffer().append("ill report name:").append(reportName).toString());
      return;
    }
    loadReport(reportFactory.findReport(reportName), reportName);
  }

  /**
   * 由引擎删除指定报表
   *param reportName String
   */
  public void removeReport(String reportName) {
    if ( (reportName == null) || (reportName.length() <= 0)) {
      return;
    }
    // Lowercased before removal, so only keys that were stored in lowercase can match.
    reportName = reportName.toLowerCase();
    reports.remove(reportName);
  }

  /**
   * 由引擎获取指定报表
   *param reportName String
   *return SysReportInfo
   */
  public SysReportInfo getReport(String reportName) {
    // An empty name gives a SysReportInfo with a null report and flag 0. Otherwise the flag is 1
    // even when no report is found and the wrapped report is null.
    if ( (reportName == null) || (reportName.length() <= 0)) {
      return new SysReportInfo(null, 0);
    }
    reportName = reportName.toLowerCase();
    return new SysReportInfo((Report) reports.get(reportName), 1);
  }

  /**
   * 由报表向引擎增加数据
   *param dataSource DataSourceFace
   */
  public void insertDataSource(DataSourceFace dataSource) {
    // Keeps the lowest source mode for each name: the new source replaces an existing one only
    // when its mode is less than or equal to the old mode. For example, an existing mode 2
    // replaced by a new mode 1 gives 1; an existing 1 met by a new 3 stays 1. A source shared by a
    // live report and an auto-run report is therefore run live.
    if (dataSource == null) {
      return;
    }
    DataSourceFace dsin = (DataSourceFace) dataSources.get(dataSource.toString());
    boolean insert = dsin == null;
    if (!insert) {
      insert = dataSource.getSourceMode() <= dsin.getSourceMode();
    }
    if (insert) {
      dataSources.put(dataSource.toString(), dataSource);
    }
  }

  /**
   * 由引擎删除指定数据
   *param name String
   */
  public void removeDataSource(String name) {
    if ( (name == null) || (name.length() <= 0)) {
      return;
    }
    // Lowercased to match the keys, so mixed-case names given by callers still resolve.
    name = name.toLowerCase();
    dataSources.remove(name);
  }

  /**
   * 由引擎获取数据
   *param name String
   *return DataSourceFace
   */
  public DataSourceFace getDataSource(String name) {
    if ( (name == null) || (name.length() <= 0)) {
      return null;
    }
    name = name.toLowerCase();
    return (DataSourceFace) dataSources.get(name);
  }

  /**
   * 从数据填充ResultSet到数据源
   *param name String
   *param rs ResultSet
   */
  public void loadFromResultSet(String name, ResultSet rs) {
    // An unknown name does nothing; no error is raised.
    DataSourceFace dataSource = getDataSource(name);
    if (dataSource == null) {
      return;
    }
    dataSource.loadFromResultSet(rs);
  }

  /**
   * 从数据填充ＸＭＬ数据到数据源
   *param name String
   *param filename String
   */
  public void loadFromXmlFile(String name, String filename) {
    DataSourceFace dataSource = getDataSource(name);
    if (dataSource == null) {
      return;
    }
    dataSource.loadFromXmlFile(filename);
  }
  /**
   * 生成报表参数的XML
   * 
   * @param report Report
   * @return StringBuffer
   */
  private StringBuffer buildParamsXml(Report report) {
    // Overwrites every parameter's value with the one from params before serialising it. When
    // params is null, every value becomes the empty string. An exception ends the walk but keeps
    // what was already appended.
    StringBuffer buffer = new StringBuffer("");
    try {
      report.firstParam();
      while (!report.isParamEof()) {
      	//获取当前的参数对象
        ParamInfo param = report.getParam();
        String value = "";
        if (params != null) {
          value = params.getParamValue(param.getName(),false);
        }
        param.setValue(value);
        buffer.append(param.toXml()); //输出为XML
        report.nextParam();
      }
    } catch (Exception e) {
      Log.logMessage(new StringBuffer().append("ill parameter:").append(e).toString());
    }
    return buffer;
  }

  /**
   * Emits every request parameter whose lowercased name starts with report_control as a Param
   * element with Type 2. For example, "Report_Control_Page" is emitted with
   * Name="report_control_page". Its value is looked up with getReportparam using that lowercased
   * name and inserted as it stands.
   */
  private StringBuffer buildControlParamsXml() {
    StringBuffer buffer = new StringBuffer("");
    if (this.params == null) {
      return buffer;
    }
    Enumeration en = this.params.getParamNames();
    while (en.hasMoreElements()) {
      String key = (String) en.nextElement();
      if ( (key != null) && (key.length() > 0)) {
        key = key.toLowerCase();
        if (key.startsWith("report_control")) {
          String value = this.params.getReportparam(key);
          buffer.append("<Param");
          buffer.append(" Name=\"");
          buffer.append(key);
          buffer.append("\"");
          buffer.append(" DisplayName=\"");
          buffer.append("ControlParams");
          buffer.append("\"");
          buffer.append(" Type=\"");
          buffer.append("2");
          buffer.append("\"");
          buffer.append(" Value=\"");
          buffer.append(value);
          buffer.append("\"");
          buffer.append(" />");
        }
      }
    }
    return buffer;
  }

  /**
   * Serialises every function of the report in order; on an exception the functions gathered so
   * far are still returned.
   */
  private StringBuffer buildFunctionsXml(Report report) {
    StringBuffer sb = new StringBuffer("");
    try {
      report.firstFunction();
      while (!report.isFunctionEof()) {
        FunctionInfo function = report.getFunction();
        sb.append(function.toXml());
        report.nextFunction();
      }
    } catch (Exception e) {
      Log.logMessage(new StringBuffer().append("ill function:").append(e).toString());
    }
    return sb;
  }
  /**
   * 获取报表数据文件的全路径
   * @param report Report
   * @return String
   */
  private String getReportFilePath(Report report) {
    // Joins the data path, report.toString(), an optional postfix and an extension chosen by run
    // mode. For example, "/data/" + "sales" + "_a" with run mode 1 gives "/data/sales_a.yhp"; any
    // other run mode gives "/data/sales_a.yhd".
    String filepath = new StringBuffer().append(report.getDataPath()).append(report.toString()).toString();
    if ( (report.getFilePostfix() != null) && (report.getFilePostfix().length() > 0)) {
      filepath = new StringBuffer().append(filepath).append(report.getFilePostfix()).
          toString();
    }
    boolean runmode = (report.getRunMode() == 1);//运行模式为1或者其他
    if (runmode) {
      filepath = new StringBuffer().append(filepath).append(flatReportExt).toString();
    } else {
      filepath = new StringBuffer().append(filepath).append(dataExt).toString();
    }
    return filepath;
  }
  /**
   * 检查报表是否自动运行，并且已有可用的报表数据文件
   * 
   * @param report Report
   * @return boolean
   */
  private boolean isReportAvailable(Report report) {
                                                           
    // True only when all of these hold: the report auto-runs, the report path is available, the
    // prepared file from getReportFilePath exists, and, for auto-run mode 2, the report's cache is
    // still valid. For other positive modes an existing file is enough.
    boolean have = report.getAutoRunMode() > 0;//判断报表当前的自动运行模式
    if (!have) {
      return have;
    }
    if (!ReportInitPathFactory.reportPathAvailable) {
      Log.logMessage(new StringBuffer().append(
          "Autorun was canceled because can not get the path of report.report:")
                     .append(report.getReportName())
                     .append("mode of run:").append(report.getAutoRunMode())
                     .append(":").append(report.getRunMode())
                     .
                     toString());
      return false;
    }
    String filePath = getReportFilePath(report);
    File file = new File(filePath);
    have = file.exists();
    if (!have) {
      return have;
    }
    if (report.getAutoRunMode() == 2) { //if 自动运行模式为2
      return report.isCacheValid();
    } else {
      return have;
    }
  }
  
  /**
   * 复制Zip的内容
   * @param entryName String
   * @param zipOut ZipOutputStream
   * @param zipFile ZipFile
   * @throws Exception
   */
  private void copyZipEntry(ZipFile zipFile, ZipOutputStream zipOut, String entryName) throws Exception {
    // Copies one entry under the same name in 1 KB chunks. A null name or an entry missing from
    // the source zip is skipped silently. The next putNextEntry on zipOut closes the entry written
    // here.
    if (entryName == null) {
      return;
    }
    ZipEntry zipEntry = null;
    InputStream fis = null;
    zipEntry = zipFile.getEntry(entryName); //getZipEntry
    if (zipEntry != null) {
      zipOut.putNextEntry(new ZipEntry(entryName));
      fis = zipFile.getInputStream(zipEntry);
      byte[] b = new byte[1024];
      int cut;
      while ( (cut = fis.read(b)) != -1) {
        zipOut.write(b, 0, cut);
      }
      fis.close();
    }
  }
  
  /**
   * 将报表及其数据文件写入Zip输出流
   * @param zipOut ZipOutputStream
   * @param report Report
   * @throws Exception
   */
  private void writeReportEntries(ZipOutputStream zipOut, Report report) throws Exception {
    // Only report type 0 is written; other types add nothing to the zip. When license data is
    // present, any cache state other than 190 aborts the whole bundle with the cache's state
    // message.
    if (report.getReportType() != 0) {
      return;
    }
    if (cache.licenseData != null && cache.state != 190) {
      throw new Exception(cache.stateMessage);
    }
    
    // Lets the extension object inspect an auto-run report before packing. Its decisions on
    // cached-report use and the history id are copied into the report.
    if ( (report.getAutoRunMode() > 0) && (engineUserExpand != null)) {
    	engineUserExpand.PrepareReport = new SysReportInfo(report, 0);
    	//report当前对象传过去
    	engineUserExpand.preparedReportBefore(report.getReportName());
    	report.setUseCacheReport(engineUserExpand.useCachereport);
    	report.setReportHisid(engineUserExpand.ReportHisid);
    }

    String entryName = new StringBuffer().append(report.toString()).append(packedReportExt).toString();
    report.setLoadState(0);
    boolean runmode = (report.getRunMode() == 1);
    // A prepared file is reused only when it is available and the engine is not in run mode;
    // otherwise the raw report definition is packed and its data run live.
    boolean datagodata = isReportAvailable(report) && !this.runMode;
    if (Log.isInfoEnabled) {
      Log.logMessage(new StringBuffer().append("report:").append(report.getReportName()).append(";mode of run:").append(datagodata).toString());
    }
    ZipFile zipFile = null;
    if (datagodata) {
      // Run mode 1 keeps the prepared file flat, so the whole file goes in as <name>.yhp with load
      // state 2. Other modes keep it as a zip, from which only the <name>.yrf entry is copied.
      if (runmode) { //if 运行模式1
        report.setLoadState(2);
        String reportFileName = getReportFilePath(report); //report filepath
        FileInputStream in = new FileInputStream(reportFileName); //open file stream
        entryName = new StringBuffer().append(report.toString()).append(flatReportExt).toString();
        ZipEntry zipEntry = new ZipEntry(entryName);
        zipOut.putNextEntry(zipEntry);
        byte[] b = new byte[1024];
        int cut;
        //read report data to zip
        while ( (cut = in.read(b)) != -1) {
          zipOut.write(b, 0, cut);
        }
        in.close();
      } else {
        String reportFileName = getReportFilePath(report); //report filepath
        zipFile = new ZipFile(reportFileName);
        copyZipEntry(zipFile, zipOut, entryName);
      }
    } else {
      if (Log.isInfoEnabled) {
        Log.logMessage(new StringBuffer().append("copy report file:").append(report.getReportFileName()).toString());
      }
      // The raw definition is packed under the .yrf entry name with load state left at 0, and
      // cached-report use is switched off.
      report.setUseCacheReport(false);
      InputStream in = null;
      if (!ReportInitPathFactory.reportPathAvailable) {
        throw new Exception(new StringBuffer().append("can not load report file:").append(report.getReportFileName()).toString());
      }
      in = new FileInputStream(report.getReportFileName());
      ZipEntry zipEntry = new ZipEntry(entryName);
      zipOut.putNextEntry(zipEntry);
      byte[] b = new byte[1024];
      int cut;
      while ( (cut = in.read(b)) != -1) {
        zipOut.write(b, 0, cut);
      }
      in.close();
    }

    // Data sources are looked up by lowercased name, so they must already have been registered by
    // loadReport.
    report.firstDataSource();
    while (!report.isDataSourceEof()) {
      String dataSourceId = report.getDataSourceName(); //当前数据源的名称
      if (dataSourceId != null) {
        dataSourceId = dataSourceId.toLowerCase();
      }
      String dataXmlName = new StringBuffer().append(dataSourceId).append(xmlExt).toString();
      DataSourceFace dataSource = (DataSourceFace)this.dataSources.get(dataSourceId);
      // When reusing a packed zip, mode-2 sources get their XML copied from it. When reusing a
      // flat file, mode-3 sources are removed, so writeDataSourceEntry never runs them and
      // DataSourceSets omits them. Without reuse, every source is forced to mode 1 so its SQL
      // runs.
      if (datagodata) {
        if (!runmode) {
          if (dataSource.getSourceMode() == 2) { //if data source mode is 2
            copyZipEntry(zipFile, zipOut, dataXmlName);
          }
        } else {
          if (dataSource.getSourceMode() == 3) {
            dataSources.remove(dataSourceId);
          }
        }
      } else {
        dataSource.setSourceMode(1);
      }
      report.nextDataSource();
    }
    if (zipFile != null) {
      zipFile.close();
    }
  }

  /**
   * Only mode-1 sources are run and written. The extension class, if any, is wired to this engine
   * and params and called before and after the query. The SQL runs only if it has not run already,
   * with queryTimeOut applied. The XML is written as <name>.xml only when SourceDataToXml reports
   * success.
   */
  private void writeDataSourceEntry(ZipOutputStream zipOut, DataSourceFace dataSource) throws Exception {
    if (dataSource.getSourceMode() != 1) {
      return;
    }
    String entryName = null;
    DataSourceUserExpand expandClass = dataSource.getDataSourceExpandClass();
    if (expandClass!=null) {
      expandClass.DataEngine = dataSource;
      expandClass.ReportEngine = this;
      expandClass.ReportParams = this.params;
      if (Log.isInfoEnabled) {
        Log.logMessage(new StringBuffer().append("running datasource expand class:").append(expandClass).toString());
      }
      expandClass.SourceUserExpand();
    }
    if (Log.isInfoEnabled) {
      Log.logMessage(new StringBuffer().append("state of run SQL:").append(dataSource.isExecSQL()).toString());
    }
    if (!dataSource.isExecSQL()) {
      dataSource.setDataSourceQueryTimeOut(queryTimeOut);
      dataSource.execSQL(this.params);
    }
    if (expandClass!= null) {
      expandClass.DataSourceAfterExec();
    }
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    if (dataSource.SourceDataToXml(buffer)) {
      ByteArrayInputStream bin = new ByteArrayInputStream(buffer.toByteArray());
      entryName = new StringBuffer().append(dataSource.toString()).append(xmlExt).toString();
      ZipEntry zipEntry = new ZipEntry(entryName);
      zipOut.putNextEntry(zipEntry);
      byte[] b = new byte[1024];
      int cut;
      while ( (cut = bin.read(b)) != -1) {
        zipOut.write(b, 0, cut);
      }
      bin.close();
    }
  }
  /**
   * 生成报表数据包，其中的ReportCommands.xml结构：
   * 1、<SysReports> 是根节点
   * 2、SysReports <Reports>报表</Reports>
   * 3、SysReports <DataSourceSets>数据</DataSourceSets>
   * 4、SysReports <Params>参数</Params>
   * 5、SysReports <Functions>函数</Functions>
   */
  private ByteArrayOutputStream buildReportBundle() {
    // elapsedMinutes is whole minutes since the cache was loaded. For example, 1,500,000 ms
    // divided by 60,000 gives 25.
    cache.lastRunTime = System.currentTimeMillis();
    cache.elapsedMinutes = (int) ( (cache.lastRunTime - cache.loadTime)) / (1000 * 60);
    outputReady = false;
    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String recordTime = formater.format(new Date());
    String message = "";
    if (engineUserExpand != null) {
      engineUserExpand.ReportEngine = this;
      engineUserExpand.ReportParams = this.params; //报表参数
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream(); //构造字节输出流
    ZipOutputStream zipOut = new ZipOutputStream(bos); //Zip输出流
    // Without a configured local encoding, GB2312 is used. The same name goes into the XML
    // declaration and the byte conversion of the manifest, so they agree.
    String encoding = ReportInitPathFactory.localEncoding; //Local Encoding编码
    if ( (encoding == null) || (encoding.length() <= 0)) {
      encoding = "GB2312"; //encoding
    }
    StringBuffer sb = new StringBuffer(new StringBuffer().append("<?xml version=\"1.0\" encoding=\"").
                                       append(encoding).append("\" ?>").toString());
    sb.append("<SysReports");
    sb.append(" Sysversion=\"");
    sb.append(reportFactory.getSysVersion()); //SysVersion
    sb.append("\" InstanceID=\"");
    sb.append(instanceId);
    sb.append("\" HosAddress=\"");
    sb.append(AppInfo.hostAddress);
    sb.append("\" Port=\"");
    sb.append(AppInfo.port);
    sb.append("\" ContextPath=\"");
    sb.append(AppInfo.contextPath);
    sb.append("\" PageType=\"0\"");
    String firstReportname = "Default";
    if (this.defaultReport != null) {
      String porjectname = this.defaultReport.getProjectName();
      ProjectInfo project = null;
      try {
        project = this.reportFactory.getProjectInfo(porjectname);
      } catch (Exception e) {
        project = null;
      }
      if (project != null) {
        firstReportname = project.getDisplayName();
      }
    }
    sb.append( (new StringBuffer().append(" DisplayName=\"").append(firstReportname).append("\"")).
              toString());
    // Copies the header up to DisplayName before ServerError is appended. A failure can then reuse
    // it with ServerError="true" and an ErrorMessage body instead of the normal content.
    StringBuffer errorBuffer = new StringBuffer(""); //errorBuffer
    errorBuffer.append(sb);
    sb.append(" ServerError=\"false\"");
    sb.append(" ProductType=\"");
    sb.append(reportFactory.getProductType());
    sb.append("\" >");
    boolean serverError = false;
    Report report = null;
    try {
      // A trial edition refuses any access that initRequestInfo did not mark as local.
      if (AppInfo.isTrialEdition() && ! (localAccess)) {
        throw new Exception("Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !");
      }
      // One reload is tried when the cache state is not 190; if the state is still different, the
      // bundle fails with the cache's message.
      if (cache.state != 190) {
        cache.reload();
      }

      if (cache.state != 190) {
        throw new Exception(cache.stateMessage);
      }
      // Reloads the cache once more than 10 reports have been loaded and more than 20 minutes have
      // passed since load, then resets the counter.
      if ( (AppInfo.loadCount > 10) && (cache.elapsedMinutes > 20)) {
        cache.reload();
        AppInfo.loadCount = 0;
      }
      StringBuffer paramsBuffer = new StringBuffer(""); //parameters Set
      StringBuffer functionBuffer = new StringBuffer(""); //functions  Set
      //control params
      paramsBuffer.append(buildControlParamsXml());
      //控制参数值

      sb.append("<Reports>");
      // Reports are packed before data sources because writeReportEntries may drop mode-3 sources
      // or reset sources to mode 1. After the loop, report holds the last report; on failure it
      // holds the report being processed. The run log uses that value.
      java.util.Iterator iterre = reports.values().iterator();
      while (iterre.hasNext()) {
        report = (Report) iterre.next();
        writeReportEntries(zipOut, report);
        sb.append(report.getReportXml()); //构建报表
        //parameters
        paramsBuffer.append(buildParamsXml(report));
        functionBuffer.append(buildFunctionsXml(report));
      }
      sb.append("</Reports>");

      sb.append("<DataSourceSets>");
      // Iterates dataSources after the report loop, so it sees only the sources and modes that
      // loop left behind.
      iterre = dataSources.values().iterator();
      while (iterre.hasNext()) {
        DataSourceFace dataSource = (DataSourceFace) iterre.next();
        writeDataSourceEntry(zipOut, dataSource);
        sb.append(dataSource.SourceToXml());
      }
      sb.append("</DataSourceSets>");
      sb.append("<Params>");
      sb.append(paramsBuffer);
      sb.append("</Params>");
      sb.append("<Functions>");
      sb.append(functionBuffer);
      sb.append("</Functions>");
      sb.append("</SysReports>");
      // The run log records only the last report, with status 1 and the client address. On failure
      // the status is 0 and the exception message is appended to the address.
      if (report != null){
          this.cache.addRunLog(report.getReportName(),report.getReportDisplayName(),1, recordTime, clientIp);
      }
    } catch (Exception e) {
      serverError = true;
      errorBuffer.append(" ServerError=\"true\"");
      errorBuffer.append(" >");
      errorBuffer.append("<ErrorMessage>");
      String errorText = e.getMessage();
      message = errorText;
      if (errorText != null) {
        // The message is Base64-encoded from the platform default charset so that the XML text
        // holds no raw characters; a null message is written as "null".
        errorText = encoder.encode(errorText.getBytes());
      }
      errorBuffer.append(errorText);
      errorBuffer.append("</ErrorMessage>");
      errorBuffer.append("</SysReports>");
      if (report != null){
          this.cache.addRunLog(report.getReportName(),report.getReportDisplayName(),0, recordTime, new StringBuffer().append(this.clientIp).append("\n\n").append(e.getMessage()).toString());
      }
    }

    //return ZIP
    try {
    	//命令的输出流
      ByteArrayOutputStream commbis = new ByteArrayOutputStream();
      // The manifest is written last as ReportCommands.xml, after all report and data entries, and
      // is taken from errorBuffer when anything failed.
      if (!serverError) {
        commbis.write(sb.toString().getBytes(encoding));
      } else {
        commbis.write(errorBuffer.toString().getBytes(encoding));
      }
      ByteArrayInputStream bin = new ByteArrayInputStream(commbis.toByteArray());
      ZipEntry zipEntry = new ZipEntry("ReportCommands.xml");
      
      zipOut.putNextEntry(zipEntry);
      byte[] b = new byte[1024];
      int cut;
      while ( (cut = bin.read(b)) != -1) {
        zipOut.write(b, 0, cut);
      }
      bin.close();
      zipOut.close();
      if (Log.isInfoEnabled) {
        Log.logMessage("All success!");
      }
      // The zip bytes pass through ByteArrayTransform.transform before Base64 encoding into
      // outputBuffer.
      ByteArrayInputStream enter = new ByteArrayInputStream(ByteArrayTransform.
          transform(bos.toByteArray(), bos.size()));
      encoder.encodeBuffer(enter, outputBuffer);
      //auto run
      if (hasAutoRunReport()) {
        ByteArrayOutputStream bufferout = new ByteArrayOutputStream();
        bufferout.write(bos.toByteArray());
        autoBindReports(bufferout);
      }
      outputBuffer.close();
    } catch (Exception e) {
      Log.logMessage(new StringBuffer().append("run error:").append(e).toString());
    }
    // Runs even after a failure in the zip stage, which is only logged. outputReady therefore
    // becomes true in every case.
    buildViewerHtml(); //build html data
    outputReady = true;
    if (Log.isInfoEnabled) {
      Log.logMessage("Return data of request successfully.");
    }
    reportRunState = !serverError;
    if (engineUserExpand != null) {
      // The extension receives the first report and whether the build succeeded, plus the error
      // message on failure.
      engineUserExpand.PrepareReport = new SysReportInfo(getFirstReport(), 0);
      engineUserExpand.reportRunState(!serverError, message);
    }
    return outputBuffer;
  }

  /**
   * 生成嵌入报表查看器和编码后报表数据的HTML页面
   *
   * @return ByteArrayOutputStream
   */
  private ByteArrayOutputStream buildViewerHtml() {
    StringBuffer html = new StringBuffer("");
    try {
      html.append("<Html> <head> <title>report</title> </head>");
      html.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
      html.append("<table width=\"100%\" height=\"100%\">");
      html.append("<tr height=\"100%\"><td valign=\"top\">");
      html.append("<sysreport:ReportView />");
      html.append("<OBJECT ");
      html.append(" id=\"SysReportViewer\" "); //id
      html.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
      String cabPath = new StringBuffer().append("http://").append(AppInfo.hostAddress).toString();
      if (!"80".equalsIgnoreCase(AppInfo.port)) {
        cabPath = new StringBuffer().append(cabPath).append(":").append(AppInfo.port).toString();
      }
      cabPath = new StringBuffer().append(cabPath).append(AppInfo.contextPath).toString();
      html.append(new StringBuffer().append(" codebase=\"").append(cabPath).
          append("/sysreport/viewer/MaxReportViewer.cab#version=").
          append(ReportInitPathFactory.viewerVersion).append("\"").toString());
      html.append(" width=\"100%\" ");
      html.append(" height=\"100%\" ");
      html.append(">");
      html.append("  </OBJECT> ");
      //data,settings of report
      html.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
      // Converted with the platform default charset; outputBuffer must already hold the encoded
      // bundle at this point.
      htmlBuffer.write(html.toString().getBytes()); //write to htmlBuffer
      htmlBuffer.write(outputBuffer.toByteArray()); //write encode data
      html = new StringBuffer("");
      html.append("</textarea> ");
      //initialization
      html.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
      html.append(" try {");
      html.append("     document.SysReportViewer.InitApplication(window,document); ");
      html.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");

      html.append("  }catch(ex) {");
      html.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
      html.append("   window.close();");
      html.append("  }");
      html.append("</SCRIPT> ");

      //end viewer
      html.append("</td></tr></table></body></html>");
      htmlBuffer.write(html.toString().getBytes());
      htmlBuffer.close();
    } catch (Exception ex) {

    }
    return this.htmlBuffer;
  }

  /**
   * Before a bundle has been built, the page is made from whatever outputBuffer holds, which may
   * not contain report data yet.
   */
  public ByteArrayOutputStream getoutHtmlFileData() {
    if (outputReady) {
      return this.htmlBuffer;
    }
    return buildViewerHtml();
  }

  /**
   * 输出编码后的报表数据
   * @return ByteArrayOutputStream
   */
  public ByteArrayOutputStream outEncodeData() {
    // Builds the bundle unless bound is set, then passes the HTML page to the extension, ignoring
    // any exception from it. At info level the whole encoded output is logged.
    if (Log.isWarnEnabled) {
      Log.logMessage("Starting bind reports.");
    }
    if (!bound) {
      buildReportBundle();
    }
    if (this.engineUserExpand != null) {
      try {
        this.engineUserExpand.outpreparedReporttoHtml(this.getoutHtmlFileData());
      } catch (Exception exx) {

      }
    }
    if (Log.isInfoEnabled) {
      Log.logMessage("=====================Begin Out Data=======================");
    }
    if (Log.isInfoEnabled) {
      Log.logMessage(outputBuffer.toString());
    }
    if (Log.isInfoEnabled) {
      Log.logMessage("=====================End   Out Data=======================");
    }
    if (Log.isWarnEnabled) {
      Log.logMessage("Reports bind finished.");
    }
    return outputBuffer;
  }

  /**
   * True as soon as any loaded report has a positive auto-run mode.
   */
  private boolean hasAutoRunReport() {
    boolean result = false;
    Report report = null;
    java.util.Iterator iterre = reports.values().iterator();
    while (iterre.hasNext()) {
      report = (Report) iterre.next();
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
   * Writes the full bundle zip to a temporary file datatemp<digits>.tda in the first report's data
   * path, creating that directory if needed. The digits are the clock from its sixth character on
   * plus three random digits. Each auto-run report not served from a prepared file then gets its
   * own zip at getReportFilePath. That zip holds its .yrf entry, its data source XML copied from
   * the bundle, and a one-report manifest in GB2312. The temporary file is deleted at the end.
   */
  private void autoBindReports(ByteArrayOutputStream bufferout) throws Exception {
    String time = new StringBuffer().append(new Long(System.currentTimeMillis()).toString().substring(5)).
        append(new Double(Math.random()).
               toString().
               substring(2, 5)).
        toString();
    Report report = getFirstReport();
    String tdapath = report.getDataPath();
    File filepath = new File(tdapath); //if not exists data path ,create it
    if (!filepath.exists()) {
      filepath.mkdir();
    }
    tdapath = new StringBuffer().append(tdapath).
        append("datatemp").
        append(time).
        append(".tda").
        toString();
    FileOutputStream fout = new FileOutputStream(tdapath);
    fout.write(bufferout.toByteArray());
    fout.close();
    ZipFile zipFiled = new ZipFile(tdapath);
    java.util.Iterator iterre = reports.values().iterator();
    while (iterre.hasNext()) {
      report = (Report) iterre.next();
      if (report.getAutoRunMode() > 0) {
        if (this.engineUserExpand != null) {
          this.engineUserExpand.PrepareReport = new SysReportInfo(report, 0);
          this.engineUserExpand.preparedReportAfter(report.getReportName());
          report.setReportHisid(this.engineUserExpand.ReportHisid);
        }
        // Reports already served from a valid prepared file are not rewritten unless the engine is
        // in run mode.
        if (isReportAvailable(report) && !runMode) {
          continue;
        }
        boolean runmode = (report.getRunMode() == 1);
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
        sb.append("<SysReports");
        sb.append(" Sysversion=\"");
        sb.append(reportFactory.getSysVersion());
        sb.append("\" InstanceID=\"");
        sb.append(instanceId);
        sb.append("\" HosAddress=\"");
        sb.append(AppInfo.hostAddress);
        sb.append("\" Port=\"");
        sb.append(AppInfo.port);
        sb.append("\" ContextPath=\"");
        sb.append(AppInfo.contextPath);
        sb.append("\" PageType=\"0\"");
        sb.append(" ServerError=\"false\"");
        sb.append(" ProductType=\"");
        sb.append(reportFactory.getProductType());
        sb.append("\" >");
        sb.append("<Reports>");
        sb.append(report.getReportXml());
        StringBuffer paramsBuffer = new StringBuffer(""); //parameters Set
        StringBuffer functionBuffer = new StringBuffer(""); //functions  Set
        //control params
        paramsBuffer.append(buildControlParamsXml());
        paramsBuffer.append(buildParamsXml(report));
        functionBuffer.append(buildFunctionsXml(report));

        sb.append("</Reports>");

        sb.append("<DataSourceSets>");
        // For run modes other than 1, this zip uses the same entry names that writeReportEntries
        // copies from on a later build.
        String fileName = getReportFilePath(report);
        String entryName = new StringBuffer().append(report.toString()).append(packedReportExt).
            toString();
        FileOutputStream foutz = new FileOutputStream(fileName);
        ZipOutputStream zipOuted = new ZipOutputStream(foutz);
        copyZipEntry(zipFiled, zipOuted, entryName);
            report.firstDataSource();
        while (!report.isDataSourceEof()) {
          String dataTableName = report.getDataSourceName();
          if (dataTableName != null) {
            dataTableName = dataTableName.toLowerCase();
          }
          String dataXmlName = new StringBuffer().append(dataTableName).append(xmlExt).toString();
          DataSourceFace dataSource = (DataSourceFace) this.dataSources.get(dataTableName);
          copyZipEntry(zipFiled, zipOuted, dataXmlName);
          sb.append(dataSource.SourceToXml());
        report.nextDataSource();
      }
        sb.append("</DataSourceSets>");
        sb.append("<Params>");
        sb.append(paramsBuffer);
        sb.append("</Params>");
        sb.append("<Functions>");
        sb.append(functionBuffer);
        sb.append("</Functions>");
        sb.append("</SysReports>");
        ByteArrayOutputStream commbis = new ByteArrayOutputStream();
        commbis.write(sb.toString().getBytes("GB2312"));
        ByteArrayInputStream bin = new ByteArrayInputStream(commbis.toByteArray());
        ZipEntry zipEntry = new ZipEntry("ReportCommands.xml");
        zipOuted.putNextEntry(zipEntry);
        byte[] b = new byte[1024];
        int cut;
        while ( (cut = bin.read(b)) != -1) {
          zipOuted.write(b, 0, cut);
        }
        bin.close();
        zipOuted.close();
        foutz.close();
        // Only run-mode-1 files are handed to SysReportTool.reportAutoBind after the zip is
        // closed.
        if (runmode) {
          SysReportTool.reportAutoBind(fileName);
        }
      }
    }
    zipFiled.close();
    File delfile = new File(tdapath);
    delfile.delete();
  }

  public void UseRequest(boolean b) {
    useRequest = b;
  }

  /**
   * Stores this engine under the fixed attribute name Session_Sys_Report_InstanceEngine. A request
   * is required, so only the request-based constructor can use it.
   */
  public void BindReports() {
    if (useRequest) {
      request.setAttribute("Session_Sys_Report_InstanceEngine", this);
    } else {
      HttpSession hs = request.getSession();
      hs.setAttribute("Session_Sys_Report_InstanceEngine", this);
    }
  }

  /**
   * Returns the encoded bundle as text, building it first when needed; the bytes are read with the
   * platform default charset.
   */
  public StringBuffer toStringBuffer() {
    StringBuffer sab = new StringBuffer("");
    ByteArrayOutputStream bout = null;
    if (outputReady) {
      bout = outputBuffer;
    } else {
      bout = outEncodeData();
    }
    if (bout != null) {
      sab.append(bout.toString());
    }
    return sab;
  }

  public ByteArrayOutputStream getoutEncodeData() {
    if (this.outputReady) {
      return this.outputBuffer;
    }
    return outEncodeData();
  }

  /**
   * set ReportEngine Params
   *param newParams SysReportsParamsFace
   */
  public void setParams(SysReportsParamsFace newParams) {
    params = newParams;
  }

  /**
   * get ReportEngine Params
   *return SysReportsParamsFace
   */
  public SysReportsParamsFace getReportEngineParams() {
    return params;
  }

  /**
   * 由请求初始化主机、端口、上下文路径和客户端地址
   */
  public void initRequestInfo() {
    // Writes host, port and context path into the static AppInfo fields, which affects every
    // engine. The client address falls back from the remote address to AppInfo.hostAddress and
    // then to the loopback literal. It is then Base64-encoded, and localAccess is decided by
    // comparing it with a fixed encoded constant. In a trial edition, localAccess is instead true
    // only when the host matches the licensed local host.
    if (request != null) { //has request
      AppInfo.hostAddress = request.getServerName(); //server name
      hostBytes = AppInfo.hostAddress.getBytes();
      AppInfo.port = Integer.toString(request.getServerPort());
      String context = request.getContextPath(); //get context path
      // A root context "/" becomes empty so that the viewer URL built later has no double slash.
      if (context.equalsIgnoreCase("/")) {
        context = "";
      }
      if (context == null) {
        context = "";
      }
      AppInfo.contextPath = context;
      encodedClientIp = request.getRemoteAddr(); //get client IP address
    }
    if (encodedClientIp == null || encodedClientIp.length()<=0) {
      encodedClientIp = AppInfo.hostAddress;
    }
    if (encodedClientIp == null) {
      encodedClientIp = "127.0.0.1";
    }
    clientIp = encodedClientIp; //client ip Address
    encodedClientIp = encoder.encode(encodedClientIp.getBytes());
    if ("MTI3LjAuMC4x" != null) {
      localAccess = "MTI3LjAuMC4x".
          equalsIgnoreCase(encodedClientIp);
    } else {
      localAccess = true;
    }
    AppInfo.loadRunInfo(); //程序运行信息
    if (AppInfo.isTrialEdition()) {
      localAccess = AppInfo.hostAddress.
          equalsIgnoreCase(cache.licenseInfo.getMaxReportLocal());
    }
  }

  /**
   * get context path
   *return String context path
   */
  public String getContextpath() {
    return AppInfo.contextPath;
  }

  /**
   * Type 1 sets the report encodings, type 2 the data source encodings, and other types are
   * ignored. The values only reach reports loaded afterwards, because loadReport copies them into
   * each data source at load time.
   */
  public void setChartsetEncode(String sourceEncode, String targetEncode, int type) {
    if (type == 1) {
      reportSourceEncoding = sourceEncode;
      reportTargetEncoding = targetEncode;
    } else if (type == 2) {
      dataSourceSourceEncoding = sourceEncode;
      dataSourceTargetEncoding = targetEncode;
    }
  }

  /**
   * Returns null when no report is loaded; autoBindReports is only reached when at least one
   * auto-run report exists.
   */
  private Report getFirstReport() {
    Report report = null;
    java.util.Iterator iterre = reports.values().iterator();
    if (iterre.hasNext()) {
      report = (Report) iterre.next();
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
   * Zero or negative values are ignored, so the timeout stays at its last positive value.
   */
  public void setReportQueryTimeOut(int queryTimeOut) {
    if (queryTimeOut > 0) {
      this.queryTimeOut = queryTimeOut;
    }
  }
}
