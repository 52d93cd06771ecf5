/*
 * Builds a packaged report response for a report viewer. Reports are loaded by name through
 * insertReport, which registers each report's data sources in a shared map. A later call to
 * outEncodeData, or to one of the getters that falls back to it, runs buildOutput once.
 * buildOutput writes the report files, the executed data-source XML and a ReportCommands.xml
 * descriptor into an in-memory ZIP, then stores it Base64-encoded in encodedOutput and wraps it in
 * an HTML viewer page. Reports with a positive run mode are also written back to disk as cached
 * archives by bindReportArchive. Server host, port and context are kept in static LicenseChecker
 * fields, so every engine in the JVM shares them.
 */
package com.calvitro.maxreport.servlet;

import com.calvitro.datasource.SqlDataSource;
import com.calvitro.report.datasource.ReportWrapper;
import com.calvitro.report.datasource.MaxProjectManager;
import com.calvitro.report.datasource.FunctionWrapper;
import com.calvitro.report.datasource.ProjectWrapper;
import com.calvitro.report.datasource.Report;
import com.calvitro.report.datasource.ParamWrapper;
import com.calvitro.report.datasource.ReportStateManager;
import com.calvitro.report.datasource.ReportSourceAdapter;
import com.calvitro.maxreport.log.Logger;
import com.calvitro.tokenizer.ByteHelper;
import com.calvitro.tokenizer.LicenseChecker;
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
 * The Serializable marker matters because BindReports can store the engine as a session attribute.
 * Each instance builds its output at most once: the bound and outputReady flags cache the result
 * in the two byte buffers.
 */
public class ReportEngine implements SysReportEngineFace, Serializable {

    /**
     * Loaded reports, keyed by Report.getReportName(); it is created in initFields, so every
     * constructor must call initFields before any report is inserted.
     */
    private Map reports = null;
    private Map reportStore=new MaxLinkedHashMap();
    private HttpServletRequest request = null;
    private HttpServletResponse response = null;
    /**
     * Data sources, keyed by each source's toString(); a report references them by lower-cased
     * name in writeReport and bindReportArchive.
     */
    private Map dataSources = null;
    /**
     * Suffix of a stored compiled report (file type 1); designExtension is used for other file
     * types and reportDataExtension names the report entry inside an archive.
     */
    private String reportExtension = ".yhp";

    private String reportDataExtension = ".yrf";
    private String xmlExtension = ".xml";
    private String sqlExtension=".sql";
    private String designExtension=".yhd";

    private SysReportsParamsFace params=null;
    /**
     * The project manager is a singleton shared by all engines; reports are looked up through it
     * in insertReport.
     */
    private MaxProjectManager reportManager = MaxProjectManager.getInstance();
    private ReportStateManager runStats = null;

    /**
     * Seven digits: characters 9 to 12 of the current millisecond count plus the first three
     * fractional digits of a random double. For example, millis 1234567890123 and random 0.4567
     * give "0123" + "456" = "0123456".
     */
    private String instanceId = (new StringBuffer()).append(new Long(System.currentTimeMillis()).toString().substring(9, 13)).append(new Double(Math.random()).toString().substring(2, 5)).toString();

    private BASE64Encoder encoder = new BASE64Encoder();
    private byte[] hostBytes = null;

    private boolean useRequest = false;
    public String remoteAddress = "";
    public String clientIp = "";
    /**
     * Set by initServerConfig or, in the run-mode constructor, copied from batchMode; when false,
     * buildOutput produces only the error document.
     */
    private boolean ipAllowed = false;

    /**
     * When true, cached report files are never reused in writeReport or bindReportArchive.
     */
    private boolean batchMode = false;

    private ReportEngineUserExpand userExpand = null;

    /**
     * Becomes true after the first buildOutput, so the appended-to output buffers are filled only
     * once.
     */
    private boolean bound = false;

    private boolean outputReady = false;

    /**
     * Receives the Base64 text of the report ZIP; htmlOutput receives the viewer page that embeds
     * this same text.
     */
    private ByteArrayOutputStream encodedOutput = new ByteArrayOutputStream();
    private ByteArrayOutputStream htmlOutput = new ByteArrayOutputStream();

    private String dataSourceCoding=null;
    private String dataSourceCharset=null;
    private String reportCoding = null;
    private String reportCharset = null;
    private boolean reportRunState=false;
    /**
     * Seconds passed to each data source before executing its query; it can only be changed to a
     * positive value.
     */
    private int queryTimeOut = ReportInitPathFactory.queryTimeOut;
    /**
     * The first report ever loaded; its project's display name goes into the XML header.
     */
    private Report currentReport=null;

    /**
     * Copies the global encoding defaults into per-engine fields so setChartsetEncode can override
     * them before reports are loaded.
     */
    private void initFields(){
        dataSourceCoding=ReportInitPathFactory.dataSourceCoding;
        dataSourceCharset=ReportInitPathFactory.dataSourceCharset;
        reportCoding=ReportInitPathFactory.reportCoding;
        reportCharset=ReportInitPathFactory.reportCharset;
        reports = new MaxLinkedHashMap();
        dataSources = new MaxLinkedHashMap();
        runStats = ReportStateManager.getInstance();
    }

    /**
     * Default web-less mode. initServerConfig runs with a null request, so the client address
     * falls back to the static server IP or to 127.0.0.1.
     */
    public ReportEngine() {
        batchMode = false;
        ipAllowed = false;

        loadUserExpand();

        initFields();
        initServerConfig();
        outputReady = false;
    }

    /**
     * Run mode 1 selects batch mode and everything else selects interactive mode. initServerConfig
     * is not called, so ipAllowed equals batchMode and a non-batch engine built this way always
     * reports the IP error.
     */
    public ReportEngine(int runMode) {
        if (Logger.debugEnabled) {
            Logger.log((new StringBuffer()).append("Starting report engine;the mode of running:").append(runMode).toString());
        }

        if (runMode == 0) {
            batchMode = false;
        } else if (runMode == 1) {
            batchMode = true;
        } else {
            batchMode = false;
        }
        ipAllowed = batchMode;
        loadUserExpand();
        initFields();
        outputReady = false;
    }



    /**
     * Keeps the request and response. initServerConfig then publishes this request's host, port
     * and context into the shared LicenseChecker fields.
     */
    public ReportEngine(HttpServletRequest request, HttpServletResponse response) {
        if (Logger.debugEnabled) {
            Logger.log("Starting report engine.");
        }
        batchMode = false;
        this.request = request;
        this.response = response;
        loadUserExpand();
        initFields();
        initServerConfig();
        outputReady = false;

    }

    /**
     * Instantiates the configured extension class by reflection with its no-argument constructor.
     * A missing class, an instantiation failure or an object of the wrong type leaves userExpand
     * null, and every hook call below is guarded on that.
     */
    private void loadUserExpand() {
        Class expandClass = null;
        Object engineExpand = null;
        try {
            String className = ReportInitPathFactory.engineUserExpandClass;
            if (Logger.debugEnabled) {
                Logger.log((new StringBuffer()).append("EngineUserExpand Class:").append(className).toString());
            }
            expandClass = Class.forName(className);
            engineExpand = expandClass.newInstance();
            if (engineExpand instanceof ReportEngineUserExpand) {
                userExpand = (ReportEngineUserExpand) engineExpand;
            }
        } catch (Exception ex) {
            userExpand = null;
        }
    }


    /**
     * Registers one report and its data sources. A null report, or any exception during the loop,
     * is only logged, so a failed load leaves the report absent from the reports map.
     */
    private void loadReport(Report report,String reportName) {
        ReportSourceAdapter data = null;
        DataSourceFace dataSource = null;
        outputReady = false;
        if (report != null) {
            // Only the first report loaded by this engine becomes currentReport; later loads do
            // not replace it.
            if(currentReport==null) currentReport=report;
            try {
                report.resetDataSourceIndex();
                while (!report.isAfterLastDataSource()) {
                    data = report.getSourceAdapter();
                    if (data != null) {
                        dataSource = new SqlDataSource(report.getProjectName(),data);
                        // Format 1 marks a source to be executed and written in writeDataSource.
                        // Run-mode reports get 3 for compiled files (type 1) or 2 otherwise, which
                        // writeReport uses to decide how a cached copy is served.
                        dataSource.setOutputFormat(1);
                        if (report.getRunMode() > 0) {
                            if (report.getFileType() == 1) {
                                dataSource.setOutputFormat(3);
                            } else {
                                dataSource.setOutputFormat(2);
                            }
                        }
                        // Mode 1 sets the data-source encoding and mode 2 the report encoding, so
                        // setChartsetEncode must be called before insertReport to affect these
                        // sources.
                        dataSource.setChartsetEncode(dataSourceCoding,dataSourceCharset,1);
                        dataSource.setChartsetEncode(reportCoding,reportCharset,2);
                        if(Logger.debugEnabled) Logger.log((new StringBuffer()).append("The mode of data source:").append(dataSource.getOutputFormat()).toString());
                        if(Logger.infoEnabled) Logger.log((new StringBuffer()).append("The coding of report data source:").append(dataSourceCoding).append(" ->").append(dataSourceCharset).toString());
                        // insertDataSource may ignore this source if one with the same name and a
                        // lower format is already registered.
                        insertDataSource(dataSource);
                    }
                    report.nextDataSource();
                }
                reports.put(report.getReportName(), report);
                if(Logger.infoEnabled) Logger.log((new StringBuffer().append("Load report success:").append(reportName).toString()));
                LicenseChecker.loadCount++;
            } catch (Exception ex) {
                Logger.log((new StringBuffer().append("Load report:").append(reportName).append(" error:").append(ex).toString()));
            }
        } else {
            Logger.log((new StringBuffer().append("ill report name:").append(reportName).toString()));
        }
    }

    /**
     * An empty project name falls back to a global name lookup. A non-empty name is resolved
     * through that project's wrapper, which is dereferenced without a null check.
     */
    public void insertReport(String projectName, String reportName) {
        Report report = null;
        if ((reportName != null) && (reportName.length() > 0)) {
            if((projectName != null) && (projectName.length() > 0)){
                ReportWrapper wrapper = reportManager.getReportWrapper(projectName);
                report=wrapper.getReport(reportName);
                loadReport(report,reportName);
            }else{
                insertReport(reportName);
            }
        } else {
            Logger.log((new StringBuffer().append("ill report name:").append(reportName).toString()));
        }
    }


    public void insertReport(String reportName) {
        Report report = null;
        if ((reportName != null) && (reportName.length() > 0)) {
                report = reportManager.findReport(reportName);
                loadReport(report,reportName);
        } else {
            Logger.log((new StringBuffer().append("ill report name:").append(reportName).toString()));
        }
    }




    /**
     * Lower-cases the name before removal, so it matches only keys stored in lower case.
     */
    public void removeReport(String reportName) {
        if ((reportName == null) || (reportName.length() <= 0)) {
            return;
        }
        reportName = reportName.toLowerCase();

        reports.remove(reportName);
    }


    /**
     * An empty name yields an info object wrapping null with flag 0; otherwise the lower-cased
     * lookup result is wrapped with flag 1, even if no report matched.
     */
    public SysReportInfo getReport(String reportName) {
        if ((reportName == null) || (reportName.length() <= 0)) {
            return (new SysReportInfo(null, 0));
        }
        reportName = reportName.toLowerCase();

        return (new SysReportInfo((Report) reports.get(reportName), 1));
    }

    /**
     * When a name is already present, the new source replaces it only if its output format is
     * lower or equal. For example, an existing source with format 2 is replaced by a format-1
     * source, but a format-1 source is kept when a format-3 one arrives. This way a live query
     * wins over a cached copy when two reports share a source.
     */
    public void insertDataSource(DataSourceFace dataSource) {
        if (dataSource == null) {
            return;
        }

        DataSourceFace source = (DataSourceFace) dataSources.get(dataSource.toString());
        boolean willInsert = source == null;
        if (!willInsert) {
            willInsert = dataSource.getOutputFormat() <= source.getOutputFormat();
        }
        if (willInsert) {
            dataSources.put(dataSource.toString(), dataSource);
        }
    }


    public void removeDataSource(String dataSourceName) {
        if ((dataSourceName == null) || (dataSourceName.length() <= 0)) {
            return;
        }
        dataSourceName = dataSourceName.toLowerCase();

        dataSources.remove(dataSourceName);
    }


    /**
     * Lookup is by lower-cased name and returns null for empty names; the load methods below
     * silently do nothing when the name is unknown.
     */
    public DataSourceFace getDataSource(String dataSourceName) {

        if ((dataSourceName == null) || (dataSourceName.length() <= 0)) {
            return (null);
        }
        dataSourceName = dataSourceName.toLowerCase();

        return ((DataSourceFace) dataSources.get(dataSourceName));
    }

    public void loadFromResultSet(String dataSourceName, ResultSet resultSet) {
        DataSourceFace dataSource = getDataSource(dataSourceName);
        if (dataSource == null) {
            return;
        }
        dataSource.loadFromResultSet(resultSet);
    }


    public void loadFromXmlFile(String dataSourceName, String xmlFile) {
        DataSourceFace dataSource = getDataSource(dataSourceName);
        if (dataSource == null) {
            return;
        }
        dataSource.loadFromXmlFile(xmlFile);
    }


    /**
     * Sets each report parameter's value from the request parameters, or to "" when no parameters
     * were set, and appends its XML. This changes the parameter objects held by the report. An
     * exception stops the loop but keeps the XML built so far.
     */
    private StringBuffer paramsXml(Report report) {
        StringBuffer paramBuffer = new StringBuffer("");
        ParamWrapper param = null;
        String userParamValue=null;
        try {
            report.resetParamIndex();
            while (!report.isAfterLastDataParam()) {
                param = report.getParam();
                userParamValue = "";
                if(params!=null) userParamValue=params.getParamValue(param.getName(), false);

                param.setValue(userParamValue);

                paramBuffer.append(param.toXml());

                report.nextDataParam();
            }
        } catch (Exception ex) {
            Logger.log((new StringBuffer().append("ill parameter:").append(ex).toString()));
        }
        return (paramBuffer);
    }

    /**
     * Emits an XML Param element, with type 2 and display name ControlParams, for every request
     * parameter whose lower-cased name starts with report_control. For example,
     * REPORT_CONTROL_Zoom=2 becomes Name="report_control_zoom" Value="2". Only the value is
     * XML-escaped.
     */
    private StringBuffer controlParamsXml() {
        StringBuffer paramBuffer = new StringBuffer("");
        if (params == null) {
            return (paramBuffer);
        }

        Enumeration list = params.getParamNames();

        String paramName = null;
        String paramValue = null;
        while (list.hasMoreElements()) {
           paramName = (String)list.nextElement();
           if((paramName==null) || (paramName.length()<=0)) continue;
           paramName = paramName.toLowerCase();
           if(paramName.startsWith("report_control")){
              paramValue = params.getReportparam(paramName);
              paramBuffer.append("<Param Name=\"");
              paramBuffer.append(paramName);
              paramBuffer.append("\" DisplayName=\"");
              paramBuffer.append("ControlParams");
              paramBuffer.append("\" Type=\"");
              paramBuffer.append("2");
              paramBuffer.append("\" Value=\"");
              paramBuffer.append(ByteHelper.escapeXml(paramValue));
              paramBuffer.append("\" />");
           }
        }
        return (paramBuffer);
    }


    /**
     * Concatenates each report function's XML; an exception is logged and the partial result
     * returned.
     */
    private StringBuffer functionsXml(Report report) {
        StringBuffer function = new StringBuffer("");
        FunctionWrapper functionWrapper = null;
        try {
            report.resetFunctionIndex();
            while (!report.isAfterLastFunction()) {
                functionWrapper = report.getFunction();
                function.append(functionWrapper.toXml());
                report.nextFunction();
            }
        } catch (Exception ex) {
            Logger.log((new StringBuffer().append("ill function:").append(ex).toString()));
        }
        return (function);
    }


    /**
     * Path of the cached file: directory, report name text, optional suffix, then an extension
     * chosen by file type. For example, directory /r/, name sales, suffix _01 and file type 1 give
     * /r/sales_01.yhp, while another file type gives /r/sales_01.yhd.
     */
    private String reportFilePath(Report report) {
        String fileName = "";
        boolean isReportFormat = false;
        fileName = (new StringBuffer()).append(report.getDirectory()).append(report.toString()).toString();
        if ((report.getPathSuffix() != null) && (report.getPathSuffix().length() > 0)) {
            fileName = (new StringBuffer()).append(fileName).append(report.getPathSuffix()).toString();
        }
        isReportFormat = report.getFileType() == 1;

        if(isReportFormat) fileName = (new StringBuffer()).append(fileName).append(reportExtension).toString();
        else fileName = (new StringBuffer()).append(fileName).append(designExtension).toString();
        return (fileName);
    }

    /**
     * A cached file is usable only when run mode is positive, the report path is configured and
     * the file exists. Run mode 2 additionally requires the report's cache to be valid, while mode
     * 1 accepts any existing file.
     */
    private boolean canUseCachedReport(Report report) {
        boolean isCachedReport = report.getRunMode() > 0;
        if (!isCachedReport) {
            return (isCachedReport);
        }
        if (!ReportInitPathFactory.reportPathAvailable) {
            Logger.log((new StringBuffer()).append("Autorun was canceled because can not get the path of report.report:").append(report.getReportName()).append("mode of run:").append(report.getRunMode()).append(":").append(report.getFileType()).toString());
            return (false);
        }
        String fileName = "";
        File reportFile = null;

        fileName = reportFilePath(report);

        reportFile = new File(fileName);
        isCachedReport = reportFile.exists();
        if (!isCachedReport) {
            return (isCachedReport);
        }
        if (report.getRunMode() == 2) {
            isCachedReport = report.isCacheValid();
        }
        return (isCachedReport);
    }


    /**
     * Copies one named entry from an open archive into the output archive in 1 KB chunks; a null
     * name or an absent entry adds nothing.
     */
    private void copyZipEntry(ZipFile file, ZipOutputStream writer, String entryName) throws Exception {
        if(entryName==null) return;
        byte[] buffer = new byte[1024];
        int byteRead = -1;
        InputStream reader = null;
        ZipEntry entry = null;

        entry = file.getEntry(entryName);
        if (entry == null) {
            return;
        }

        writer.putNextEntry(new ZipEntry(entryName));

        reader = file.getInputStream(entry);
        while ((byteRead = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, byteRead);
        }
        reader.close();
    }

    /**
     * Writes one report's file into the outgoing ZIP and decides, per data source, whether it is
     * served from cache or executed. Only report type 0 is handled. It must run before the
     * data-source loop in buildOutput because it removes or re-flags entries of the dataSources
     * map.
     */
    private void writeReport(ZipOutputStream writer, Report report) throws Exception {
        if (report.getReportType() != 0) {
            return;
        }

        // For run-mode reports the extension hook runs first and may switch cache use and set the
        // history id on the report.
        if ( (report.getRunMode() > 0) && (userExpand != null)) {
            userExpand.PrepareReport = new SysReportInfo(report, 0);
            userExpand.preparedReportBefore(report.getReportName());
            report.setUseCache(userExpand.useCachereport);
            report.setHisId(userExpand.ReportHisid);
        }

        String entryName = "";
        ZipEntry entry = null;
        String dataSourceName = "";
        DataSourceFace dataSource = null;
        entryName = (new StringBuffer()).append(report.toString()).append(reportDataExtension).toString();
        InputStream inputStream = null;
        byte[] buffer = new byte[1024];
        int byteRead = -1;
        boolean isReportFormat = false;
        boolean useCache = false;
        ZipFile file = null;
        FileInputStream reader = null;
        String dataSourceEntryName = "";

        // Run state starts at 0 and becomes 2 only when a cached compiled file is copied.
        report.setRunState(0);
        isReportFormat = report.getFileType() == 1;
        useCache = canUseCachedReport(report) && (!batchMode);
        if(Logger.debugEnabled) Logger.log((new StringBuffer()).append("report:").append(report.getReportName()).append(";mode of run:").append(useCache).toString());
        if (useCache) {
            // A cached compiled report is copied whole as the name plus .yhp entry. A cached
            // design report is itself a ZIP, so only its .yrf entry is copied, and the archive
            // stays open for the data-source entries below.
            if(isReportFormat) {
                  report.setRunState(2);
                  String fileName = reportFilePath(report);
                  reader = new FileInputStream(fileName);
                  entryName = (new StringBuffer()).append(report.toString()).append(reportExtension).toString();
                  entry = new ZipEntry(entryName);
                  writer.putNextEntry(entry);
                  while ((byteRead = reader.read(buffer)) != -1) {
                     writer.write(buffer, 0, byteRead);
                  }
                  reader.close();
            }else{
                  String fileName = reportFilePath(report);
                  file = new ZipFile(fileName);
                  copyZipEntry(file, writer, entryName);
            }
        } else {
            if (Logger.debugEnabled) {
                Logger.log((new StringBuffer().append("copy report file:").append(report.getReportFileName()).toString()));
            }
            report.setUseCache(false);
            inputStream = null;
            // Without a configured report path, the source file cannot be read, and the thrown
            // exception turns the whole response into the error document.
            if(!ReportInitPathFactory.reportPathAvailable)
               throw new Exception((new StringBuffer()).append("can not load report file:").append(report.getReportFileName()).toString());
            inputStream = new FileInputStream(report.getReportFileName());
            entry = new ZipEntry(entryName);
            writer.putNextEntry(entry);
            while ( (byteRead = inputStream.read(buffer)) != -1) {
                writer.write(buffer, 0, byteRead);
            }
            inputStream.close();
        }

        report.resetDataSourceIndex();

        while (!report.isAfterLastDataSource()) {
            dataSourceName = report.getDataSourceName();
            if(dataSourceName!=null) dataSourceName=dataSourceName.toLowerCase();
            dataSourceEntryName = (new StringBuffer()).append(dataSourceName).append(xmlExtension).toString();
            dataSource = (DataSourceFace)dataSources.get(dataSourceName);
            if (dataSource == null) {
                report.nextDataSource();
                continue;
            }
            // Cached design reports reuse each format-2 source's XML from the cached archive.
            // Cached compiled reports drop their format-3 sources entirely, because the copied
            // file already contains the data. Non-cached reports force format 1 so that
            // writeDataSource executes the query.
            if(useCache){
                if(!isReportFormat){
                    if(dataSource.getOutputFormat()==2){
                        copyZipEntry( file, writer, dataSourceEntryName);
                    }
                }else{
                    if(dataSource.getOutputFormat()==3) dataSources.remove(dataSourceName);
                }
            }else{
                dataSource.setOutputFormat(1);
            }
            report.nextDataSource();
        }
        // The cached archive is closed only after the loop, because copyZipEntry still reads from
        // it there.
        if (file != null) {
            file.close();
        }
    }

    /**
     * Only format-1 sources are executed and written; cached ones were handled in writeReport. The
     * expansion hook gets the engine, the parameters and the source before the query runs, and a
     * second hook runs after it.
     */
    private void writeDataSource(ZipOutputStream writer, DataSourceFace dataSource) throws Exception {
        if (dataSource.getOutputFormat() != 1) {
            return;
        }

        String entryName = "";
        ZipEntry entry = null;
        DataSourceUserExpand dataExpand = dataSource.getDataSourceExpandClass();
        if(dataExpand!=null){
            dataExpand.DataEngine=dataSource;
            dataExpand.ReportEngine=this;
            dataExpand.ReportParams=params;
            if(Logger.debugEnabled) Logger.log((new StringBuffer()).append("running datasource expand class:").append(dataExpand).toString());
            dataExpand.SourceUserExpand();
        }

        if(Logger.debugEnabled) Logger.log((new StringBuffer()).append("state of run SQL:").append(dataSource.isExecSQL()).toString());

        // The query runs at most once per source, with the engine's timeout, so a source shared by
        // several reports is not re-executed.
        if(!dataSource.isExecSQL()){
           dataSource.setDataSourceQueryTimeOut(queryTimeOut);
           dataSource.execSQL(params);
        }

        if(dataExpand!=null) dataExpand.DataSourceAfterExec();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // When the source produces no XML, no entry is written for it, but buildOutput still lists
        // the source in DataSourceSets.
        if(dataSource.SourceDataToXml(stream)==false)
          return;
        InputStream inputStream = new ByteArrayInputStream(stream.toByteArray());
        entryName = (new StringBuffer()).append(dataSource.toString()).append(xmlExtension).toString();
        entry = new ZipEntry(entryName);
        writer.putNextEntry(entry);
        byte[] buffer = new byte[1024];
        int byteRead = -1;
        while ( (byteRead = inputStream.read(buffer)) != -1) {
            writer.write(buffer, 0, byteRead);
        }
        inputStream.close();
    }


    /**
     * Produces the full response once. The ZIP receives every report file and each executed data
     * source's XML, and ReportCommands.xml is written last. On any failure in the main block, only
     * an error descriptor is written. The finished ZIP is transformed, Base64-encoded into
     * encodedOutput, and wrapped into the HTML page.
     */
    private ByteArrayOutputStream buildOutput() {
        boolean serverError = false;
        Report report = null;
        DataSourceFace dataSource = null;
        ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream();
        ZipOutputStream writer = new ZipOutputStream(writeBuffer);
        StringBuffer xmlDoc = null;
        StringBuffer errorXml = new StringBuffer("");
        Iterator reportValues = null;
        Iterator dataSourceValues = null;
        String codeset = ReportInitPathFactory.xmlEncode;

        runStats.fileTimestamp = System.currentTimeMillis();
        // Minutes since the state manager's last check time. The int cast applies to the
        // millisecond difference before dividing; for example, 180000 ms gives 3.
        runStats.errorCount = (int)(runStats.fileTimestamp - runStats.lastCheckTime) / 60000;

        outputReady = false;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.format(new Date());
        String errorMessage="";

        if(userExpand!=null) {
           userExpand.ReportEngine=this;
           userExpand.ReportParams=this.params;
        }

        // An empty configured encoding falls back to GB2312, which is used both in the declaration
        // and for the bytes written.
        if((codeset==null) || (codeset.length()<=0)) codeset = "GB2312";

        xmlDoc = new StringBuffer((new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"")
                      .append(codeset).append("\" ?>").toString());

        xmlDoc.append("<SysReports Sysversion=\"");
        xmlDoc.append(reportManager.getMaxVersion());
        xmlDoc.append("\" InstanceID=\"");
        xmlDoc.append(instanceId);
        xmlDoc.append("\" HosAddress=\"");
        xmlDoc.append(LicenseChecker.reportServerIp);
        xmlDoc.append("\" Port=\"");
        xmlDoc.append(LicenseChecker.reportServerPort);
        xmlDoc.append("\" ContextPath=\"");
        xmlDoc.append(LicenseChecker.reportServerContext);
        xmlDoc.append("\" PageType=\"0\"");
        // The display name stays Default when no report was loaded or the project lookup fails or
        // returns null.
        String projectDisplayName="Default";
        if(currentReport!=null) {
           String projectName=currentReport.getProjectName();
           ProjectWrapper wrapper=null;
           try{
               wrapper=this.reportManager.getProject(projectName);
           }catch(Exception exx){
               wrapper=null;
           }
           if(wrapper!=null) projectDisplayName=wrapper.getDisplayName();
        }
        xmlDoc.append((new StringBuffer()).append(" DisplayName=\"").append(projectDisplayName).append("\"").toString());
        // the error document shares the header built so far
        errorXml.append(xmlDoc);
        xmlDoc.append( " ServerError=\"false\"");
        xmlDoc.append( " ProductType=\"");
        xmlDoc.append(reportManager.getProductType());
        xmlDoc.append("\" >");

        try {

            // When the client check failed, the exception skips all report work, and the catch
            // below writes the error document instead.
            if(!ipAllowed) throw new Exception("Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !");
            if(LicenseChecker.isProtected()){
                if(!ipAllowed) throw new Exception("Error IP address\u951f\u65a4\u62f7trial edition only allow visit use ip address:127.0.0.1 !");
            }

            StringBuffer paramBuffer = new StringBuffer("");
            StringBuffer functions = new StringBuffer("");
            // Control parameters are emitted once, before the per-report parameters.
            paramBuffer.append(controlParamsXml());
            xmlDoc.append("<Reports>");
            reportValues = reports.values().iterator();
            while (reportValues.hasNext()) {
                report = (Report) reportValues.next();
                // The report body goes into the ZIP, and its descriptor XML, parameters and
                // functions go into the command document.
                writeReport(writer, report);
                xmlDoc.append(report.getReportXml());
                paramBuffer.append(paramsXml(report));
                functions.append(functionsXml(report));
            }
            xmlDoc.append("</Reports>");

            xmlDoc.append("<DataSourceSets>");
            // This iteration sees the map after writeReport has removed cached format-3 sources,
            // so those sources are neither executed nor listed.
            dataSourceValues = dataSources.values().iterator();
            while (dataSourceValues.hasNext()) {
                dataSource = (DataSourceFace) dataSourceValues.next();
                writeDataSource(writer, dataSource);
                xmlDoc.append(dataSource.SourceToXml());
            }
            xmlDoc.append("</DataSourceSets>");

            xmlDoc.append("<Params>");
            xmlDoc.append(paramBuffer);
            xmlDoc.append("</Params>");

            xmlDoc.append("<Functions>");
            xmlDoc.append(functions);
            xmlDoc.append("</Functions>");

            xmlDoc.append("</SysReports>");
        } catch (Exception ex) {
            serverError = true;
            errorXml.append(" ServerError=\"true\"");
            errorXml.append(" >");
            errorXml.append("<ErrorMessage>");
            // The message is Base64-encoded with the platform charset; a null message is appended
            // as the text null.
            errorMessage=ex.getMessage();
            String msg = ex.getMessage();
            if (msg != null) {
                msg = encoder.encode(msg.getBytes());
            }
            errorXml.append(msg);
            errorXml.append("</ErrorMessage>");
            errorXml.append("</SysReports>");
        }

        try {
            InputStream reader = null;
            ZipEntry entry = null;
            ByteArrayOutputStream xmlBuffer = new ByteArrayOutputStream();
            if (!serverError) {
                xmlBuffer.write(xmlDoc.toString().getBytes(codeset));
            } else {
                xmlBuffer.write(errorXml.toString().getBytes(codeset));
            }
            reader = new ByteArrayInputStream(xmlBuffer.toByteArray());
            // The command document goes in as the last ZIP entry, after all report and data-source
            // entries.
            entry = new ZipEntry("ReportCommands.xml");
            writer.putNextEntry(entry);
            byte[] buffer = new byte[1024];
            int byteRead = -1;
            while ( (byteRead = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, byteRead);
            }
            reader.close();
            writer.close();
            if (Logger.debugEnabled) {
                Logger.log((new StringBuffer()).append("All success!").toString());
            }
            // writeBuffer already holds the finished ZIP because writer was closed. The ZIP bytes
            // pass through ByteHelper.xorBytes before Base64 encoding, while bindReportArchive
            // gets an untransformed copy.
            encoder.encodeBuffer(new ByteArrayInputStream(ByteHelper.xorBytes(writeBuffer.toByteArray(),writeBuffer.size())),encodedOutput);
            // Archives are written back to disk only when at least one loaded report has a
            // positive run mode. An exception there is caught below, after encodedOutput already
            // holds the response.
            if (hasBatchReports()) {
                ByteArrayOutputStream writeBufferOutstream=new ByteArrayOutputStream();
                writeBufferOutstream.write(writeBuffer.toByteArray());
                bindReportArchive(writeBufferOutstream);
            }
            encodedOutput.close();
        } catch (Exception ex) {
            Logger.log((new StringBuffer()).append("run error:").append(ex).toString());
        }

        // The HTML page is built from encodedOutput, so it must follow the encoding step.
        buildHtmlViewer();

        outputReady = true;
        if (Logger.debugEnabled) {
            Logger.log("Return data of request successfully.");
        }
        // True only when the main block completed without an exception; I/O errors in the
        // packaging step do not change it.
        reportRunState=!serverError;

        if(userExpand!=null){
            // The hook receives the first loaded report, or null when none were loaded.
            userExpand.PrepareReport=new SysReportInfo(this.firstReport(),0);
            userExpand.reportRunState(!serverError,errorMessage);
        }

        return (encodedOutput);
    }

    /**
     * Writes an HTML page that embeds an ActiveX viewer and puts the Base64 data in a hidden
     * textarea, which the page script passes to ReportInit. It appends to htmlOutput on every
     * call, and any exception is swallowed, leaving a partial page.
     */
    private ByteArrayOutputStream buildHtmlViewer(){
        StringBuffer doc = new StringBuffer("");
        try{

          doc.append("<Html>");
          doc.append(" <head>");
          doc.append(" <title>report</title>");
          doc.append(" </head>");
          doc.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
          doc.append("<table width=\"100%\" height=\"100%\">");
          doc.append("<tr height=\"100%\"><td valign=\"top\">");

          doc.append("<sysreport:ReportView />");

          doc.append("<OBJECT ");
          doc.append(" id=\"SysReportViewer\" ");
          doc.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");

          String url = (new StringBuffer()).append("http://").append(LicenseChecker.reportServerIp).toString();
          if (!"80".equalsIgnoreCase(LicenseChecker.reportServerPort)) {
                  url= (new StringBuffer()).append(url).append(":").append(LicenseChecker.reportServerPort).toString();
          }
          url = (new StringBuffer()).append(url).append(LicenseChecker.reportServerContext).toString();

          doc.append((new StringBuffer()).append(" codebase=\"").append(url)
                        .append("/sysreport/viewer/MaxReportViewer.cab#version=")
                        .append(ReportInitPathFactory.viewerVersion)
                        .append("\"").toString());
          doc.append(" width=\"100%\" ");
          doc.append(" height=\"100%\" ");
          doc.append(">");
          doc.append(" </OBJECT> ");
          doc.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
          htmlOutput.write(doc.toString().getBytes());
          htmlOutput.write(encodedOutput.toByteArray());
          doc=new StringBuffer("");
          doc.append("</textarea> ");
          doc.append("<SCRIPT LANGUAGE=\"JavaScript\"> ");
          doc.append(" try {");
          doc.append("     document.SysReportViewer.InitApplication(window,document); ");
          doc.append("     document.SysReportViewer.ReportInit(document.all[\"SysReportViewer_Data\"].value); ");
          doc.append("  }catch(ex) {");
          doc.append("   alert(\"Install ActiveX error! Please check your IE setting.\");");
          doc.append("   window.close();");
          doc.append("  }");
          doc.append("</SCRIPT> ");
          doc.append("</td></tr></table>");

          doc.append("</body></html>");

          htmlOutput.write(doc.toString().getBytes());
          htmlOutput.close();

          doc=null;
        }catch(Exception ex){}

        return(htmlOutput);
    }


    /**
     * True as soon as one loaded report has a positive run mode.
     */
    private boolean hasBatchReports() {
        boolean batchReports = false;
        Iterator values = reports.values().iterator();
        Report report = null;
        while (values.hasNext()) {
            report = (Report) values.next();
            if (report.getRunMode() > 0) {
                batchReports = true;
            }
            if (batchReports) {
                break;
            }
        }
        return (batchReports);
    }


    /**
     * Saves the freshly built ZIP to a temporary .tda file in the first report's directory and
     * reopens it as an archive. For each run-mode report not served from cache, it writes a
     * separate archive at the report's cache path and then deletes the temporary file. Each
     * archive holds the report's .yrf entry, every data-source XML entry and its own
     * ReportCommands.xml.
     */
    private void bindReportArchive(ByteArrayOutputStream reader) throws Exception {
        String fileName = "";
        String tempFileName = "";
        File directFile = null;
        Iterator reportValues = null;
        ZipFile file = null;
        Report report = null;
        // The suffix is the millisecond count from its sixth digit on, plus three random digits,
        // so concurrent engines are unlikely to clash on the temporary name.
        String tempSuffix = (new StringBuffer()).append((new Long(System.currentTimeMillis())).toString().substring(5)).append(new Double(Math.random()).toString().substring(2, 5)).toString();

        // firstReport is not null here, because this method runs only when hasBatchReports found a
        // report.
        report = firstReport();
        fileName = report.getDirectory();

        directFile = new File(fileName);
        if (!directFile.exists()) {
            directFile.mkdir();
        }
        tempFileName = (new StringBuffer()).append(fileName).append("datatemp").append(tempSuffix).append(".tda").toString();

        FileOutputStream fileWriter = new FileOutputStream(tempFileName);
        fileWriter.write(reader.toByteArray());
        fileWriter.close();

        file = new ZipFile(tempFileName);
        reportValues = reports.values().iterator();

        ZipOutputStream resultWriter = null;
        FileOutputStream outputStream = null;
        String dataSourceEntryName = "";
        String dataSourceName = "";
        DataSourceFace dataSource = null;
        boolean isReportFormat = false;
        StringBuffer xmlDoc = null;
        StringBuffer paramBuffer = null;
        StringBuffer functions = null;
        String entryName = "";

        while (reportValues.hasNext()) {
            report = (Report) reportValues.next();
            if (report.getRunMode() > 0) {
                 // The after-preparation hook runs for every run-mode report, even one then
                 // skipped because its cache is still usable.
                 if ((userExpand != null)) {
                     userExpand.PrepareReport = new SysReportInfo(report, 0);
                     userExpand.preparedReportAfter(report.getReportName());
                     report.setHisId(userExpand.ReportHisid);
                 }
                if (canUseCachedReport(report) && (!batchMode)) {
                    continue;
                }
                isReportFormat = report.getFileType() == 1;

                // Unlike the response document, each cached descriptor is always declared and
                // encoded as GB2312 and carries no DisplayName attribute.
                xmlDoc = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
                xmlDoc.append("<SysReports Sysversion=\"");
                xmlDoc.append(reportManager.getMaxVersion());
                xmlDoc.append("\" InstanceID=\"");
                xmlDoc.append(instanceId);
                xmlDoc.append("\" HosAddress=\"");
                xmlDoc.append(LicenseChecker.reportServerIp);
                xmlDoc.append("\" Port=\"");
                xmlDoc.append(LicenseChecker.reportServerPort);
                xmlDoc.append("\" ContextPath=\"");
                xmlDoc.append(LicenseChecker.reportServerContext);
                xmlDoc.append("\" PageType=\"0\"");
                xmlDoc.append( " ServerError=\"false\"");
                xmlDoc.append( " ProductType=\"");
                xmlDoc.append(reportManager.getProductType());
                xmlDoc.append("\" >");

                xmlDoc.append("<Reports>");
                xmlDoc.append(report.getReportXml());
                paramBuffer = new StringBuffer();
                functions = new StringBuffer();
                paramBuffer.append(controlParamsXml());
                paramBuffer.append(paramsXml(report));
                functions.append(functionsXml(report));
                xmlDoc.append("</Reports>");

                xmlDoc.append("<DataSourceSets>");
                fileName = reportFilePath(report);
                entryName = (new StringBuffer()).append(report.toString()).append(reportDataExtension).toString();

                outputStream = new FileOutputStream(fileName);
                resultWriter = new ZipOutputStream(outputStream);

                copyZipEntry( file, resultWriter, entryName);

                report.resetDataSourceIndex();
                while (!report.isAfterLastDataSource()) {
                    dataSourceName = report.getDataSourceName();
                if(dataSourceName!=null) dataSourceName=dataSourceName.toLowerCase();
                    dataSourceEntryName = (new StringBuffer()).append(dataSourceName).append(xmlExtension).toString();
                    dataSource = (DataSourceFace)dataSources.get(dataSourceName);
                    // Each source's XML entry is copied from the temporary archive; sources that
                    // wrote no entry, or were removed as cached, are skipped by copyZipEntry.
                    copyZipEntry( file, resultWriter, dataSourceEntryName);
                    if (dataSource != null) xmlDoc.append(dataSource.SourceToXml());
                    report.nextDataSource();
                }
                xmlDoc.append("</DataSourceSets>");

                xmlDoc.append("<Params>");
                xmlDoc.append(paramBuffer);
                xmlDoc.append("</Params>");

                xmlDoc.append("<Functions>");
                xmlDoc.append(functions);
                xmlDoc.append("</Functions>");

                xmlDoc.append("</SysReports>");

                ByteArrayOutputStream xmlBuffer = new ByteArrayOutputStream();
                xmlBuffer.write(xmlDoc.toString().getBytes("GB2312"));

                InputStream inputStream = new ByteArrayInputStream(xmlBuffer.toByteArray());
                ZipEntry entry = new ZipEntry("ReportCommands.xml");
                resultWriter.putNextEntry(entry);
                byte[] buffer2 = new byte[1024];
                int byteRead2 = -1;
                while ( (byteRead2 = inputStream.read(buffer2)) != -1) {
                    resultWriter.write(buffer2, 0, byteRead2);
                }
                inputStream.close();
                resultWriter.close();
                outputStream.close();

                // Compiled-format archives get a further step through SysReportTool.reportAutoBind
                // after they are closed.
                if (isReportFormat) {
                    SysReportTool.reportAutoBind(fileName);
                }
            }
        }
        file.close();
        File tempFile = new File(tempFileName);
        tempFile.delete();
        return;
    }

    /**
     * Selects where BindReports stores the engine: the request when true, otherwise the session.
     */
    public void UseRequest(boolean useRequest) {
        this.useRequest = useRequest;
    }

    /**
     * Publishes the engine under a fixed attribute name; a request is required, so engines made by
     * the non-request constructors fail here.
     */
    public void BindReports() {
        if (useRequest) {
            request.setAttribute("Session_Sys_Report_InstanceEngine", this);
        }else{
                HttpSession httpSession = request.getSession();
                httpSession.setAttribute("Session_Sys_Report_InstanceEngine", this);
        }
    }

    /**
     * Returns the cached Base64 text, triggering the build first if it has not run yet.
     */
    public StringBuffer toStringBuffer() {
        StringBuffer sb = new StringBuffer("");
        ByteArrayOutputStream buff = null;
        if (outputReady) {
            buff = encodedOutput;
        } else {
            buff = outEncodeData();
        }
        if (buff != null) {
            sb.append(buff.toString());
        }
        return (sb);
    }

    public ByteArrayOutputStream getoutEncodeData() {
        if (outputReady) {
            return (encodedOutput);
        }
        return (outEncodeData());
    }

    public void setParams(SysReportsParamsFace params){
       this.params=params;
    }

    public SysReportsParamsFace getReportEngineParams(){
       return(params);
    }

    /**
     * Before the build has run, this builds a viewer page around whatever encodedOutput currently
     * holds.
     */
    public ByteArrayOutputStream getoutHtmlFileData() {
        if (outputReady) { return(htmlOutput); }
        return (buildHtmlViewer());
    }

    /**
     * Builds once per engine, then offers the HTML page to the extension hook and ignores any
     * exception it throws. It returns the same encodedOutput buffer on every call.
     */
    public ByteArrayOutputStream outEncodeData() {
        if (Logger.infoEnabled) {
            Logger.log("Starting bind reports.");
        }
        if (!bound) {
            buildOutput();
            bound = true;
        }

        if(userExpand!=null){
           try{
             userExpand.outpreparedReporttoHtml(getoutHtmlFileData());
           }catch(Exception ex){}
        }

        if (Logger.debugEnabled) {
            Logger.log("=====================Begin Out Data=======================");
        }
        if (Logger.debugEnabled) {
            Logger.log(encodedOutput.toString());
        }
        if (Logger.debugEnabled) {
            Logger.log("=====================End   Out Data=======================");
        }
        if (Logger.infoEnabled) {
            Logger.log("Reports bind finished.");
        }
        return (encodedOutput);
    }


    /**
     * With a request, the server name, port and context path become global values shared by every
     * engine. The client address is Base64-encoded before the license comparison, while clientIp
     * keeps the plain form.
     */
    public void initServerConfig() {
        if (request != null) {
            LicenseChecker.reportServerIp = request.getServerName();
            hostBytes = LicenseChecker.reportServerIp.getBytes();
            LicenseChecker.reportServerPort = Integer.toString(request.getServerPort());
            String contextPath = request.getContextPath();
            if (contextPath.equalsIgnoreCase("/")) {
                contextPath = "";
            }
            if (contextPath == null) {
                contextPath = "";
            }
            LicenseChecker.reportServerContext = contextPath;
            remoteAddress = request.getRemoteAddr();
        }
        if ((remoteAddress == null) || (remoteAddress.length() <= 0)) {
            remoteAddress = LicenseChecker.reportServerIp;
        }
        if (remoteAddress == null) {
            remoteAddress = "127.0.0.1";
        }
        clientIp = remoteAddress;
        remoteAddress = encoder.encode(remoteAddress.getBytes());
        // With no check token, every client is allowed; otherwise the encoded client address must
        // match the token, ignoring case.
        if (LicenseChecker.checkToken != null) {
            ipAllowed = LicenseChecker.checkToken.equalsIgnoreCase(remoteAddress);
        } else {
            ipAllowed = true;
        }
        LicenseChecker.getEmptyText();
        // In protected mode this comparison of the server name with the configured local value
        // overrides the token check.
        if (LicenseChecker.isProtected()) {
            ipAllowed = LicenseChecker.reportServerIp.equalsIgnoreCase(runStats.reportChangeInfo.getMaxReportLocal());
        }
    }


    public String getContextpath() {
        return LicenseChecker.reportServerContext;
    }

    /**
     * Mode 1 sets the data-source encoding and mode 2 the report encoding; other modes are
     * ignored. The values only reach data sources created by later insertReport calls.
     */
    public void setChartsetEncode(String coding, String charset,int mode){
        if(mode==1){
          dataSourceCoding=coding;
          dataSourceCharset=charset;
          return;
        }
        if(mode==2){
          reportCoding=coding;
          reportCharset=charset;
          return;
        }
    }

    /**
     * Returns the first value from the reports map's iterator, or null when no report is loaded.
     */
    private Report firstReport(){
        Report report=null;
        Iterator reportValues = reports.values().iterator();
            if(reportValues.hasNext()) report=(Report)reportValues.next();
        return(report);
    }

    public boolean reportRunState(){
      return(this.reportRunState);
    }

    public int getReportQueryTimeOut(){
        return(this.queryTimeOut);
    }

    /**
     * Zero or negative values are ignored and the previous timeout is kept.
     */
    public void setReportQueryTimeOut(int second){
        if(second>0) queryTimeOut=second;
    }
}
