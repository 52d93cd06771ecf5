/*
 * Builds, for one request, a zip archive of report layout files, data-source XML and a
 * ReportCommands.xml manifest, then Base64-encodes it and embeds it in an HTML page that starts a
 * client-side viewer. Reports are loaded by name through the shared ConverterRegistry into the
 * reports map, and loading each one registers its data sources in dataSources. bindReports walks
 * the reports and then the data sources, writing zip entries and building the manifest. The
 * outEncodeData and getter methods run that step at most once and afterwards return the held
 * streams. Reports whose run mode is above zero may reuse a saved result file under the report
 * path, and after binding autoBindReports writes fresh result files for those that could not. The
 * constructors that read client information also write server host, port and context path into
 * static SoftdogConfig fields, and the manifest header and the HTML codebase URL read them back.
 */
package com.calvitro.maxreport.config;

import com.calvitro.datasource.impl.ReportDataSource;
import com.calvitro.licensing.core.ByteHelper;
import com.calvitro.licensing.core.SoftdogConfig;
import com.calvitro.maxreport.logging.Logger;
import com.calvitro.maxreport.projects.ConverterRegistry;
import com.calvitro.maxreport.projects.ParamIterator;
import com.calvitro.maxreport.projects.ParamInfo;
import com.calvitro.maxreport.projects.Project;
import com.calvitro.maxreport.projects.ProjectFunction;
import com.calvitro.maxreport.projects.ProjectInfo;
import com.calvitro.maxreport.projects.Report;
import com.calvitro.maxreport.projects.SoftdogReportChecker;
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

public class ReportExporter implements SysReportEngineFace
{
    /**
     * Loaded reports keyed by getReportName(); removeReport and getReport lowercase the name
     * before looking it up.
     */
    private Map reports;
    private Map defaultReports;
    private HttpServletRequest request;
    private HttpServletResponse response;
    /**
     * Registered data sources keyed by their toString(); getDataSource and removeDataSource
     * lowercase the name before the lookup.
     */
    private Map dataSources;
    /**
     * Extensions used to build zip entry names and saved-result paths: yhp for saved results of
     * result type 1, ydhSuffix (".yhd") for other saved results, yrf for layout entries and xml
     * for data entries.
     */
    private String yhpSuffix;
    private String yrfSuffix;
    private String xmlSuffix;
    private String sqlSuffix;
    private String ydhSuffix;
    private SysReportsParamsFace params;
    private ConverterRegistry reportManager;
    private SoftdogReportChecker engineStatus;
    /**
     * Seven-digit tag sent as the manifest's InstanceID attribute; see the constructors for how it
     * is derived.
     */
    private String instanceId;
    private BASE64Encoder base64Encoder;
    private byte serverNameBytes[];
    /**
     * When true, BindReports stores this engine as a request attribute instead of a session
     * attribute.
     */
    private boolean useRequest;
    /**
     * After initClientInfo, clientIp holds the Base64 form of the client address and clientAddress
     * holds the plain form.
     */
    public String clientIp;
    public String clientAddress;
    /**
     * Gate checked at the start of bindReports; while false, binding writes only an error
     * manifest.
     */
    private boolean localOnly;
    /**
     * True only for an engine built with mode 1; it stops writeReportEntry and autoBindReports
     * from reusing saved result files.
     */
    private boolean runMode;
    private ReportEngineUserExpand userExpand;
    /**
     * Set once outEncodeData has run bindReports, so later calls do not bind again.
     */
    private boolean dataBound;
    /**
     * True once bindReports has filled zipOutput and htmlOutput; the getters return these streams
     * directly while it is set.
     */
    private boolean outputReady;
    /**
     * Base64 text of the encoded zip archive, which is what getoutEncodeData and toStringBuffer
     * return.
     */
    private ByteArrayOutputStream zipOutput;
    private ByteArrayOutputStream htmlOutput;
    /**
     * Charset pairs handed to every data source created in loadReport: the data pair as type 1 and
     * the report pair as type 2.
     */
    private String dataCharset;
    private String dataCharsetName;
    private String reportCharset;
    private String reportCharsetName;
    /**
     * Result of the last bindReports: true when the manifest phase threw no exception.
     */
    private boolean reportRunState;
    private int queryTimeOut;
    /**
     * The first non-null report passed to loadReport; bindReports reads its project id to pick the
     * manifest's DisplayName.
     */
    private Report currentReport = null;

    /**
     * Runs after the constructor's field defaults, so the charsets it copies from
     * ReportInitPathFactory replace the nulls set there, and the maps it creates replace the null
     * dataSources. It also fetches the shared SoftdogReportChecker that bindReports and
     * initClientInfo read.
     */
    private void initState()
    {
        dataCharset = ReportInitPathFactory.dataCharset;
        dataCharsetName = ReportInitPathFactory.dataCharsetName;
        reportCharset = ReportInitPathFactory.reportCharset;
        reportCharsetName = ReportInitPathFactory.reportCharsetName;
        reports = new MaxLinkedHashMap();
        dataSources = new MaxLinkedHashMap();
        engineStatus = SoftdogReportChecker.getInstance();
    }

    public ReportExporter()
    {
        defaultReports = new MaxLinkedHashMap();
        request = null;
        response = null;
        dataSources = null;
        yhpSuffix = ".yhp";
        yrfSuffix = ".yrf";
        xmlSuffix = ".xml";
        sqlSuffix = ".sql";
        ydhSuffix = ".yhd";
        params = null;
        reportManager = ConverterRegistry.getInstance();
        engineStatus = null;
        // Takes characters 9 to 12 of the current millisecond count and the first three digits
        // after "0." of a random fraction; for example, millis "1700000012345" gives "2345", and
        // 0.734912 gives "734", so the tag is "2345734".
        instanceId = (new StringBuffer()).append((new Long(System.currentTimeMillis())).toString().substring(9, 13)).append((new Double(Math.random())).toString().substring(2, 5)).toString();
        base64Encoder = new BASE64Encoder();
        serverNameBytes = null;
        useRequest = false;
        clientIp = "";
        clientAddress = "";
        localOnly = false;
        runMode = false;
        userExpand = null;
        dataBound = false;
        outputReady = false;
        zipOutput = new ByteArrayOutputStream();
        htmlOutput = new ByteArrayOutputStream();
        dataCharset = null;
        dataCharsetName = null;
        reportCharset = null;
        reportCharsetName = null;
        reportRunState = false;
        queryTimeOut = ReportInitPathFactory.defaultQueryTimeOut;
        runMode = false;
        localOnly = false;
        // initState must run before initClientInfo, because initClientInfo reads
        // engineStatus.reportInfo when the software is registered, and engineStatus stays null
        // until initState sets it. With no request here, initClientInfo falls back to
        // SoftdogConfig.localHost for the client address.
        loadUserExpandClass();
        initState();
        initClientInfo();
        outputReady = false;
    }

    /**
     * Mode 1 selects runMode true and any other value false. This constructor never calls
     * initClientInfo, so clientIp and clientAddress stay empty, and localOnly simply copies
     * runMode.
     */
    public ReportExporter(int mode)
    {
        defaultReports = new MaxLinkedHashMap();
        request = null;
        response = null;
        dataSources = null;
        yhpSuffix = ".yhp";
        yrfSuffix = ".yrf";
        xmlSuffix = ".xml";
        sqlSuffix = ".sql";
        ydhSuffix = ".yhd";
        params = null;
        reportManager = ConverterRegistry.getInstance();
        engineStatus = null;
        instanceId = (new StringBuffer()).append((new Long(System.currentTimeMillis())).toString().substring(9, 13)).append((new Double(Math.random())).toString().substring(2, 5)).toString();
        base64Encoder = new BASE64Encoder();
        serverNameBytes = null;
        useRequest = false;
        clientIp = "";
        clientAddress = "";
        localOnly = false;
        runMode = false;
        userExpand = null;
        dataBound = false;
        outputReady = false;
        zipOutput = new ByteArrayOutputStream();
        htmlOutput = new ByteArrayOutputStream();
        dataCharset = null;
        dataCharsetName = null;
        reportCharset = null;
        reportCharsetName = null;
        reportRunState = false;
        queryTimeOut = ReportInitPathFactory.defaultQueryTimeOut;
        if(Logger.debugEnabled)
            Logger.log((new StringBuffer()).append("Starting report engine;the mode of running:").append(mode).toString());
        if(mode == 0)
        {
            runMode = false;
        } else
        if(mode == 1)
        {
            runMode = true;
        } else
        {
            runMode = false;
        }
        // localOnly comes from runMode here, so a mode-1 engine passes the gate in bindReports and
        // a mode-0 engine does not.
        localOnly = runMode;
        loadUserExpandClass();
        initState();
        outputReady = false;
    }

    /**
     * Keeps the servlet request and response. initClientInfo then reads the server name, port,
     * context path and remote address from that request.
     */
    public ReportExporter(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
    {
        defaultReports = new MaxLinkedHashMap();
        request = null;
        response = null;
        dataSources = null;
        yhpSuffix = ".yhp";
        yrfSuffix = ".yrf";
        xmlSuffix = ".xml";
        sqlSuffix = ".sql";
        ydhSuffix = ".yhd";
        params = null;
        reportManager = ConverterRegistry.getInstance();
        engineStatus = null;
        instanceId = (new StringBuffer()).append((new Long(System.currentTimeMillis())).toString().substring(9, 13)).append((new Double(Math.random())).toString().substring(2, 5)).toString();
        base64Encoder = new BASE64Encoder();
        serverNameBytes = null;
        useRequest = false;
        clientIp = "";
        clientAddress = "";
        localOnly = false;
        runMode = false;
        userExpand = null;
        dataBound = false;
        outputReady = false;
        zipOutput = new ByteArrayOutputStream();
        htmlOutput = new ByteArrayOutputStream();
        dataCharset = null;
        dataCharsetName = null;
        reportCharset = null;
        reportCharsetName = null;
        reportRunState = false;
        queryTimeOut = ReportInitPathFactory.defaultQueryTimeOut;
        if(Logger.debugEnabled)
            Logger.log("Starting report engine.");
        runMode = false;
        // The request must be stored before initClientInfo runs below, or that method takes its
        // no-request path.
        request = httpRequest;
        response = httpResponse;
        loadUserExpandClass();
        initState();
        initClientInfo();
        outputReady = false;
    }

    /**
     * Creates the configured extension by reflection through its no-argument constructor. Any
     * failure, such as a null or unknown class name, leaves userExpand null, as does an instance
     * that does not implement ReportEngineUserExpand. Every hook call in this class checks
     * userExpand for null first.
     */
    private void loadUserExpandClass()
    {
        try
        {
            String className = ReportInitPathFactory.engineUserExpandClass;
            if(Logger.debugEnabled)
                Logger.log((new StringBuffer()).append("EngineUserExpand Class:").append(className).toString());
            Class expandClass = Class.forName(className);
            Object instance = expandClass.newInstance();
            if(instance instanceof ReportEngineUserExpand)
                userExpand = (ReportEngineUserExpand)instance;
        }
        catch(Exception exception)
        {
            userExpand = null;
        }
    }

    /**
     * Wraps each data-source query of the report in a ReportDataSource, registers it through
     * insertDataSource, and stores the report by name. Run mode codes: 1 for a report whose run
     * mode is 0, 3 for an auto-run report with result type 1, and 2 for any other auto-run report.
     * If an exception stops the loop, the sources already inserted stay registered but the report
     * is not stored. A null report is only logged.
     */
    private void loadReport(Report report, String reportName)
    {
        // Clears outputReady so the getters do not hand back output built before this report was
        // added.
        outputReady = false;
        if(report != null)
        {
            // Only the first report loaded by this engine becomes currentReport; later loads leave
            // it unchanged.
            if(currentReport == null)
                currentReport = report;
            try
            {
                report.firstDataSource();
                while(!report.isDataSourceEnd()) 
                {
                    ParamIterator query = report.getCurrentDataSource();
                    if(query != null)
                    {
                        DataSourceFace dataSource =  new ReportDataSource(report.getProjectId(), query);
                        // Starts at 1, the mode that writeDataSourceEntry executes; the branch
                        // below raises it for reports that may reuse saved results.
                        dataSource.setRunMode(1);
                        if(report.getRunMode() > 0)
                            if(report.getResultType() == 1)
                                dataSource.setRunMode(3);
                            else
                                dataSource.setRunMode(2);
                        dataSource.setChartsetEncode(dataCharset, dataCharsetName, 1);
                        dataSource.setChartsetEncode(reportCharset, reportCharsetName, 2);
                        if(Logger.debugEnabled)
                            Logger.log((new StringBuffer()).append("The mode of data source:").append(dataSource.getRunMode()).toString());
                        if(Logger.infoEnabled)
                            Logger.log((new StringBuffer()).append("The coding of report data source:").append(dataCharset).append(" ->").append(dataCharsetName).toString());
                        // When another report already registered a source with the same name,
                        // insertDataSource decides which of the two is kept.
                        insertDataSource(dataSource);
                    }
                    report.nextDataSource();
                }
                reports.put(report.getReportName(), report);
                if(Logger.infoEnabled)
                    Logger.log((new StringBuffer()).append("Load report success:").append(reportName).toString());
                // Increments the shared counter only after the report has been stored
                // successfully.
                SoftdogConfig.counter++;
            }
            catch(Exception exception)
            {
                Logger.log((new StringBuffer()).append("Load report:").append(reportName).append(" error:").append(exception).toString());
            }
        } else
        {
            Logger.log((new StringBuffer()).append("ill report name:").append(reportName).toString());
        }
    }

    /**
     * An empty project name falls back to the registry-wide lookup by report name; otherwise the
     * report is looked up inside the named project.
     */
    public void insertReport(String projectName, String reportName)
    {
        if(reportName == null || reportName.length() <= 0)
        {
            Logger.log((new StringBuffer()).append("ill report name:").append(reportName).toString());
            return;
        }
        if(projectName == null || projectName.length() <= 0)
        {
            insertReport(reportName);
        } else
        {
            Project project = reportManager.getProject(projectName);
            loadReport(project.getReport(reportName), reportName);
        }
    }

    public void insertReport(String reportName)
    {
        if(reportName == null || reportName.length() <= 0)
        {
            Logger.log((new StringBuffer()).append("ill report name:").append(reportName).toString());
        } else
        {
            Report report = reportManager.getReport(reportName);
            loadReport(report, reportName);
        }
    }

    /**
     * Removes only the map entry; data sources registered for that report stay in dataSources.
     */
    public void removeReport(String reportName)
    {
        if(reportName == null || reportName.length() <= 0)
            return;
        reportName = reportName.toLowerCase();
        reports.remove(reportName);
    }

    /**
     * An unknown name still returns a SysReportInfo, wrapping null rather than returning null
     * itself.
     */
    public SysReportInfo getReport(String reportName)
    {
        if(reportName == null || reportName.length() <= 0)
        {
            return new SysReportInfo(null, 0);
        } else
        {
            reportName = reportName.toLowerCase();
            return new SysReportInfo((Report)reports.get(reportName), 1);
        }
    }

    /**
     * A source whose name is already present replaces the existing entry only when its run mode is
     * the same or lower. For example, if a mode-0 report registers "orders" at mode 1 and then an
     * auto-run report of result type 1 registers "orders" at mode 3, the entry stays at mode 1. In
     * the reverse order, mode 1 replaces mode 3. So a shared source keeps the live-execution mode
     * whenever any report needs it.
     */
    public void insertDataSource(DataSourceFace dataSource)
    {
        if(dataSource == null)
            return;
        DataSourceFace existing = (DataSourceFace) dataSources.get(dataSource.toString());
        boolean replace = existing == null;
        if(!replace)
            replace = dataSource.getRunMode() <= existing.getRunMode();
        if(replace)
            dataSources.put(dataSource.toString(), dataSource);
    }

    public void removeDataSource(String name)
    {
        if(name == null || name.length() <= 0)
        {
            return;
        } else
        {
            name = name.toLowerCase();
            dataSources.remove(name);
            return;
        }
    }

    public DataSourceFace getDataSource(String name)
    {
        if(name == null || name.length() <= 0)
        {
            return null;
        } else
        {
            name = name.toLowerCase();
            return (DataSourceFace) dataSources.get(name);
        }
    }

    /**
     * An unknown or empty name is ignored silently; otherwise the rows are handed to the named
     * data source.
     */
    public void loadFromResultSet(String name, ResultSet resultSet)
    {
        DataSourceFace dataSource = getDataSource(name);
        if(dataSource == null)
        {
            return;
        } else
        {
            dataSource.loadFromResultSet(resultSet);
            return;
        }
    }

    public void loadFromXmlFile(String name, String fileName)
    {
        DataSourceFace dataSource = getDataSource(name);
        if(dataSource == null)
        {
            return;
        } else
        {
            dataSource.loadFromXmlFile(fileName);
            return;
        }
    }

    /**
     * Sets each report parameter's value from the request parameters, or to "" when no parameters
     * were set, and appends its XML. This changes the ParamInfo objects themselves. An exception
     * stops the loop, logs the error and returns the XML built so far.
     */
    private StringBuffer reportParamsXml(Report report)
    {
        StringBuffer xml = new StringBuffer("");
        String value;
        try
        {
            report.firstParam();
            while(!report.isParamEnd()) 
            {
                ParamInfo param = report.getCurrentParam();
                value = "";
                if(params != null)
                    value = params.getParamValue(param.getName(), false);
                param.setValue(value);
                xml.append(param.toXml());
                report.nextParam();
            }
        }
        catch(Exception exception)
        {
            Logger.log((new StringBuffer()).append("ill parameter:").append(exception).toString());
        }
        return xml;
    }

    /**
     * Emits only request parameters whose lowercased name starts with "report_control", each as a
     * Type 2 Param with display name ControlParams. Returns an empty buffer when setParams was
     * never called.
     */
    private StringBuffer globalParamsXml()
    {
        StringBuffer xml = new StringBuffer("");
        if(params == null)
            return xml;
        String name;
        for(Enumeration enumeration = params.getParamNames(); enumeration.hasMoreElements();)
        {
            name = (String)enumeration.nextElement();
            if(name != null && name.length() > 0)
            {
                name = name.toLowerCase();
                if(name.startsWith("report_control"))
                {
                    // The value is read with the lowercased name, so it matches only if
                    // getReportparam finds the parameter under that form.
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
            }
        }

        return xml;
    }

    /**
     * Concatenates the XML of every report function; on an exception it logs the error and returns
     * the functions gathered so far.
     */
    private StringBuffer functionsXml(Report report)
    {
        StringBuffer xml = new StringBuffer("");
        try
        {
            report.firstFunction();
            while(!report.isFunctionEnd()) 
            {
                ProjectFunction function = report.getCurrentFunction();
                xml.append(function.toXml());
                report.nextFunction();
            }
        }
        catch(Exception exception)
        {
            Logger.log((new StringBuffer()).append("ill function:").append(exception).toString());
        }
        return xml;
    }

    /**
     * Saved-result path = report path + report toString() + optional catalog + extension. For
     * example, path "/r/", report "sales" and catalog "q1" give "/r/salesq1.yhp" for result type 1
     * and "/r/salesq1.yhd" otherwise. The path is used to read saved results and as the target in
     * autoBindReports.
     */
    private String reportFilePath(Report report)
    {
        String path = (new StringBuffer()).append(report.getReportPath()).append(report.toString()).toString();
        if(report.getReportCatalog() != null && report.getReportCatalog().length() > 0)
            path = (new StringBuffer()).append(path).append(report.getReportCatalog()).toString();
        boolean yhpResult = report.getResultType() == 1;
        if(yhpResult)
            path = (new StringBuffer()).append(path).append(yhpSuffix).toString();
        else
            path = (new StringBuffer()).append(path).append(ydhSuffix).toString();
        return path;
    }

    /**
     * Decides whether a saved result can stand in for running the report: the run mode must be
     * above 0, the report path must be available, and the saved file must exist. Run mode 2
     * additionally requires isUseCache(). For example, mode 2 with an existing file but useCache
     * false returns false, so the report is built from its layout and live data instead.
     */
    private boolean shouldAutoRun(Report report)
    {
        boolean result = report.getRunMode() > 0;
        if(!result)
            return  result;
        if(!ReportInitPathFactory.reportPathAvailable)
        {
            Logger.log((new StringBuffer()).append("Autorun was canceled because can not get the path of report.").append("report:").append(report.getReportName()).append("mode of run:").append(report.getRunMode()).append(":").append(report.getResultType()).toString());
             return  false;
        }
        String path = reportFilePath(report);
        File file = new File(path);
        result = file.exists();
        if(!result)
            return result;
        else
        {
            if(report.getRunMode() ==2)
                return  report.isUseCache();
            else
                return  result;
        }
    }

    /**
     * Copies one entry from an existing archive into the output under the same name. A null name,
     * or a name absent from the archive, writes nothing and throws nothing.
     */
    private void copyZipEntry(ZipFile zipFile, ZipOutputStream out, String entryName)
        throws Exception
    {
        if(entryName == null)
            return;
        InputStream in = null;
        ZipEntry entry = zipFile.getEntry(entryName);
        if(entry != null)
        {
            out.putNextEntry(new ZipEntry(entryName));
            in = zipFile.getInputStream(entry);
            byte buffer[] = new byte[1024];
            int len;
            while((len = in.read(buffer)) != -1) 
                out.write(buffer, 0, len);
            in.close();
        }
    }

    /**
     * Writes one report's layout or saved result into the archive and adjusts its data sources to
     * match. Only report type 0 is handled; other types add no entry and leave their data sources
     * untouched.
     */
    private void writeReportEntry(ZipOutputStream out, Report report)
        throws Exception
    {
        if(report.getReportType() != 0)
            return;
        // The extension hook runs before shouldAutoRun below, because it can set the use-cache
        // flag that run-mode-2 reports are tested on and the history id used for the report.
        if(report.getRunMode() > 0 && userExpand != null)
        {
            userExpand.PrepareReport = new SysReportInfo(report, 0);
            userExpand.preparedReportBefore(report.getReportName());
            report.setUseCache(userExpand.useCachereport);
            report.setHistoryId(userExpand.ReportHisid);
        }
        String entryName = (new StringBuffer()).append(report.toString()).append(yrfSuffix).toString();
        report.setSaveState(0);
        boolean yhpResult = report.getResultType() == 1;
        // An engine built with mode 1 never reuses saved results.
        boolean autoRun = shouldAutoRun(report) && !runMode;
        if(Logger.debugEnabled)
            Logger.log((new StringBuffer()).append("report:").append(report.getReportName()).append(";mode of run:").append(autoRun).toString());
        ZipFile reportZip = null;
        if(autoRun)
        {
            // Result type 1: the whole saved .yhp file becomes a single entry, and save state 2
            // marks the report as coming from a saved result. Other types: the saved file is
            // itself a zip, and only its .yrf layout entry is copied here; its data entries are
            // copied in the loop below.
            if(yhpResult)
            {
                report.setSaveState(2);
                String filePath = reportFilePath(report);
                FileInputStream fileIn = new FileInputStream(filePath);
                entryName = (new StringBuffer()).append(report.toString()).append(yhpSuffix).toString();
                ZipEntry entry = new ZipEntry(entryName);
                out.putNextEntry(entry);
                byte buffer[] = new byte[1024];
                int len;
                while((len = fileIn.read(buffer)) != -1) 
                    out.write(buffer, 0, len);
                fileIn.close();
            } else
            {
                String filePath = reportFilePath(report);
                reportZip = new ZipFile(filePath);
                copyZipEntry(reportZip, out, entryName);
            }
        } else
        {
            // No reusable result: the layout file is copied as the .yrf entry, and use-cache is
            // cleared so the report is treated as freshly built.
            if(Logger.debugEnabled)
                Logger.log((new StringBuffer()).append("copy report file:").append(report.getReportFileName()).toString());
            report.setUseCache(false);
            InputStream in = null;
            if(!ReportInitPathFactory.reportPathAvailable)
                throw new Exception((new StringBuffer()).append("can not load report file:").append(report.getReportFileName()).toString());
            in = new FileInputStream(report.getReportFileName());
            ZipEntry entry = new ZipEntry(entryName);
            out.putNextEntry(entry);
            byte buffer[] = new byte[1024];
            int len;
            while((len = in.read(buffer)) != -1) 
                out.write(buffer, 0, len);
            in.close();
        }
        // Runs for every branch above, so it must follow the layout entry; reportZip is still open
        // at this point for the copy case.
        report.firstDataSource();
        while(!report.isDataSourceEnd()) 
        {
            String dataSourceName = report.getCurrentDataSourceName();
            if(dataSourceName != null)
                dataSourceName = dataSourceName.toLowerCase();
            String dataEntryName = (new StringBuffer()).append(dataSourceName).append(xmlSuffix).toString();
            DataSourceFace dataSource = (DataSourceFace) dataSources.get(dataSourceName);
            // Mode-2 sources of a reused zip result get their saved XML copied, so
            // writeDataSourceEntry will skip them. Mode-3 sources of a reused yhp result are
            // removed from dataSources entirely, so they are neither executed nor listed in
            // DataSourceSets.
            if(autoRun)
            {
                if(!yhpResult)
                {
                    if(dataSource.getRunMode() == 2)
                        copyZipEntry(reportZip, out, dataEntryName);
                } else
                if(dataSource.getRunMode() == 3)
                    dataSources.remove(dataSourceName);
            } else
            {
                // Without a reusable result, every source of the report is forced to mode 1, the
                // only mode writeDataSourceEntry executes, even if another report registered it as
                // 2 or 3.
                dataSource.setRunMode(1);
            }
            report.nextDataSource();
        }
        if(reportZip != null)
            reportZip.close();
    }

    /**
     * Executes one data source and adds its rows as an XML entry, only for run mode 1. The
     * extension, when present, receives the data source, this engine and the parameters before the
     * query runs, and is called again after it. The query runs only if it has not already run,
     * using this engine's timeout. No entry is written when SourceDataToXml returns false.
     */
    private void writeDataSourceEntry(ZipOutputStream out, DataSourceFace dataSource)
        throws Exception
    {
        if(dataSource.getRunMode() != 1)
            return;

        DataSourceUserExpand expand = dataSource.getDataSourceExpandClass();
        if(expand != null)
        {
            expand.DataEngine = dataSource;
            expand.ReportEngine = this;
            expand.ReportParams = params;
            if(Logger.debugEnabled)
                Logger.log((new StringBuffer()).append("running datasource expand class:").append(expand).toString());
            expand.SourceUserExpand();
        }
        if(Logger.debugEnabled)
            Logger.log((new StringBuffer()).append("state of run SQL:").append(dataSource.isExecSQL()).toString());

        if(!dataSource.isExecSQL())
        {
            dataSource.setDataSourceQueryTimeOut(queryTimeOut);
            dataSource.execSQL(params);
        }
        if(expand != null)
            expand.DataSourceAfterExec();
        ByteArrayOutputStream dataXml = new ByteArrayOutputStream();
        if(dataSource.SourceDataToXml(dataXml))
        {
            ByteArrayInputStream in = new ByteArrayInputStream(dataXml.toByteArray());
            String entryName = (new StringBuffer()).append(dataSource.toString()).append(xmlSuffix).toString();
            ZipEntry entry = new ZipEntry(entryName);
            out.putNextEntry(entry);
            byte buffer[] = new byte[1024];
            int len;
            while((len = in.read(buffer)) != -1) 
                out.write(buffer, 0, len);
            in.close();
        }
    }

    /**
     * Produces the encoded archive for all loaded reports. It writes layout and data entries, then
     * the ReportCommands.xml manifest as the last entry, Base64-encodes the result into zipOutput,
     * and builds the HTML page. Afterwards outputReady is true even when the manifest reports an
     * error.
     */
    private ByteArrayOutputStream bindReports()
    {
        engineStatus.lastUpdate = System.currentTimeMillis();
        // The long difference is cast to int and then divided, giving whole minutes since
        // startTime; for example, 150000 ms gives 2.
        engineStatus.checkCount = (int)(engineStatus.lastUpdate - engineStatus.startTime) / 60000;
        outputReady = false;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.format(new Date());
        String errorMessage = "";
        if(userExpand != null)
        {
            userExpand.ReportEngine = this;
            userExpand.ReportParams = params;
        }
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(zipBytes);
        // When no XML encoding is configured, GB2312 is used both in the declaration and for the
        // manifest bytes written later.
        String encoding = ReportInitPathFactory.xmlEncoding;
        if(encoding == null || encoding.length() <= 0)
            encoding = "GB2312";
        StringBuffer commands = new StringBuffer((new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\" ?>").toString());
        commands.append("<SysReports Sysversion=\"");
        commands.append(reportManager.getSysVersion());
        commands.append("\" InstanceID=\"");
        commands.append(instanceId);
        commands.append("\" HosAddress=\"");
        commands.append(SoftdogConfig.localHost);
        commands.append("\" Port=\"");
        commands.append(SoftdogConfig.serverPort);
        commands.append("\" ContextPath=\"");
        commands.append(SoftdogConfig.productCode);
        commands.append("\" PageType=\"0\"");
        // Uses the display name of the first loaded report's project, and keeps "Default" when
        // there is no report, the lookup throws, or it returns null.
        String projectName = "Default";
        if(currentReport != null){
        	String id = currentReport.getProjectId();
        	ProjectInfo project = null;
        	try{
        	  project = reportManager.getProjectInfo(id);
        	}catch(Exception ex) {
        	  project = null;
        	}
        	if(project != null) {
        	  projectName =  project.getDisplayName();
        	}
        }
        commands.append(new StringBuffer().append(" DisplayName=\"").append(projectName).append("\"").toString());

        // header shared by the error response
        StringBuffer errorCommands = new StringBuffer("");
        // The copy is taken before ServerError and ProductType are appended, so the error manifest
        // shares the header only up to DisplayName.
        errorCommands.append(commands);
        commands.append(" ServerError=\"false\"");
        commands.append(" ProductType=\"");
        commands.append(reportManager.getProductType());
        commands.append("\" >");
        boolean hasError = false;
        Report report = null;
        try
        {
            // When the local gate is closed, the exception is thrown before any entry is written,
            // and the archive ends up holding only the error manifest.
            if(!localOnly)
                throw new Exception("Error IP address锟斤拷trial edition only allow visit use ip address:127.0.0.1 !");
            if(SoftdogConfig.isRegistered())
                if(!localOnly)
                   throw new Exception("Error IP address锟斤拷trial edition only allow visit use ip address:127.0.0.1 !");
            StringBuffer paramsXml = new StringBuffer("");
            StringBuffer functionXml = new StringBuffer("");
            paramsXml.append(globalParamsXml());
            commands.append("<Reports>");
            // Each report's entries must be written before the data-source loop below, because
            // writeReportEntry sets run modes and removes sources that loop depends on.
            for(Iterator iterator = reports.values().iterator(); iterator.hasNext();)
            {
                report = (Report)iterator.next();
                writeReportEntry(zip, report);
                commands.append(report.toReportXml());
                paramsXml.append(reportParamsXml(report));
                functionXml.append(functionsXml(report));
            }

            commands.append("</Reports>");
            commands.append("<DataSourceSets>");
            // Runs over the map as writeReportEntry left it: only mode-1 sources are executed,
            // while every remaining source is still described in DataSourceSets.
            for(Iterator iterator = dataSources.values().iterator(); iterator.hasNext();)
            {
                DataSourceFace dataSource = (DataSourceFace)iterator.next();
                writeDataSourceEntry(zip, dataSource);
                commands.append(dataSource.SourceToXml());
            }

            commands.append("</DataSourceSets>");
            commands.append("<Params>");
            commands.append(paramsXml);
            commands.append("</Params>");
            commands.append("<Functions>");
            commands.append(functionXml);
            commands.append("</Functions>");
            commands.append("</SysReports>");
        }
        catch(Exception exception)
        {
            hasError = true;
            errorCommands.append(" ServerError=\"true\"");
            errorCommands.append(" >");
            errorCommands.append("<ErrorMessage>");
            // The message is Base64-encoded from its bytes in the platform charset. A null message
            // is appended as the text "null".
            String message = exception.getMessage();
            errorMessage = message;
            if(message != null)
                message = base64Encoder.encode(message.getBytes());
            errorCommands.append(message);
            errorCommands.append("</ErrorMessage>");
            errorCommands.append("</SysReports>");
        }
        // In the error case the archive may still contain entries written before the failure,
        // followed by the error manifest.
        try
        {
            ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
            if(!hasError)
                commandBytes.write(commands.toString().getBytes(encoding));
            else
                commandBytes.write(errorCommands.toString().getBytes(encoding));
            ByteArrayInputStream in = new ByteArrayInputStream(commandBytes.toByteArray());
            ZipEntry entry = new ZipEntry("ReportCommands.xml");
            zip.putNextEntry(entry);
            byte buffer[] = new byte[1024];
            int len;
            while((len = in.read(buffer)) != -1) 
                zip.write(buffer, 0, len);
            in.close();
            zip.close();
            if(Logger.debugEnabled)
                Logger.log("All success!");
            // The raw archive bytes pass through ByteHelper.encodeBytes, and the result is written
            // into zipOutput as Base64 text with line breaks.
            base64Encoder.encodeBuffer(new ByteArrayInputStream(ByteHelper.encodeBytes(zipBytes.toByteArray(), zipBytes.size())), zipOutput);
            // The auto-bind step gets a copy of the raw archive, not the encoded text, so it can
            // reopen it as a zip file.
            if(hasAutoRunReports())
            {
                ByteArrayOutputStream zipCopy = new ByteArrayOutputStream();
                zipCopy.write(zipBytes.toByteArray());
                autoBindReports(zipCopy);
            }
            zipOutput.close();
        }
        catch(Exception exception)
        {
            Logger.log((new StringBuffer()).append("run error:").append(exception).toString());
        }
        buildHtmlViewer();
        outputReady = true;
        if(Logger.debugEnabled)
            Logger.log("Return data of request successfully.");
        // Reflects only the manifest phase; a failure while encoding or auto-binding does not
        // change it.
        reportRunState = !hasError;
        if(userExpand != null)
        {
            // firstReport() returns null when no report was loaded, and the wrapper then holds
            // null.
            userExpand.PrepareReport = new SysReportInfo(firstReport(), 0);
            userExpand.reportRunState(!hasError, errorMessage);
        }
        return zipOutput;
    }

    private ByteArrayOutputStream buildHtmlViewer()
    {
        StringBuffer html = new StringBuffer("");
        try
        {
            html.append("<Html> <head> <title>report</title> </head>");
            html.append("<body  Leftmargin=0 topmargin=0  rightmargin=\"0\" bottommargin=\"0\">");
            html.append("<table width=\"100%\" height=\"100%\">");
            html.append("<tr height=\"100%\"><td valign=\"top\">");
            html.append("<sysreport:ReportView />");
            html.append("<OBJECT ");
            html.append(" id=\"SysReportViewer\" ");
            html.append(" classid=\"clsid:0E0F9E58-9524-4509-B71C-A06DE56A6D0B\" ");
            String baseUrl = (new StringBuffer()).append("http://").append(SoftdogConfig.localHost).toString();
            if(!"80".equalsIgnoreCase(SoftdogConfig.serverPort))
                baseUrl = (new StringBuffer()).append(baseUrl).append(":").append(SoftdogConfig.serverPort).toString();
            baseUrl = (new StringBuffer()).append(baseUrl).append(SoftdogConfig.productCode).toString();
            html.append((new StringBuffer()).append(" codebase=\"").append(baseUrl).append("/sysreport/viewer/MaxReportViewer.cab#version=").append(ReportInitPathFactory.viewerVersion).append("\"").toString());
            html.append(" width=\"100%\" ");
            html.append(" height=\"100%\" ");
            html.append(">  </OBJECT> ");
            html.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
            htmlOutput.write(html.toString().getBytes());
            htmlOutput.write(zipOutput.toByteArray());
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
            htmlOutput.write(html.toString().getBytes());
            htmlOutput.close();
        }
        catch(Exception exception) { }
        return htmlOutput;
    }

    /**
     * Before binding, this builds the page around whatever zipOutput holds at that moment.
     */
    public ByteArrayOutputStream getoutHtmlFileData()
    {
        if(outputReady)
            return htmlOutput;
        else
            return buildHtmlViewer();
    }

    /**
     * Runs bindReports only on the first call. On every call the extension then receives the HTML
     * page, and any exception it throws is ignored. With debug logging on, the entire encoded
     * payload is logged.
     */
    public ByteArrayOutputStream outEncodeData()
    {
        if(Logger.infoEnabled)
            Logger.log("Starting bind reports.");
        if(!dataBound)
        {
            bindReports();
            dataBound = true;
        }
        if(userExpand != null)
            try
            {
                userExpand.outpreparedReporttoHtml(getoutHtmlFileData());
            }
            catch(Exception exception) { }
        if(Logger.debugEnabled)
            Logger.log("=====================Begin Out Data=======================");
        if(Logger.debugEnabled)
            Logger.log(zipOutput.toString());
        if(Logger.debugEnabled)
            Logger.log("=====================End   Out Data=======================");
        if(Logger.infoEnabled)
            Logger.log("Reports bind finished.");
        return zipOutput;
    }

    /**
     * Stops at the first report with a run mode above zero; the result is false for an empty map.
     */
    private boolean hasAutoRunReports()
    {
        boolean found = false;
        Report report;
        for(Iterator iterator = reports.values().iterator(); iterator.hasNext();)
        {
            report = (Report)iterator.next();
            if(report.getRunMode() > 0)
                found = true;
            if(found)
                break;
        }

        return found;
    }

    /**
     * Writes the raw archive to a temporary ".tda" file in the first report's path so ZipFile can
     * read entries from it. The stamp is the millisecond count from index 5 on plus three random
     * digits. For each auto-run report without a reusable saved result, it writes a standalone
     * archive at reportFilePath. Each archive holds that report's layout entry, its data entries
     * and its own manifest; GB2312 is fixed here, with no DisplayName attribute.
     */
    private void autoBindReports(ByteArrayOutputStream zipData)
        throws Exception
    {
        String stamp = (new StringBuffer()).append((new Long(System.currentTimeMillis())).toString().substring(5)).append((new Double(Math.random())).toString().substring(2, 5)).toString();
        Report report = firstReport();
        String reportPath = report.getReportPath();
        File dir = new File(reportPath);
        // mkdir creates only the last directory level, so the parent directories must already
        // exist.
        if(!dir.exists())
            dir.mkdir();
        String tempFileName = (new StringBuffer()).append(reportPath).append("datatemp").append(stamp).append(".tda").toString();
        FileOutputStream tempOut = new FileOutputStream(tempFileName);
        tempOut.write(zipData.toByteArray());
        tempOut.close();
        ZipFile tempZip = new ZipFile(tempFileName);
        Iterator iterator = reports.values().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            report = (Report)iterator.next();
            if(report.getRunMode() > 0)
            {
                if(userExpand != null)
                {
                    // The after-hook runs for every auto-run report, including those skipped next,
                    // and may change the history id.
                    userExpand.PrepareReport = new SysReportInfo(report, 0);
                    userExpand.preparedReportAfter(report.getReportName());
                    report.setHistoryId(userExpand.ReportHisid);
                }
                // an up-to-date saved result needs no rebuild
                if(shouldAutoRun(report) && !runMode)
                    continue;
                boolean yhpResult = report.getResultType() == 1;
                StringBuffer commands = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
                commands.append("<SysReports Sysversion=\"");
                commands.append(reportManager.getSysVersion());
                commands.append("\" InstanceID=\"");
                commands.append(instanceId);
                commands.append("\" HosAddress=\"");
                commands.append(SoftdogConfig.localHost);
                commands.append("\" Port=\"");
                commands.append(SoftdogConfig.serverPort);
                commands.append("\" ContextPath=\"");
                commands.append(SoftdogConfig.productCode);
                commands.append("\" PageType=\"0\"");
                commands.append(" ServerError=\"false\"");
                commands.append(" ProductType=\"");
                commands.append(reportManager.getProductType());
                commands.append("\" >");
                commands.append("<Reports>");
                commands.append(report.toReportXml());
                StringBuffer paramsXml = new StringBuffer("");
                StringBuffer functionXml = new StringBuffer("");
                paramsXml.append(globalParamsXml());
                paramsXml.append(reportParamsXml(report));
                functionXml.append(functionsXml(report));
                commands.append("</Reports>");
                commands.append("<DataSourceSets>");
                String filePath = reportFilePath(report);
                String entryName = (new StringBuffer()).append(report.toString()).append(yrfSuffix).toString();
                FileOutputStream fileOut = new FileOutputStream(filePath);
                ZipOutputStream zip = new ZipOutputStream(fileOut);
                copyZipEntry(tempZip, zip, entryName);
                report.firstDataSource();
                while(!report.isDataSourceEnd()) 
                {
                    String dataSourceName = report.getCurrentDataSourceName();
                    if(dataSourceName != null)
                        dataSourceName = dataSourceName.toLowerCase();
                    String dataEntryName = (new StringBuffer()).append(dataSourceName).append(xmlSuffix).toString();
                    DataSourceFace dataSource = (DataSourceFace) dataSources.get(dataSourceName);
                    // Only data entries that bindReports actually wrote, either executed mode-1
                    // sources or mode-2 copies, exist in the temporary archive; a missing entry is
                    // skipped by copyZipEntry.
                    copyZipEntry(tempZip, zip, dataEntryName);
                    commands.append(dataSource.SourceToXml());
                    report.nextDataSource();
                }
                commands.append("</DataSourceSets>");
                commands.append("<Params>");
                commands.append(paramsXml);
                commands.append("</Params>");
                commands.append("<Functions>");
                commands.append(functionXml);
                commands.append("</Functions>");
                commands.append("</SysReports>");
                ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
                commandBytes.write(commands.toString().getBytes("GB2312"));
                ByteArrayInputStream in = new ByteArrayInputStream(commandBytes.toByteArray());
                ZipEntry entry = new ZipEntry("ReportCommands.xml");
                zip.putNextEntry(entry);
                byte buffer[] = new byte[1024];
                int len;
                while((len = in.read(buffer)) != -1) 
                    zip.write(buffer, 0, len);
                in.close();
                zip.close();
                fileOut.close();
                // Result type 1 files are then passed to SysReportTool.reportAutoBind for further
                // processing.
                if(yhpResult)
                    SysReportTool.reportAutoBind(filePath);
            }
        } while(true);
        // The temporary archive is closed before deletion; a delete that fails is not reported.
        tempZip.close();
        File tempFile = new File(tempFileName);
        tempFile.delete();
    }

    public void UseRequest(boolean value)
    {
        useRequest = value;
    }

    /**
     * Stores this engine under "Session_Sys_Report_InstanceEngine", in the request when useRequest
     * is set and otherwise in the session, so later handling can retrieve it. Needs the engine to
     * have been built with a request.
     */
    public void BindReports()
    {
        if(useRequest)
        {
            request.setAttribute("Session_Sys_Report_InstanceEngine", this);
            return;
        }
        HttpSession session = request.getSession();
        session.setAttribute("Session_Sys_Report_InstanceEngine", this);
    }

    /**
     * Returns the Base64 text of the archive, binding first if no output is ready yet.
     */
    public StringBuffer toStringBuffer()
    {
        StringBuffer result = new StringBuffer("");
        ByteArrayOutputStream data = null;
        if(outputReady)
            data = zipOutput;
        else
            data = outEncodeData();
        if(data != null)
            result.append(data.toString());
        return result;
    }

    public ByteArrayOutputStream getoutEncodeData()
    {
        if(outputReady)
            return zipOutput;
        else
            return outEncodeData();
    }

    /**
     * Must be called before binding, because parameter values are read while the manifest is built
     * and the data sources run.
     */
    public void setParams(SysReportsParamsFace reportParams)
    {
        params = reportParams;
    }

    public SysReportsParamsFace getReportEngineParams()
    {
        return params;
    }

    public void initClientInfo()
    {
        if(request != null)
        {
            SoftdogConfig.localHost = request.getServerName();
            serverNameBytes = SoftdogConfig.localHost.getBytes();
            SoftdogConfig.serverPort = Integer.toString(request.getServerPort());
            String contextPath = request.getContextPath();
            if(contextPath.equalsIgnoreCase("/"))
                contextPath = "";
            if(contextPath == null)
                contextPath = "";
            SoftdogConfig.productCode = contextPath;
            clientIp = request.getRemoteAddr();
        }
        if(clientIp == null || clientIp.length() <= 0)
        {
            clientIp = SoftdogConfig.localHost;
        }
        if(clientIp == null)
            clientIp = "127.0.0.1";
        clientAddress = clientIp;
        clientIp = base64Encoder.encode(clientIp.getBytes());
        if(SoftdogConfig.licenseKey != null)
            localOnly = SoftdogConfig.licenseKey.equalsIgnoreCase(clientIp);
        else
            localOnly = true;
        SoftdogConfig.getEmptyText();
        if(SoftdogConfig.isRegistered())
            localOnly = SoftdogConfig.localHost.equalsIgnoreCase(engineStatus.reportInfo.getMaxReportLocal());
    }

    public String getContextpath()
    {
        return SoftdogConfig.productCode;
    }

    /**
     * Type 1 sets the data charset and type 2 the report charset; any other type is ignored. Only
     * data sources created by later loadReport calls pick up the change.
     */
    public void setChartsetEncode(String charset, String charsetName, int type)
    {
        if(type == 1)
        {
            dataCharset = charset;
            dataCharsetName = charsetName;
        } else
        if(type == 2)
        {
            reportCharset = charset;
            reportCharsetName = charsetName;
        }
    }

    /**
     * Returns the first report produced by the map's iterator, or null when none is loaded.
     */
    private Report firstReport()
    {
        Report report = null;
        Iterator iterator = reports.values().iterator();
        if(iterator.hasNext())
            report = (Report)iterator.next();
        return report;
    }

    public boolean reportRunState()
    {
        return reportRunState;
    }

    public int getReportQueryTimeOut()
    {
        return queryTimeOut;
    }

    /**
     * Values of zero or below are ignored; for example, 0 keeps the previous timeout.
     */
    public void setReportQueryTimeOut(int value)
    {
        if(value > 0)
            queryTimeOut = value;
    }

}
