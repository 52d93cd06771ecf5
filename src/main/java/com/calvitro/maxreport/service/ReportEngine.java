/*
 * Builds the data package that a client-side report viewer loads. Reports are loaded from the
 * project manager, and each one registers its data sources. buildReportOutput then writes report
 * files, data-source XML and a ReportCommands.xml description into one zip, which is scrambled,
 * Base64 encoded and wrapped in an HTML page. getoutEncodeData and toStringBuffer return the built
 * bytes while outputReady is set; otherwise they go through outEncodeData, which builds whenever
 * reportsBound is false. Auto-run reports may reuse a stored file instead of rerunning queries,
 * and writeAutoBindFile refreshes those files after a build. Access is gated by ipAllowed, which
 * comes from the run mode or from the request address.
 */
package com.calvitro.maxreport.service;

import com.calvitro.report.log.MessageLog;
import com.calvitro.csvtokens.ReportConfig;
import com.calvitro.csvtokens.ByteScrambler;
import com.calvitro.report.model.ReportStateManager;
import com.calvitro.report.model.ProcedureParams;
import com.calvitro.report.model.Param;
import com.calvitro.report.model.ProjectInfo;
import com.calvitro.report.model.FunctionInfo;
import com.calvitro.report.model.Report;
import com.calvitro.report.model.ReportManager;
import com.calvitro.report.model.MaxProjectManager;
import com.calvitro.jdbc.procedure.ReportDataSource;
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

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import sun.misc.BASE64Encoder;
import sun.misc.CharacterEncoder;

/**
 * ReportEngine类实现了报表引擎接口
 */
public class ReportEngine implements SysReportEngineFace, Serializable {
    /**
     * Reports to output, keyed by the name each Report reports for itself when loaded; getReport
     * and removeReport lowercase the name before lookup.
     */
    private Map reports = null; // 加载的报表列表
    private Map reportCache = new MaxLinkedHashMap(); // 报表缓存
    private HttpServletRequest request = null; // web请求
    private HttpServletResponse response = null; // web应答
    /**
     * Data sources of all loaded reports, keyed by each source's toString(); one entry is shared
     * when two reports name the same source, and insertDataSource decides which instance wins.
     */
    private Map dataSources = null; // 报表数据集

    /**
     * File and zip-entry suffixes: yrf for the report definition entry, yhp for the stored file of
     * auto-run type 1, yhd for other stored auto-run files, and xml for data-source entries.
     */
    private String yhpExtension = ".yhp";
    private String yrfExtension = ".yrf";
    private String xmlExtension = ".xml";
    private String sqlExtension = ".sql";
    private String yhdExtension = ".yhd";

    /**
     * Request parameter source read while building output by paramsToXml, controlParamsToXml,
     * data-source SQL execution and user expansions; it may be null, and then parameter values
     * come out empty.
     */
    private SysReportsParamsFace params = null;
    private MaxProjectManager manager = MaxProjectManager.getInstance(); // 报表管理器
    /**
     * Shared state object fetched in initState; buildReportOutput stamps times on it and
     * initRequestInfo reads its change info, so initState must run before either.
     */
    private ReportStateManager engineState = null;
    /**
     * Short per-engine id: characters 9 to 12 of the millisecond clock string plus three digits
     * after "0." of a random double; for a clock value of 1234567890123 and a random value of
     * 0.48213 this gives "0123482".
     */
    private String instanceId = (new StringBuffer()).append((new Long(System.currentTimeMillis())).toString().substring(9, 13)).append((new Double(Math.random())).toString().substring(2, 5)).toString();
    /**
     * Base64 encoder used for the client address check, error messages and the final output
     * stream.
     */
    private BASE64Encoder encoder = new BASE64Encoder();
    private byte[] hostBytes = null;

    /**
     * When true, BindReports stores this engine on the request; when false, it stores it on the
     * session.
     */
    private boolean useRequest = false;

    /**
     * After initRequestInfo this holds the Base64 form of the client address, while lastClientAddr
     * keeps the plain form.
     */
    public String clientAddr = "";
    public String lastClientAddr = "";
    /**
     * Gate checked at the start of the build; while false, the output carries only an error
     * message instead of reports.
     */
    private boolean ipAllowed = false;

    /**
     * Local mode makes every report load from its source file, because stored auto-run files are
     * reused only when this is false.
     */
    private boolean localMode = false;

    private ReportEngineUserExpand userExpand = null; // 用户扩展类
    private boolean reportsBound = false;
    private boolean outputReady = false; // 报表压缩打包标志
    private ByteArrayOutputStream encodedOutput = new ByteArrayOutputStream(); // BASE64编码的Zip流(Reports、DataSets、Commands)
    private ByteArrayOutputStream htmlOutput = new ByteArrayOutputStream(); // MaxReport根报表html包装页面

    private String dataCharset = null; // 数据集编码
    private String dataEncoding = null; // 数据集解码
    private String outputCharset = null; // 报表输出编码
    private String outputEncoding = null; // 报表输出解码

    private boolean reportRunState = false; // 报表运行标志(false-表示运行有错，true-表示运行没有错误)
    /**
     * Query timeout given to each data source before its SQL runs; setReportQueryTimeOut accepts
     * only positive values.
     */
    private int queryTimeout = ReportInitPathFactory.defaultQueryTimeOut;
    /**
     * First report that loaded successfully; its project supplies the DisplayName attribute of the
     * command XML.
     */
    private Report currentReport = null;

    /**
     * Copies the factory's charset defaults and creates empty report and data-source maps; every
     * constructor calls this before any report can be loaded, since loading writes into these
     * maps.
     */
    private void initState() {
        this.dataCharset = ReportInitPathFactory.dataCharset;
        this.dataEncoding = ReportInitPathFactory.dataEncoding;
        this.outputCharset = ReportInitPathFactory.outputCharset;
        this.outputEncoding = ReportInitPathFactory.outputEncoding;

        reports = new MaxLinkedHashMap();
        dataSources = new MaxLinkedHashMap();
        engineState = ReportStateManager.getInstance();
    }

    /**
     * With no request, ipAllowed starts false and initRequestInfo derives it from the configured
     * server host, because the client address falls back to that host.
     */
    public ReportEngine() {
        localMode = false;
        ipAllowed = localMode;
        loadUserExpand();
        initState();
        initRequestInfo();
        outputReady = false;
    }

    /**
     * Mode 1 selects local mode and so sets ipAllowed true; mode 0 or any other value leaves both
     * false. initRequestInfo is not called here, so a non-local engine fails the access check
     * unless the caller runs initRequestInfo later.
     */
    public ReportEngine(int run_mode) {
        if (MessageLog.threeBitsSet)
            MessageLog.log((new StringBuffer()).append("Starting report engine;the mode of running:").append(run_mode).toString());
        if (run_mode == 0)
            localMode = false;
        else if (run_mode == 1)
            localMode = true;
        else
            localMode = false;
        ipAllowed = localMode;
        loadUserExpand();
        initState();
        outputReady = false;
    }

    /**
     * Keeps the request so that initRequestInfo can read host, port, context and client address
     * from it; BindReports later needs it too.
     */
    public ReportEngine(HttpServletRequest request, HttpServletResponse response) {
        if (MessageLog.threeBitsSet)
            MessageLog.log("Starting report engine.");
        localMode = false;
        this.request = request;
        this.response = response;
        loadUserExpand();
        initState();
        initRequestInfo();
        outputReady = false;
    }

    /**
     * Instantiates the configured expansion class through its no-argument constructor; a missing
     * class, a null name or a constructor failure leaves userExpand null, and an object of another
     * type is ignored.
     */
    private void loadUserExpand() {
        try {

            String expandClassName = ReportInitPathFactory.engineExpandClass;
            if (MessageLog.threeBitsSet)
                MessageLog.log((new StringBuffer()).append("EngineUserExpand Class:").append(expandClassName).toString());
            Class expandDefine = Class.forName(expandClassName);
            Object expandObject = expandDefine.newInstance();
            if (expandObject instanceof ReportEngineUserExpand)
                userExpand = (ReportEngineUserExpand) expandObject;
        } catch (Exception ex) {
            userExpand = null;
        }
    }

    /**
     * Creates one data source for each parameter block the report declares and then registers the
     * report. Output mode is 1 (execute live) for ordinary reports, 2 for auto-run reports of
     * other types (data may be copied from a stored zip) and 3 for auto-run type 1 (data may be
     * dropped when the stored file is reused). An exception is logged only, and data sources
     * inserted before it stay registered even though the report does not.
     */
    private void loadReport(Report report, String reportName) {
        // Any newly loaded report invalidates previously built output, so the next
        // getoutEncodeData call rebuilds.
        outputReady = false;
        if (report != null) {
            if (currentReport == null)
                currentReport = report;
            try {
                report.firstDataSource();
                while (!report.isDataSourceEnd()) {
                    ProcedureParams head_sp = report.getDataSourceParams();
                    if (head_sp != null) {
                        DataSourceFace ds = new ReportDataSource(report.getProjectPath(), head_sp);
                        ds.setOutputMode(1);
                        if (report.getAutoRunMode() > 0) {
                            if (report.getAutoRunType() == 1)
                                ds.setOutputMode(3);
                            else
                                ds.setOutputMode(2);
                        }
                        // Type 1 sets the data-side charsets and type 2 the output-side charsets,
                        // both copied from the engine's current settings at this moment.
                        ds.setChartsetEncode(dataCharset, dataEncoding, 1);
                        ds.setChartsetEncode(outputCharset, outputEncoding, 2);
                        if (MessageLog.threeBitsSet)
                            MessageLog.log((new StringBuffer()).append("The mode of data source:").append(ds.getOutputMode()).toString());
                        if (MessageLog.twoBitsSet)
                            MessageLog.log((new StringBuffer()).append("The coding of report data source:").append(dataCharset).append(" ->").append(dataEncoding).toString());
                        insertDataSource(ds);
                    }
                    report.nextDataSource();
                }
                reports.put(report.getReportName(), report);
                if (MessageLog.twoBitsSet)
                    MessageLog.log((new StringBuffer()).append("Load report success:").append(reportName).toString());
                // Counts successful loads in the shared configuration.
                ReportConfig.callCount++;
            } catch (Exception ex) {
                MessageLog.log((new StringBuffer()).append("Load report:").append(reportName).append(" error:").append(ex).toString());
            }
        } else {
            MessageLog.log((new StringBuffer()).append("ill report name:").append(reportName).toString());
        }

    }

    /**
     * With a product name, the report is looked up only in that product's manager; an empty or
     * null product falls back to a search across all projects.
     */
    public void insertReport(String product, String reportName) {
        if (reportName == null || reportName.length() <= 0) {
            MessageLog.log((new StringBuffer()).append("ill report name:").append(reportName).toString());
            return;
        }
        if (product != null && product.length() > 0) {
            ReportManager productpams = manager.getReportManager(product);
            Report report = productpams.getReport(reportName);
            loadReport(report, reportName);
        } else
            insertReport(reportName);
    }

    public void insertReport(String reportName) {
        if (reportName == null || reportName.length() <= 0) {
            MessageLog.log((new StringBuffer()).append("ill report name:").append(reportName).toString());
            return;
        }
        // A report that cannot be found arrives as null, and loadReport logs it.
        Report report = manager.findReport(reportName);
        loadReport(report, reportName);
    }

    /**
     * Only the report entry is removed; data sources it registered stay in dataSources and are
     * still executed and written by the next build.
     */
    public void removeReport(String reportName) {
        if (reportName == null || reportName.length() <= 0) {
            return;
        }
        reportName = reportName.toLowerCase();
        reports.remove(reportName); // 移除Report
    }


    /**
     * A name with no match still returns a wrapper, holding a null report with flag 1; an empty
     * name gives flag 0.
     */
    public SysReportInfo getReport(String reportName) {
        if (reportName != null && reportName.length() > 0) {
            reportName = reportName.toLowerCase();
            return new SysReportInfo((Report) reports.get(reportName), 1); // 获得报表
        } else
            return new SysReportInfo(null, 0);
    }

    /**
     * A source whose key already exists is replaced only when the new output mode is the same or
     * lower. For example, an existing mode 2 entry is replaced by a new mode 1 source, but an
     * existing mode 1 entry is kept when a mode 3 source arrives, so live execution takes priority
     * over reuse.
     */
    public void insertDataSource(DataSourceFace ds) {
        if (ds == null)
            return;
        DataSourceFace cds = (DataSourceFace) dataSources.get(ds.toString());
        boolean canInsert = cds == null;
        if (!canInsert)
            canInsert = ds.getOutputMode() <= cds.getOutputMode();
        if (canInsert)
            dataSources.put(ds.toString(), ds);
    }

    public void removeDataSource(String name) {
        if (name == null || name.length() <= 0)
            return;
        name = name.toLowerCase();
        dataSources.remove(name);
    }

    /**
     * Lookup lowercases the name, so it finds only sources whose toString() key is lowercase.
     */
    public DataSourceFace getDataSource(String name) {
        if (name != null && name.length() > 0) {
            name = name.toLowerCase();
            return (DataSourceFace) dataSources.get(name);
        } else
            return null;
    }

    /**
     * Silently does nothing when no source has this name.
     */
    public void loadFromResultSet(String name, ResultSet result) {
        DataSourceFace ds = getDataSource(name);
        if (ds == null)
            return;
        ds.loadFromResultSet(result);
    }

    public void loadFromXmlFile(String name, String filename) {
        DataSourceFace ds = getDataSource(name);
        if (ds == null)
            return;
        ds.loadFromXmlFile(filename);
    }

    /**
     * Overwrites each report parameter's value with the request value, or with "" when no
     * parameter source is set, and then serialises it. An exception stops the loop and returns the
     * parameters gathered so far.
     */
    private StringBuffer paramsToXml(Report report) {
        StringBuffer value = new StringBuffer("");
        try {
            report.firstParam();
            while (!report.isParamEnd()) {
                Param param = report.getParam();
                String str = "";
                if (params != null)
                    str = params.getParamValue(param.getName(), false);
                param.setValue(str);
                value.append(param.toXml());
                report.nextParam();
            }
        } catch (Exception e) {
            MessageLog.log((new StringBuffer()).append("ill parameter:").append(e).toString());
        }
        return value;
    }

    /**
     * Emits one Param element for each request parameter whose lowercased name starts with
     * report_control, marked with type 2 and display name ControlParams; other names are skipped.
     */
    private StringBuffer controlParamsToXml() {
        StringBuffer value = new StringBuffer("");
        if (params == null)
            return value;
        Enumeration all_params = params.getParamNames();
        while (all_params.hasMoreElements()) {
            String name = (String) all_params.nextElement();
            if (name == null || name.length() <= 0)
                continue;
            name = name.toLowerCase();
            if (!name.startsWith("report_control"))
                continue;
            String v = params.getReportparam(name);
            value.append("<Param Name=\"");
            value.append(name);
            value.append("\" DisplayName=\"");
            value.append("ControlParams");
            value.append("\" Type=\"");
            value.append("2");
            value.append("\" Value=\"");
            value.append(escapeXmlAttr(v));
            value.append("\" />");
        }
        return value;
    }

    /**
     * Replaces the five XML special characters with entities, so "a<b" becomes "a&lt;b"; a null
     * input is returned as null.
     */
    private String escapeXmlAttr(String s) {
        if (s == null)
            return s;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '&')
                sb.append("&amp;");
            else if (ch == '<')
                sb.append("&lt;");
            else if (ch == '>')
                sb.append("&gt;");
            else if (ch == '"')
                sb.append("&quot;");
            else if (ch == '\'')
                sb.append("&apos;");
            else
                sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Concatenates each function's XML; on an exception, the functions already appended are kept.
     */
    private StringBuffer functionsToXml(Report report) {
        StringBuffer value = new StringBuffer("");
        try {
            report.firstFunction();
            while (!report.isFunctionEnd()) {
                FunctionInfo func = report.getFunction();
                value.append(func.toXml());
                report.nextFunction();
            }
        } catch (Exception e) {
            MessageLog.log((new StringBuffer()).append("ill function:").append(e).toString());
        }
        return value;
    }

    /**
     * Joins the report path, the report's toString(), the optional suffix and an extension chosen
     * by auto-run type. For example, path "/r/", name "sales", suffix "_v" and type 1 give
     * "/r/sales_v.yhp"; any other type gives "/r/sales_v.yhd".
     */
    private String reportFilePath(Report report) {
        String reportPath = (new StringBuffer()).append(report.getReportPath()).append(report.toString()).toString();
        if (report.getFileSuffix() != null && report.getFileSuffix().length() > 0)
            reportPath = (new StringBuffer()).append(reportPath).append(report.getFileSuffix()).toString();
        boolean onstop = report.getAutoRunType() == 1;
        if (onstop)
            reportPath = (new StringBuffer()).append(reportPath).append(yhpExtension).toString();
        else
            reportPath = (new StringBuffer()).append(reportPath).append(yhdExtension).toString();
        return reportPath;
    }

    /**
     * True only for an auto-run report whose stored file exists while the report path is
     * available; mode 2 additionally requires the report to say it is cached, and any other
     * positive mode needs only the file.
     */
    private boolean isReportAvailable(Report report) {
        boolean result = report.getAutoRunMode() > 0;
        if (!result)
            return result;
        if (!ReportInitPathFactory.reportPathAvailable) {
            MessageLog.log((new StringBuffer()).append("Autorun was canceled because can not get the path of report.report:").append(report.getReportName()).append("mode of run:").append(report.getAutoRunMode()).append(":").append(report.getAutoRunType()).toString());
            return false;
        }
        String report_name = reportFilePath(report);
        File file = new File(report_name);
        result = file.exists(); // Report File
        if (!result)
            return result;
        if (report.getAutoRunMode() == 2)
            return report.isCached();
        else
            return result;
    }

    /**
     * Copies one named entry under the same name; a null name or a missing entry writes nothing
     * and raises no error. The entry is left open, and the next putNextEntry or close on the
     * output finishes it.
     */
    private void copyZipEntry(ZipFile src_file, ZipOutputStream dest_file, String entry_name) throws Exception {
        if (entry_name == null)
            return;
        InputStream in = null;
        ZipEntry entry;
        entry = src_file.getEntry(entry_name);
        if (entry != null) {
            dest_file.putNextEntry(new ZipEntry(entry_name));
            in = src_file.getInputStream(entry);
            byte[] data = new byte[1024];
            int c = 0;
            while ((c = in.read(data)) != -1) {
                dest_file.write(data, 0, c);
            }
            in.close();
        }
    }

    /**
     * Writes the report definition into the zip and adjusts its data sources to match; reports
     * whose type is not 0 are skipped completely. There are three paths: a stored type-1 file is
     * embedded whole as a .yhp entry with load mode 2; a stored zip for other types supplies its
     * .yrf entry; otherwise the raw report file is copied as .yrf with caching turned off.
     */
    private void writeReportToZip(ZipOutputStream zipout, Report report) throws Exception {
        if (report.getReportType() != 0)
            return;
        // The expansion's fields are read right after the hook runs, so it can switch the cache
        // off or set a history id before availability is checked.
        if (report.getAutoRunMode() > 0 && userExpand != null) {
            userExpand.PrepareReport = new SysReportInfo(report, 0);
            userExpand.preparedReportBefore(report.getReportName());
            report.setUseCache(userExpand.useCachereport);
            report.setHistoryId(userExpand.ReportHisid);
        }
        String entry = (new StringBuffer()).append(report.toString()).append(yrfExtension).toString();
        report.setLoadMode(0);
        boolean onstop = report.getAutoRunType() == 1;
        // The single & evaluates isReportAvailable, with its logging, even in local mode; local
        // mode still forces the source-file path.
        boolean available_file = isReportAvailable(report) & !localMode;
        if (MessageLog.threeBitsSet)
            MessageLog.log((new StringBuffer()).append("report:").append(report.getReportName()).append(";mode of run:").append(available_file).toString());
        ZipFile zipfile = null;
        if (available_file) {
            if (onstop) {
                report.setLoadMode(2);
                String file_name = reportFilePath(report);
                FileInputStream fi_in = new FileInputStream(file_name);
                entry = (new StringBuffer()).append(report.toString()).append(yhpExtension).toString();
                ZipEntry new_entry = new ZipEntry(entry);
                zipout.putNextEntry(new_entry);
                byte[] data = new byte[1024];
                int c;
                while ((c = fi_in.read(data)) != -1) {
                    zipout.write(data, 0, c);
                }
                fi_in.close();
            } else {
                String file_name = reportFilePath(report);
                zipfile = new ZipFile(file_name);
                copyZipEntry(zipfile, zipout, entry);
            }
        } else {
            if (MessageLog.threeBitsSet)
                MessageLog.log((new StringBuffer()).append("copy report file:").append(report.getReportFileName()).toString());
            report.setUseCache(false);
            InputStream in = null;
            // Without a usable report path, the exception here aborts the whole build into the
            // error response.
            if (!ReportInitPathFactory.reportPathAvailable)
                throw new Exception((new StringBuffer()).append("can not load report file:").append(report.getReportFileName()).toString());
            in = new FileInputStream(report.getReportFileName());
            ZipEntry new_entry = new ZipEntry(entry);
            zipout.putNextEntry(new_entry);
            byte[] data = new byte[1024];
            int c;
            while ((c = in.read(data)) != -1) {
                zipout.write(data, 0, c);
            }
            in.close();
        }

        report.firstDataSource();
        while (!report.isDataSourceEnd()) {
            String name = report.getDataSourceName();
            if (name != null)
                name = name.toLowerCase();
            String file_name = (new StringBuffer()).append(name).append(xmlExtension).toString();
            DataSourceFace ds = (DataSourceFace) dataSources.get(name);
            if (ds == null) {
                report.nextDataSource();
                continue;
            }
            // When a stored yhd zip is reused, mode-2 sources take their XML from it. When a
            // stored yhp file is reused, mode-3 sources are removed, so they get neither a data
            // entry nor a DataSourceSets element. In every other case, sources are forced to mode
            // 1 and run live.
            if (available_file) {
                if (!onstop) {
                    if (ds.getOutputMode() == 2)
                        copyZipEntry(zipfile, zipout, file_name);
                } else if (ds.getOutputMode() == 3) {
                    dataSources.remove(name);
                }
            } else {
                ds.setOutputMode(1);
            }
            report.nextDataSource();
        }
        if (zipfile != null)
            zipfile.close();
    }

    /**
     * Only mode-1 sources are executed and written. The expansion receives this source, this
     * engine and the parameters, runs before the SQL, and is called again once execution is done.
     * SQL runs only when the source reports it has not yet executed. The entry "<source>.xml" is
     * added only when serialisation reports success.
     */
    private void writeDataSourceToZip(ZipOutputStream zipout, DataSourceFace ds) throws Exception {
        if (ds.getOutputMode() != 1)
            return;
        DataSourceUserExpand d_expand = ds.getDataSourceExpandClass();
        if (d_expand != null) {
            d_expand.DataEngine = ds;
            d_expand.ReportEngine = this;
            d_expand.ReportParams = params;
            if (MessageLog.threeBitsSet)
                MessageLog.log((new StringBuffer()).append("running datasource expand class:").append(d_expand).toString());
            d_expand.SourceUserExpand();
        }
        if (MessageLog.threeBitsSet)
            MessageLog.log((new StringBuffer()).append("state of run SQL:").append(ds.isExecSQL()).toString());
        if (!ds.isExecSQL())
        {
            ds.setDataSourceQueryTimeOut(queryTimeout);
            ds.execSQL(params);
        }
        if (d_expand != null)
            d_expand.DataSourceAfterExec();
        ByteArrayOutputStream xml_out = new ByteArrayOutputStream();
        if (ds.SourceDataToXml(xml_out)) {
            ByteArrayInputStream xml_in = new ByteArrayInputStream(xml_out.toByteArray());
            String name = (new StringBuffer()).append(ds.toString()).append(xmlExtension).toString();
            ZipEntry new_entry = new ZipEntry(name);
            zipout.putNextEntry(new_entry);
            byte[] data = new byte[1024];
            int c;
            while ((c = xml_in.read(data)) != -1) {
                zipout.write(data, 0, c);
            }
            xml_in.close();
        }
    }

    /**
     * Builds the whole output. The command header is assembled first, then every report is
     * written, then every remaining data source, then parameters and functions. The reports must
     * come first because writeReportToZip changes data-source modes and removes entries. Any
     * exception switches to an error document that keeps the same header, and the zip entries
     * written so far remain. ReportCommands.xml is always the last entry. The zip is scrambled and
     * Base64 encoded into encodedOutput, and the HTML page is built from that.
     */
    private ByteArrayOutputStream buildReportOutput() {
        engineState.fileTimestamp = System.currentTimeMillis();
        // The cast applies to the millisecond difference before dividing, so a gap of 150000 ms
        // gives 2 minutes.
        engineState.errorCount = (int) (engineState.fileTimestamp - engineState.lastCheckTime) / 60000;

        outputReady = false;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.format(new Date());
        String error_message = "";
        if (userExpand != null) {
            userExpand.ReportEngine = this;
            userExpand.ReportParams = params;
        }
        ByteArrayOutputStream zip_out = new ByteArrayOutputStream();
        ZipOutputStream zipout = new ZipOutputStream(zip_out);
        String encoding = ReportInitPathFactory.xmlEncoding;
        // Without a configured XML encoding, GB2312 is used both in the declaration and to turn
        // the command text into bytes.
        if (encoding == null || encoding.length() <= 0)
            encoding = "GB2312";

        StringBuffer command_data_string = new StringBuffer((new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\" ?>").toString());

        command_data_string.append("<SysReports Sysversion=\"");
        command_data_string.append(manager.getVersion());
        command_data_string.append("\" InstanceID=\"");
        command_data_string.append(instanceId);
        command_data_string.append("\" HosAddress=\"");
        command_data_string.append(ReportConfig.serverHost);
        command_data_string.append("\" Port=\"");
        command_data_string.append(ReportConfig.serverPort);
        command_data_string.append("\" ContextPath=\"");
        command_data_string.append(ReportConfig.productCode);
        command_data_string.append("\" PageType=\"0\"");


        String PageDisplayName = "Default";

        if (this.currentReport != null) {
            String hispath = this.currentReport.getProjectPath();
            ProjectInfo manager2 = null;
            try {
                manager2 = manager.getProjectInfo(hispath);
            } catch (Exception ex) {
                manager2 = null;
            }
            if (manager2 != null) {
                PageDisplayName = manager2.getDisplayName();
            }
        }
        command_data_string.append((new StringBuffer()).append(" DisplayName=\"").append(PageDisplayName).append("\"").toString());

        StringBuffer error_string = new StringBuffer("");

        // The error document copies the header before ServerError is added, so success and error
        // outputs share the same opening attributes.
        error_string.append(command_data_string);

        command_data_string.append(" ServerError=\"false\"");
        command_data_string.append(" ProductType=\"");
        command_data_string.append(manager.getProductType());
        command_data_string.append("\" >");

        boolean error = false;
        Report report = null;
        try {
            // A disallowed address raises an exception here, and its message is Base64 encoded
            // into the ErrorMessage element.
            if (!this.ipAllowed)
                throw new Exception("Error IP address锟斤拷trial edition only allow visit use ip address:127.0.0.1 !");
            if (ReportConfig.isDisabled()) {
                if (!this.ipAllowed)
                    throw new Exception("Error IP address锟斤拷trial edition only allow visit use ip address:127.0.0.1 !");
            }

            StringBuffer params_to_xml = new StringBuffer("");
            StringBuffer func_to_xml = new StringBuffer("");

            // Control parameters go first in Params, followed by each report's own parameters in
            // report order.
            params_to_xml.append(controlParamsToXml());

            command_data_string.append("<Reports>");
            Iterator it = reports.values().iterator();
            while (it.hasNext()) {
                report = (Report) it.next();
                writeReportToZip(zipout, report);
                command_data_string.append(report.getReportXml());
                params_to_xml.append(paramsToXml(report));
                func_to_xml.append(functionsToXml(report));
            }
            command_data_string.append("</Reports>");

            command_data_string.append("<DataSourceSets>");
            it = dataSources.values().iterator();
            while (it.hasNext()) {
                DataSourceFace ds = (DataSourceFace) it.next();
                writeDataSourceToZip(zipout, ds);
                // Every source still in the map is described here, including those whose data was
                // copied from a stored zip rather than produced in this build.
                command_data_string.append(ds.SourceToXml());
            }
            command_data_string.append("</DataSourceSets>");

            command_data_string.append("<Params>");
            command_data_string.append(params_to_xml);
            command_data_string.append("</Params>");

            command_data_string.append("<Functions>");
            command_data_string.append(func_to_xml);
            command_data_string.append("</Functions>");

            command_data_string.append("</SysReports>");

        } catch (Exception ex) {
            error = true;
            error_string.append(" ServerError=\"true\"");
            error_string.append(" >");
            error_string.append("<ErrorMessage>");
            error_message = ex.getMessage();
            String str = error_message;
            if (str != null)
                str = ((CharacterEncoder) encoder).encode(str.getBytes());
            error_string.append(str);
            error_string.append("</ErrorMessage>");
            error_string.append("</SysReports>");
        }

        try {
            ByteArrayOutputStream outCommandsXml = new ByteArrayOutputStream();
            if (!error)
                outCommandsXml.write(command_data_string.toString().getBytes(encoding));
            else
                outCommandsXml.write(error_string.toString().getBytes(encoding));

            ByteArrayInputStream inCommandsXml = new ByteArrayInputStream(outCommandsXml.toByteArray());
            ZipEntry new_entry = new ZipEntry("ReportCommands.xml");
            zipout.putNextEntry(new_entry);
            byte[] data = new byte[1024];
            int c;
            while ((c = inCommandsXml.read(data)) != -1) {
                zipout.write(data, 0, c);
            }
            inCommandsXml.close();
            zipout.close();
            if (MessageLog.threeBitsSet)
                MessageLog.log("All success!");
            // Zip数据经处理后再以BASE64编码输出
            ((CharacterEncoder) encoder).encodeBuffer(new ByteArrayInputStream(ByteScrambler.scramble(zip_out.toByteArray(), zip_out.size())), encodedOutput);

            // The auto-bind step receives an unscrambled copy of the zip, so it can reopen the
            // entries as a normal zip file.
            if (hasAutoRunReports()) {
                ByteArrayOutputStream zipout2 = new ByteArrayOutputStream();
                byte[] da = zip_out.toByteArray();
                zipout2.write(da);
                writeAutoBindFile(zipout2);
            }
            encodedOutput.close();
        } catch (Exception ex) {
            MessageLog.log((new StringBuffer()).append("run error:").append(ex).toString());
        }
        buildHtmlViewer();
        outputReady = true;
        if (MessageLog.threeBitsSet)
            MessageLog.log("Return data of request successfully.");
        reportRunState = !error; // 报表运行结果
        // The run-state hook receives the first report and the error message, which is empty on
        // success.
        if (userExpand != null) {
            Report rep = firstReport();
            userExpand.PrepareReport = new SysReportInfo(rep, 0);
            userExpand.reportRunState(!error, error_message);
        }
        return encodedOutput;
    }

    private ByteArrayOutputStream buildHtmlViewer() {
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
            String codebase = (new StringBuffer()).append("http://").append(ReportConfig.serverHost).toString();
            if (!"80".equalsIgnoreCase(ReportConfig.serverPort))
                codebase = (new StringBuffer()).append(codebase).append(":").append(ReportConfig.serverPort).toString();
            codebase = (new StringBuffer()).append(codebase).append(ReportConfig.productCode).toString();
            html.append((new StringBuffer()).append(" codebase=\"").append(codebase).append("/sysreport/viewer/MaxReportViewer.cab#version=").append(ReportInitPathFactory.viewerVersion).append("\"").toString());
            html.append(" width=\"100%\" ");
            html.append(" height=\"100%\" ");
            html.append(">  </OBJECT> ");

            html.append("<textarea id=\"SysReportViewer_Data\" style=\"display:none\">");
            htmlOutput.write(html.toString().getBytes());

            htmlOutput.write(encodedOutput.toByteArray());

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
        } catch (Exception ex) {
        }
        return htmlOutput;
    }

    /**
     * When output has not been built, this wraps the current encodedOutput, which may be empty,
     * without running any report.
     */
    public ByteArrayOutputStream getoutHtmlFileData() {
        if (outputReady)
            return htmlOutput;
        else
            return buildHtmlViewer();
    }

    /**
     * Builds output whenever reportsBound is false, then passes the HTML page to the expansion,
     * ignoring any exception it throws. At the most verbose level, the full encoded data is
     * logged.
     */
    public ByteArrayOutputStream outEncodeData() {
        if (MessageLog.twoBitsSet)
            MessageLog.log("Starting bind reports.");
        if (!reportsBound)
            buildReportOutput();
        if (userExpand != null) {
            try {
                userExpand.outpreparedReporttoHtml(getoutHtmlFileData());
            } catch (Exception ex) {
            }
        }
        if (MessageLog.threeBitsSet)
            MessageLog.log("=====================Begin Out Data=======================");
        if (MessageLog.threeBitsSet)
            MessageLog.log(encodedOutput.toString());
        if (MessageLog.threeBitsSet)
            MessageLog.log("=====================End   Out Data=======================");
        if (MessageLog.twoBitsSet)
            MessageLog.log("Reports bind finished.");
        return encodedOutput;
    }

    /**
     * True as soon as any loaded report has a positive auto-run mode.
     */
    private boolean hasAutoRunReports() {
        boolean result = false;
        Report report = null;
        Iterator it = reports.values().iterator();
        while (it.hasNext()) {
            report = (Report) it.next();
            if (report.getAutoRunMode() > 0)
                result = true;
            if (result)
                break;
        }
        return result;
    }

    /**
     * Writes the full zip to a temporary ".tda" file in the first report's directory and reopens
     * it as a ZipFile. For each auto-run report whose stored file cannot be reused, the method
     * builds a new stored zip at reportFilePath. That zip contains the .yrf entry, one XML entry
     * per data source (missing ones are skipped) and a ReportCommands.xml in GB2312 describing
     * only that report. Type-1 files are then passed to SysReportTool.reportAutoBind, and the
     * temporary file is deleted at the end.
     */
    private void writeAutoBindFile(ByteArrayOutputStream zipOutData) throws Exception {
        Report report = null;
        // The temporary name uses the clock digits from position 5 onward plus three random digits
        // to keep concurrent files apart.
        String strTime = (new StringBuffer()).append((new Long(System.currentTimeMillis())).toString().substring(5)).append((new Double(Math.random())).toString().substring(2, 5)).toString();
        report = firstReport();
        String reportPath = report.getReportPath();
        File parent = new File(reportPath);
        // mkdir creates only the last directory level, so the parent of the report path must
        // already exist.
        if (!parent.exists())
            parent.mkdir();
        String fileName = (new StringBuffer()).append(reportPath).append("datatemp").append(strTime).append(".tda").toString();
        FileOutputStream fos = new FileOutputStream(fileName);
        fos.write(zipOutData.toByteArray());
        fos.close();
        ZipFile sourceZIP = new ZipFile(fileName);
        Iterator it = reports.values().iterator();
        while (it.hasNext()) {
            report = (Report) it.next();
            if (report.getAutoRunMode() > 0) {
                if (userExpand != null) {
                    userExpand.PrepareReport = new SysReportInfo(report, 0);
                    userExpand.preparedReportAfter(report.getReportName());
                    report.setHistoryId(userExpand.ReportHisid);
                }

                // Reports whose stored file was reused in this build keep that file, because a new
                // one would duplicate it.
                if (isReportAvailable(report) & !localMode)
                    continue;
                boolean onstop = report.getAutoRunType() == 1;

                StringBuffer command_data_string = new StringBuffer("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");

                command_data_string.append("<SysReports Sysversion=\"");
                command_data_string.append(manager.getVersion());
                command_data_string.append("\" InstanceID=\"");
                command_data_string.append(instanceId);
                command_data_string.append("\" HosAddress=\"");
                command_data_string.append(ReportConfig.serverHost);
                command_data_string.append("\" Port=\"");
                command_data_string.append(ReportConfig.serverPort);
                command_data_string.append("\" ContextPath=\"");
                command_data_string.append(ReportConfig.productCode);
                command_data_string.append("\" PageType=\"0\"");
                command_data_string.append(" ServerError=\"false\"");
                command_data_string.append(" ProductType=\"");
                command_data_string.append(manager.getProductType());
                command_data_string.append("\" >");


                command_data_string.append("<Reports>");
                command_data_string.append(report.getReportXml());
                StringBuffer params_to_xml = new StringBuffer("");
                StringBuffer func_to_xml = new StringBuffer("");
                params_to_xml.append(controlParamsToXml());
                params_to_xml.append(paramsToXml(report));
                func_to_xml.append(functionsToXml(report));
                command_data_string.append("</Reports>");
                command_data_string.append("<DataSourceSets>");

                String filename = reportFilePath(report);
                String entry = (new StringBuffer()).append(report.toString()).append(yrfExtension).toString();
                FileOutputStream fos2 = new FileOutputStream(filename);
                ZipOutputStream reportOut = new ZipOutputStream(fos2);
                copyZipEntry(sourceZIP, reportOut, entry);

                report.firstDataSource();
                while (!report.isDataSourceEnd()) {
                    String name = report.getDataSourceName();
                    if (name != null)
                        name = name.toLowerCase();
                    String file_name = (new StringBuffer()).append(name).append(xmlExtension).toString();
                    DataSourceFace ds = (DataSourceFace) dataSources.get(name);
                    copyZipEntry(sourceZIP, reportOut, file_name);
                    command_data_string.append(ds.SourceToXml());
                    report.nextDataSource();
                }
                command_data_string.append("</DataSourceSets>");
                command_data_string.append("<Params>");
                command_data_string.append(params_to_xml);
                command_data_string.append("</Params>");
                command_data_string.append("<Functions>");
                command_data_string.append(func_to_xml);
                command_data_string.append("</Functions>");
                command_data_string.append("</SysReports>");
                ByteArrayOutputStream outCommandsXml = new ByteArrayOutputStream();
                outCommandsXml.write(command_data_string.toString().getBytes("GB2312"));
                ByteArrayInputStream inCommandsXml = new ByteArrayInputStream(outCommandsXml.toByteArray());
                ZipEntry new_entry = new ZipEntry("ReportCommands.xml");
                reportOut.putNextEntry(new_entry);
                byte[] data = new byte[1024];
                int c;
                while ((c = inCommandsXml.read(data)) != -1) {
                    reportOut.write(data, 0, c);
                }
                inCommandsXml.close();
                reportOut.close();
                fos2.close();
                if (onstop)
                    SysReportTool.reportAutoBind(filename);
            }
        }
        sourceZIP.close();
        File delFile = new File(fileName);
        delFile.delete();
    }

    public void UseRequest(boolean value) {
        useRequest = value;
    }

    /**
     * Requires the request given to the servlet constructor; the other constructors leave it null.
     */
    public void BindReports() {
        if (useRequest)
            request.setAttribute("Session_Sys_Report_InstanceEngine", this);
        else {
            HttpSession session = request.getSession();
            session.setAttribute("Session_Sys_Report_InstanceEngine", this);
        }
    }

    /**
     * Returns the Base64 text, building it first when output is not ready.
     */
    public StringBuffer toStringBuffer() {
        StringBuffer result = new StringBuffer("");
        ByteArrayOutputStream ret = null;
        if (outputReady)
            ret = encodedOutput;
        else
            ret = outEncodeData();
        if (ret != null)
            result.append(ret.toString());
        return result;
    }

    public ByteArrayOutputStream getoutEncodeData() {
        if (outputReady)
            return encodedOutput;
        else
            return outEncodeData();
    }

    /**
     * Must be set before output is built, since parameters are read only during the build.
     */
    public void setParams(SysReportsParamsFace pms) {
        params = pms;
    }

    public SysReportsParamsFace getReportEngineParams() {
        return params;
    }

    public void initRequestInfo() {
        if (request != null) {
            ReportConfig.serverHost = request.getServerName();
            hostBytes = ReportConfig.serverHost.getBytes();
            ReportConfig.serverPort = Integer.toString(request.getServerPort());
            String contextPath = request.getContextPath();
            if (contextPath.equalsIgnoreCase("/"))
                contextPath = "";
            if (contextPath == null)
                contextPath = "";
            ReportConfig.productCode = contextPath;
            clientAddr = request.getRemoteAddr();
        }
        if (clientAddr == null || clientAddr.length() <= 0)
            clientAddr = ReportConfig.serverHost;

        if (clientAddr == null)
            clientAddr = "127.0.0.1";

        lastClientAddr = clientAddr;
        // 客户端地址以BASE64编码后再与配置比较
        clientAddr = ((CharacterEncoder) encoder).encode(clientAddr.getBytes());
        if (ReportConfig.unusedKey != null)
            ipAllowed = ReportConfig.unusedKey.equalsIgnoreCase(clientAddr);
        else
            ipAllowed = true;

        ReportConfig.getBlank();
        // When the shared configuration is disabled, access instead depends only on the server
        // host matching the host held in the engine state's change info.
        if (ReportConfig.isDisabled())
            ipAllowed = ReportConfig.serverHost.equalsIgnoreCase(engineState.reportChangeInfo.getMaxReportLocal());

    }

    public String getContextpath() {

        return ReportConfig.productCode;
    }

    /**
     * Type 1 sets data charsets, type 2 sets output charsets and any other value changes nothing;
     * only data sources created by later loadReport calls pick up the change.
     */
    public void setChartsetEncode(String chartset, String encode, int type) {
        if (type == 1) {
            this.dataCharset = chartset;
            this.dataEncoding = encode;
        }
        if (type == 2) {
            this.outputCharset = chartset;
            this.outputEncoding = encode;
        }
    }

    /**
     * Returns the first report the map's iterator yields, or null when no report is loaded;
     * writeAutoBindFile uses it for the temporary file's directory.
     */
    private Report firstReport() {
        Report report = null;
        Iterator it = reports.values().iterator();
        if (it.hasNext())
            report = (Report) it.next();
        return report;
    }

    public boolean reportRunState() {
        return reportRunState;
    }

    public int getReportQueryTimeOut() {
        return queryTimeout;
    }

    public void setReportQueryTimeOut(int timeout) {
        if (timeout > 0)
            queryTimeout = timeout;
    }
}
