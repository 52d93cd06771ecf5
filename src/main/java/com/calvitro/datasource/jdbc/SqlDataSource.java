/*
 * Holds one report data source: its field metadata and its rows. Data arrives in one of three
 * ways: execSQL runs the configured SQL or procedure through ProcedureExecutor on a pooled JDBC
 * connection, loadFromResultSet takes a result set the caller already has, or loadFromXmlFile
 * reads a whole XML file into a buffer. fillFromResultSet maps column types to field types and
 * turns each row into strings, filling nulls with per-type defaults, converting charsets, applying
 * an optional record-change hook and widening field widths to the longest value. SourceDataToXml
 * then streams fields and rows as a DATAPACKET document, and SourceToXml describes the source
 * itself with its SQL base64 encoded. The sqlExecuted flag stops execSQL from running the query
 * twice.
 */
package com.calvitro.datasource.jdbc;

import com.calvitro.datasource.log.DebugLog;
import com.calvitro.datasource.project.SourceDefinition;
import com.calvitro.report.project.ReportProcessor;
import com.calvitro.core.common.CodeTranslator;
import com.calvitro.report.DBConnFace;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.data.DataSourceFieldFace;
import com.calvitro.report.data.DataSourceRecordFace;
import com.calvitro.report.data.ReportRecordChange;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import sun.misc.BASE64Encoder;

public class SqlDataSource implements DataSourceFace {

    protected String sourceName = null;
    /**
     * Keys are lower-cased column names and values are DataSourceFieldFace objects.
     * getDataSourceFields returns this same map, so any changes a caller makes are seen here.
     */
    private HashMap fieldMap = new HashMap();
    /**
     * Rows in the order they were inserted; RecordstoXml writes them in this order.
     */
    private Vector records = new Vector();
    private String sqlText = null;
    /**
     * The SQL text that ProcedureExecutor produced on the last execSQL call; SourceToXml uses it
     * when sourceType is 3.
     */
    private String executedSql = null;
    private String configuredSourceName = null; //设定的数据源名
    /**
     * execSQL sets this before running, so later calls return at once. It is reset to false when
     * execution fails, or when loadFromResultSet fails. setExecSQL(false) lets the query run
     * again.
     */
    private boolean sqlExecuted = false; //是否已经读出数据
    private SysReportsParamsFace params = null;
    /**
     * When empty, getSourceInstanceName falls back to configuredSourceName.
     */
    private String sourceInstanceName = "";
    /**
     * Per-row post-processing hook. It is set by setExpandClass when the loaded class implements
     * ReportRecordChange, or directly by setRecordExpand.
     */
    private ReportRecordChange recordChange = null;
    private DataSourceUserExpand dataSourceExpandClass = null;
    /**
     * Value 1 makes execSQL pass procedureMode true to the worker. Value 3 makes execSQL stop
     * after preparing the SQL, makes SourceDataToXml write nothing, and makes SourceToXml encode
     * executedSql instead of sqlText.
     */
    private int sourceType = 0;
    private String parentSourceName = null;
    private String masterSourceName = "";
    private String masterIndexName = "";
    private String detailIndexName = "";
    private SourceDefinition definition = null;

    /**
     * Only the value 2 changes what SourceDataToXml writes.
     */
    private int loadMode = 0; //0:未加载数据 1:从Resultset加载数据 2:从XML加载数据
    private int loadCounter = 0;

    /**
     * In load mode 2 this holds the file text. Otherwise SourceDataToXml reuses it as a scratch
     * buffer for the header and the closing tag.
     */
    private StringBuffer xmlBuffer = null; //当直接读入XML文件时用
    private int queryMode = 1;
    /**
     * sourceCharset and targetCharset convert every row value in fillFromResultSet; both are set
     * by setChartsetEncode with direction 1.
     */
    private String sourceCharset = null;
    private String targetCharset = null;
    /**
     * outputCharset and outputEncoding are passed to ProcedureExecutor.setCodeTranslation; both
     * are set by setChartsetEncode with direction 2.
     */
    private String outputCharset = null;
    private String outputEncoding = null;

    private ReportProcessor descriptor = null;

    /**
     * The first name tried with the connection factory. The constructor replaces it with the
     * definition's value.
     */
    private String databaseConnectionName = "default";
    /**
     * Zero until setDataSourceQueryTimeOut gets a positive value; copied to the worker's
     * queryTimeout.
     */
    private int dataSourceQueryTimeOut = 0;
    /**
     * Used for the second connection lookup when the lookup by name alone returns null.
     */
    private String connectionAlias = null;

    /**
     * 构造函数
     *
     * @param connectionAlias 连接别名
     * @param definition 数据源定义
     */
    public SqlDataSource(String connectionAlias, SourceDefinition definition) {
        // With a null definition every field keeps its default and sqlText stays null, so execSQL
        // will throw its empty-SQL exception.
        if (definition == null)
            return;

        this.connectionAlias = connectionAlias;
        this.definition = definition;
        sqlText = definition.getSqlText();
        configuredSourceName = definition.getSourceName();
        sourceInstanceName = definition.getSourceInstanceName();
        // Loads the hook class by reflection. A null or unloadable class name raises an exception
        // that setExpandClass catches, so both hooks stay unset.
        this.setExpandClass(definition.getExpandClassName());
        sourceType = definition.getSourceType();
        parentSourceName = definition.getParentSourceName();
        masterSourceName = definition.getMasterSourceName();
        masterIndexName = definition.getMasterIndexName();
        detailIndexName = definition.getDetailIndexName();
        databaseConnectionName = definition.getDatabaseConnectionName();

        if (DebugLog.debugEnabled)
            DebugLog.log("Initializeing datasource:" + definition.getSourceName());

    }

    /**
     * Lower-cases the name so lookups from widenField and fillFromResultSet match whatever case
     * the column has. A field with the same name replaces the earlier one.
     */
    public void insertField(DataSourceFieldFace field) {
        String columnName = field.getFieldname();
        columnName = columnName.toLowerCase();
        DataSourceFieldFace oldField =
            (DataSourceFieldFace) fieldMap.get(columnName);
        if (oldField != null) {
            fieldMap.remove(columnName);
        }
        fieldMap.put(columnName, field);
    }

    /**
     * Only ever grows a width, and names not in fieldMap are ignored. Example: a width of 4 with
     * an 8-byte value becomes 8, and a later 3-byte value leaves it at 8.
     */
    private void widenField(String fieldName, int width) {
        fieldName = fieldName.toLowerCase();
        DataSourceFieldFace field =
            (DataSourceFieldFace) fieldMap.get(fieldName);
        if (field != null) {
            if (width > field.getFieldwidth())
                field.setFieldwidth(width);
        }
    }

    /**
     * 重新调整字段长度,以设定的最长字符串填写字段的长度,以防止数据显示不下去而减小字体
     * @param record DataSourceRecordFace
     */
    private void widenFieldsForRecord(DataSourceRecordFace record) {
        // Walks every known field, not only those the record sets; a field the record returns null
        // for counts as a 0-byte value.
        Iterator names = fieldMap.keySet().iterator();
        while (names.hasNext()) {
            String columnName = (String) names.next();
            String value = record.getFieldValue(columnName);
            if (value == null)
                value = "";
            // Width is measured in bytes of the platform default charset, so a character that
            // encodes as 3 bytes adds 3 to the width.
            this.widenField(columnName, value.getBytes().length);
        }
    }

    /**
     * Widening here covers records that callers add directly. Rows from fillFromResultSet have
     * already been widened value by value.
     */
    public void insertRecord(DataSourceRecordFace record) {
        records.add(record);
        //重新调整字段长度,以设定的最长字符串填写字段的长度,以防止数据显示不下去而减小字体
        widenFieldsForRecord(record);
    }

    public String getSQLString() {
        return sqlText;
    }

    public void setSQLString(String configuredSourceName, String value) {
        this.configuredSourceName = configuredSourceName;
        sqlText = value;
    }

    public void setSQLString(String value) {
        sqlText = value;
    }

    public void setSourceInstanceName(String value) {
        if (value == null)
            return;
        sourceInstanceName = value;
    }

    public String getSourceInstanceName() {
        // An instance name set to null is ignored by the setter, but an empty one makes this
        // return the configured source name.
        if (sourceInstanceName != null && sourceInstanceName.length() > 0)
            return sourceInstanceName;
        return configuredSourceName;
    }

    /**
     * 从JDBC结果集加载数据
     * @param source ResultSet
     */
    public void loadFromResultSet(ResultSet source) {
        // loadMode and sqlExecuted are set before filling, so a later execSQL returns at once. If
        // loading fails, only sqlExecuted is reset; loadMode stays 1 and any fields or rows
        // already added remain.
        if (source == null)
            return;
        try {
            loadMode = 1;
            sqlExecuted = true;
            fillFromResultSet(source);
        } catch (Exception ex) {
            DebugLog.log("Load data error:" + ex);
            sqlExecuted = false;
        }
    }

    /**
     * 从XML文件加载数据
     * @param xmlFileName String
     */
    public void loadFromXmlFile(String xmlFileName) {
        // The text is kept only in xmlBuffer; fieldMap and records are not filled from it.
        // SourceDataToXml writes it back unchanged.
        if (xmlFileName == null)
            return;
        FileInputStream fis = null;
        try {
            loadMode = 2;
            sqlExecuted = true;
            xmlBuffer = new StringBuffer("");

            // Falls back to GB2312 when no encoding is configured, the same rule the XML writers
            // use, so text read here is written back in the same charset.
            String Code = ReportInitPathFactory.xmlEncoding;
            if (Code == null || Code.length() <= 0)
                Code = "GB2312";
            fis = new FileInputStream(xmlFileName);
            BufferedReader dis = new BufferedReader(new InputStreamReader(fis, Code));
            String strLine = null;
            // readLine drops each line terminator and a single newline is appended, so CRLF line
            // endings come out as LF.
            while ((strLine = dis.readLine()) != null) {
                xmlBuffer.append(strLine);
                xmlBuffer.append("\n");
            }
        } catch (Exception ex) {
            // On a read error, sqlExecuted stays true and xmlBuffer keeps whatever lines were read
            // before the failure.
            DebugLog.log("Load data error:" + ex);
        } finally {
            // Only the file stream is closed; the reader wraps it and needs no separate close.
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ce) {
                }
            }
        }
    }

    public int getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(int value) {
        queryMode = value;
    }

    /**
     * Works in two passes over the metadata: first it builds field definitions, then it reads
     * every row using those types.
     */
    private void fillFromResultSet(ResultSet rs) throws Exception {
        if (rs == null)
            throw new Exception(
                "Can not get deferent result,check your program please!");

        ResultSetMetaData rsmd = null;
        // insert field information
        try {
            rsmd = rs.getMetaData();
            // NUMERIC, DECIMAL, FLOAT and DOUBLE become "float"; INTEGER becomes "integer"; DATE,
            // TIME and TIMESTAMP become "datetime". These get a width of -1, which the first row
            // then widens to at least 0.
            for (int ii = 1; ii <= rsmd.getColumnCount(); ii++) {
                int jdbcType = rsmd.getColumnType(ii);

                String fieldtype = "string";
                String fieldname = "";
                String sKey = "";

                fieldname = rsmd.getColumnName(ii).toLowerCase();
                switch (jdbcType) {
                case Types.NUMERIC:
                    fieldtype = "float";
                    this.insertField(new FieldDefinition(fieldname, fieldtype, -1, null));
                    break;
                case Types.DECIMAL:
                    fieldtype = "float";
                    this.insertField(new FieldDefinition(fieldname, fieldtype, -1, null));
                    break;
                case Types.INTEGER:
                    fieldtype = "integer";
                    this.insertField(new FieldDefinition(fieldname, fieldtype, -1, null));
                    break;
                case Types.FLOAT:
                    fieldtype = "float";
                    this.insertField(new FieldDefinition(fieldname, fieldtype, -1, null));
                    break;
                case Types.DOUBLE:
                    fieldtype = "float";
                    this.insertField(new FieldDefinition(fieldname, fieldtype, -1, null));
                    break;
                case Types.VARCHAR:
                    // A VARCHAR takes its declared precision as its width, or 4 when the driver
                    // reports zero or less.
                    int WordLength = rsmd.getPrecision(ii);
                    if (WordLength <= 0)
                        WordLength = 4;
                    // This type is spelled "String", but the null-default check compares with
                    // equalsIgnoreCase, so it behaves the same as "string".
                    fieldtype = "String";
                    this.insertField(new FieldDefinition(fieldname, fieldtype, WordLength, null));
                    break;
                case Types.DATE:
                    fieldtype = "datetime";
                    this.insertField(new FieldDefinition(fieldname, fieldtype, -1, null));
                    break;
                case Types.TIME:
                    fieldtype = "datetime";
                    this.insertField(new FieldDefinition(fieldname, fieldtype, -1, null));
                    break;
                case Types.TIMESTAMP:
                    fieldtype = "datetime";
                    this.insertField(new FieldDefinition(fieldname, fieldtype, -1, null));
                    break;
                default:
                    fieldtype = "string";
                    // Every other JDBC type, for example CHAR, SMALLINT or BIGINT, is treated as
                    // "string" with width 4. So a null BIGINT value becomes an empty string, not
                    // "0".
                    this.insertField(new FieldDefinition(fieldname, fieldtype, 4, null));
                    break;
                }
            }

        } catch (SQLException se) {
            throw new SQLException(se.getMessage());
        }
        // insert record information
        int chrNum = 0;
        try {
            DataSourceRecordFace record = null;
            String fieldValue = "";
            while (rs.next()) {
                ++chrNum;
                record = new DataRecord();
                for (int ii = 1; ii <= rsmd.getColumnCount(); ii++) {
                    String fieldname = rsmd.getColumnName(ii)
                        .toLowerCase();
                    // Every column is read with getString, so the text format of numbers and dates
                    // is whatever the driver produces.
                    fieldValue = rs.getString(ii);

                    DataSourceFieldFace field = (DataSourceFieldFace) fieldMap.
                        get(fieldname);

                    try {
                        if (field != null) {
                            // Null defaults are an empty string for "string", "0" for "integer"
                            // and "float", and the fixed date string for every other type,
                            // including "datetime".
                            if (fieldValue == null) {
                                if (field.getFieldtype().equalsIgnoreCase(
                                    "string"))
                                    fieldValue = "";
                                else if (field.getFieldtype()
                                    .equalsIgnoreCase("integer"))
                                    fieldValue = "0";
                                else if (field.getFieldtype()
                                    .equalsIgnoreCase("float"))
                                    fieldValue = "0";
                                else
                                    fieldValue = "1900-01-01";
                            } else if (field.getFieldtype().equalsIgnoreCase(
                                "datetime") ||
                                       field.getFieldtype().equalsIgnoreCase(
                                "date")) {
                                // A non-null date value of the form date, space, time becomes
                                // date, T, time, because every space is replaced with T.
                                fieldValue = CodeTranslator.replaceText(
                                    fieldValue, " ", "T");
                            }
                        }
                    } catch (Exception cc) {
                        // Any exception raised while checking the type empties the value instead
                        // of dropping the row.
                        fieldValue = "";
                    }

                    // Charset conversion and translateValue apply to every value, including the
                    // defaults above. The width is then taken from the final string.
                    fieldValue = CodeTranslator.CodeTran(fieldValue, sourceCharset,
                        targetCharset);
                    fieldValue = CodeTranslator.translateValue(fieldValue);
                    record.setFieldValue(fieldname, fieldValue);
                    // 修订字段长度
                    widenField(fieldname, fieldValue.getBytes().length);
                }
                // 通过后处理程序设定
                if (recordChange != null) {
                    // One hook object serves every row. It is given this source and the current
                    // record, and may return a different record, so widths are recomputed over all
                    // fields for the record it returns.
                    recordChange.DataEngine = this;
                    recordChange.setRecord(record);
                    recordChange.ChangRecord();
                    record = recordChange.getRecord();
                    widenFieldsForRecord(record);
                }
                insertRecord(record);
            }
        } catch (Exception se) {
            // Rows inserted before the failure stay in records. The error is rethrown as an
            // SQLException that carries only the message.
            se.printStackTrace();
            throw new SQLException(se.getMessage());
        }
    }

    private boolean needsOutput() {
        return sourceType != 3;
    }

    private boolean isSqlOnlyMode() {
        return sourceType == 1;
    }

    /**
     * Creates the class named in ReportInitPathFactory.dbConnFactoryClassName with its no-argument
     * constructor. Any failure returns null, which execSQL reports only when it actually needs a
     * connection.
     */
    private DBConnFace createConnectionFactory() {
        String className = ReportInitPathFactory.dbConnFactoryClassName;

        try {
            Class P = Class.forName(className);
            Object O = P.newInstance();
            return (DBConnFace) O;

        } catch (Exception ex) {

        }

        return null;
    }

    public void execSQL(SysReportsParamsFace sysParams) throws Exception {
        if (sqlText == null || sqlText.length() <= 0)
            throw new Exception("Can not run a empty storage procedure!");
        // Repeated calls, and calls after loadFromResultSet or loadFromXmlFile, do nothing.
        if (sqlExecuted)
            return;

        DBConnFace dbConn = createConnectionFactory();
        this.params = sysParams;
        // Set before any work so a call during execution is skipped. The catch block resets it so
        // the caller can retry.
        sqlExecuted = true;
        ProcedureExecutor worker = null;
        Connection conn = null;
        try {
            worker = new ProcedureExecutor();
            worker.setCodeTranslation(outputCharset, outputEncoding);
            worker.procName = this.sqlText;
            worker.params = this.params;
            worker.queryTimeout = this.dataSourceQueryTimeOut;
            worker.definition = this.definition;
            worker.procedureMode = isSqlOnlyMode();

            // prepareSql must run before rawSql is read. The text it returns is logged only in
            // verbose mode.
            String executeTip = worker.prepareSql();
            executedSql = worker.rawSql;

            if (DebugLog.debugEnabled) {
                DebugLog.log("Prepareing SQL:");
                DebugLog.log("=====================SQL=====================");
                DebugLog.log(executedSql);
                if (DebugLog.verbose) {
                    DebugLog.log("              ================               ");
                    DebugLog.log(executeTip);
                }
                DebugLog.log("=====================SQL=====================");
            }

            if (DebugLog.debugEnabled) {
                DebugLog.log("Datasource coding:" + sourceCharset + " ->" +
                             targetCharset);
            }

            // none target
            if (!needsOutput()) {
                // For source type 3 the SQL is only prepared: no connection is taken and no rows
                // are loaded, yet sqlExecuted stays true.
                if (DebugLog.debugEnabled)
                    DebugLog.log("successful to run,already output data.");
                return;
            } else {
                // other storage procedure
                if (dbConn == null)
                    throw new Exception(
                        "There is not active database connect factory,set it in file:sys_report.properties!");
                // Tries the connection name alone first, then the alias together with the name;
                // the connection is released later under both keys.
                conn = dbConn.getConnection(databaseConnectionName);
                if (conn == null)
                    conn = dbConn.getConnection(connectionAlias,
                        databaseConnectionName);
                if (conn == null)
                    throw new Exception("Can not get database connection!");
                worker.connection = conn;

                DatabaseMetaData dmd = conn.getMetaData();
                String databaseName = dmd.getDatabaseProductName().toLowerCase();

                ResultSet rs = null;

                if (DebugLog.verbose)
                    DebugLog.log("Prepareing operate database:" + databaseName);

                // Picks the worker's execute method by substring match on the lower-cased database
                // product name, first match winning. Any name that matches none of them uses
                // executeOrCall.
                if (databaseName.indexOf("oracle") != -1)
                    rs = worker.executeCallWithOut();
                else if (databaseName.indexOf("postgres") != -1)
                    rs = worker.executeCallWithParams();
                else if (databaseName.indexOf("interbase") != -1)
                    rs = worker.executeNamedCall();
                else if (databaseName.indexOf("sql server") != -1)
                    rs = worker.executeOrCall();
                else if (databaseName.indexOf("mysql") != -1)
                    rs = worker.executeCallWithList();
                else if (databaseName.indexOf("db2") != -1)
                    rs = worker.executeCallSimple();
                else if (databaseName.indexOf("sybase") != -1)
                    rs = worker.executeCallWithArgs();
                else
                    rs = worker.executeOrCall();

                try {
                    if (DebugLog.debugEnabled)
                        DebugLog.log("Successful to run,prepareing output data.");
                    // fill data

                    fillFromResultSet(rs);

                    if (DebugLog.debugEnabled)
                        DebugLog.log("Successful to output data.");

                } catch (Exception sql) {
                    DebugLog.log("error:");
                    throw sql;
                }
                // This release runs only on success. On failure the catch block below closes the
                // worker and frees the connection instead.
                worker.close();
                dbConn.freeConnection(databaseConnectionName, conn);
                dbConn.freeConnection(connectionAlias, databaseConnectionName, conn);
            }

        } catch (Exception se) {
            // conn is still null when the failure happens before a connection was obtained, and
            // that null is passed to freeConnection. The exception is rethrown as a plain
            // Exception carrying only the message.
            sqlExecuted = false;
            if (worker != null)
                worker.close();
            if (dbConn != null) {
                dbConn.freeConnection(databaseConnectionName, conn);
                dbConn.freeConnection(connectionAlias, databaseConnectionName, conn);
            }

            throw new Exception(se.getMessage());
        }
    }

    /**
     * Fields appear in HashMap iteration order, which need not match the column order. Each
     * field's toXml goes on its own line, followed by an empty PARAMS element.
     */
    private StringBuffer FieldstoXml() throws Exception {
        StringBuffer xml = new StringBuffer(
            "<METADATA><FIELDS>\n");

        Iterator Field = fieldMap.values().iterator();
        Object O = null;
        String tempStr = "";
        while (Field.hasNext()) {
            O = Field.next();
            if (O instanceof DataSourceFieldFace)
                tempStr = ( (DataSourceFieldFace) O).toXml();
            else
                tempStr = "";
            xml.append(tempStr);
            xml.append("\n");
        }

        xml.append("</FIELDS><PARAMS/></METADATA>");
        xml.append("\n");
        return xml;
    }

    /**
     * Each record is encoded and written to the stream as soon as it is read, so the row data is
     * never assembled into one string. An entry that is not a record writes nothing.
     */
    private void RecordstoXml(OutputStream target) throws Exception {
        String Code = ReportInitPathFactory.xmlEncoding;
        if (Code == null || Code.length() <= 0)
            Code = "GB2312";

        String TempStr = "<ROWDATA>";
        target.write(TempStr.getBytes(Code));

        Iterator Record = records.iterator();
        TempStr = "";
        Object O = null;

        if (DebugLog.verbose)
            DebugLog.log("==========Out Data Begin=============");

        while (Record.hasNext()) {
            O = Record.next();
            if (O instanceof DataSourceRecordFace)
                TempStr = ( (DataSourceRecordFace) O).toXml();
            else
                TempStr = "";

            target.write(TempStr.getBytes(Code));
            if (DebugLog.verbose)
                DebugLog.log(TempStr);
        }

        if (DebugLog.verbose)
            DebugLog.log("==========Out Data   End=============");

        TempStr = "</ROWDATA>";
        target.write(TempStr.getBytes(Code));
    }

    /**
     * Returns false only for source type 3. In load mode 2 it writes the stored file text and
     * returns true, even when no file was read.
     */
    public boolean SourceDataToXml(OutputStream target) throws Exception {
        if (!needsOutput())
            return false;

        String Code = ReportInitPathFactory.xmlEncoding;
        if (Code == null || Code.length() <= 0) Code = "GB2312";

        if (loadMode == 2) { //加载了XML文件
            if (xmlBuffer != null) {
                target.write( (xmlBuffer.toString()).getBytes(Code));
            }
            return true;
        }

        // The XML declaration names the same charset used to encode the bytes, so readers decode
        // them correctly.
        xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"" + Code +
                                     "\" standalone=\"yes\"?>" +
                                     "<DATAPACKET Version=\"2.0\">\n");

        StringBuffer sbTemp = new StringBuffer("");
        sbTemp.append(FieldstoXml().toString());
        sbTemp.append("\n");
        xmlBuffer.append(sbTemp);

        // 记录数据时应处理缓存
        target.write( (xmlBuffer.toString()).getBytes(Code));
        xmlBuffer = new StringBuffer("");
        RecordstoXml(target);
        // 记录数据时应处理缓存
        xmlBuffer.append("</DATAPACKET>");
        target.write( (xmlBuffer.toString()).getBytes(Code));
        if (DebugLog.debugEnabled)
            DebugLog.log("Successful to output data to :OutputStream");
        return true;
    }

    /**
     * The local xmlBuffer hides the field, so this method does not touch the stored XML. Attribute
     * values are appended without escaping, and a null value is appended as the text null.
     */
    public StringBuffer SourceToXml() {
        String Code = ReportInitPathFactory.xmlEncoding;
        if (Code == null || Code.length() <= 0) Code = "GB2312";

        StringBuffer xmlBuffer = new StringBuffer("<DataSource SourceName=\"");

        xmlBuffer.append(configuredSourceName);
        xmlBuffer.append("\" SourceInstanceName=\"");
        xmlBuffer.append(getSourceInstanceName());
        xmlBuffer.append("\" Type=\"");
        xmlBuffer.append(sourceType);
        xmlBuffer.append("\" ParentSourceName=\"");
        xmlBuffer.append(parentSourceName);
        xmlBuffer.append("\" >");

        xmlBuffer.append("<SourceDesc>");
        // 回传xml文件时数据转换为base64编码
        BASE64Encoder encoder = new BASE64Encoder();
        String txt = sqlText;
        if (txt == null)
            txt = "";

        // Normally the configured SQL is encoded. For type 3 the prepared SQL is encoded instead,
        // and executedSql is set to sqlText if execSQL never prepared anything.
        if (needsOutput() == true) {
            txt = encoder.encodeBuffer(txt.getBytes());
        } else {
            if (executedSql == null)
                executedSql = txt;
            txt = encoder.encodeBuffer(executedSql.getBytes());
        }
        xmlBuffer.append(txt);

        xmlBuffer.append("</SourceDesc>");
        xmlBuffer.append("<MastSource MastSourceName=\"");
        xmlBuffer.append(masterSourceName);
        xmlBuffer.append("\" MastIndexName=\"");
        xmlBuffer.append(masterIndexName);
        xmlBuffer.append("\" DetailIndexName=\"");
        xmlBuffer.append(detailIndexName);
        xmlBuffer.append("\" />");
        xmlBuffer.append("</DataSource>");
        return xmlBuffer;
    }

    public boolean isExecSQL() {
        return sqlExecuted;
    }

    public void setExecSQL(boolean value) {
        sqlExecuted = value;
    }

    public String toString() {
        // Lower-cases configuredSourceName in place, so SourceToXml also writes the lower-cased
        // name after any call to this method. A null name is returned as null.
        if (configuredSourceName != null &&
            configuredSourceName.length() > 0)
            configuredSourceName = configuredSourceName.toLowerCase();
        return configuredSourceName;
    }

    public DataSourceUserExpand getDataSourceExpandClass() {
        return dataSourceExpandClass;
    }

    public void setDataSourceExpandClass(DataSourceUserExpand value) {
        dataSourceExpandClass = value;
    }

    public void setExpandClass(String className) {
        if (DebugLog.verbose)
            DebugLog.log("Seting datasource or record expend:" + className);

        try {
            Class P = Class.forName(className);
            Object O = P.newInstance();

            // One class may implement both interfaces and fill both hooks. A class that implements
            // neither leaves the existing hooks unchanged.
            if (O instanceof DataSourceUserExpand) {
                dataSourceExpandClass = (DataSourceUserExpand) O;
            }
            if (O instanceof ReportRecordChange) {
                recordChange = (ReportRecordChange) O;
            }
        } catch (Exception ex) {

        }
    }

    public void setRecordExpand(ReportRecordChange value) {
        recordChange = value;
    }

    public ReportRecordChange getRecordExpand() {
        return recordChange;
    }

    public void setChartsetEncode(String SourceCharset, String TargetCharset,
                                  int TranDirect) {
        // Direction 1 sets the charsets used to convert row values on read. Direction 2 sets those
        // passed to ProcedureExecutor. Any other direction changes nothing.
        if (TranDirect == 1) {
            this.sourceCharset = SourceCharset;
            this.targetCharset = TargetCharset;
        } else if (TranDirect == 2) {
            this.outputCharset = SourceCharset;
            this.outputEncoding = TargetCharset;
        }
    }

    public String getDatabaseConnectionName() {
        return this.databaseConnectionName;
    }

    public HashMap getDataSourceFields() {
        return fieldMap;
    }

    public int getDataSourceQueryTimeOut() {
        return dataSourceQueryTimeOut;
    }

    public void setDataSourceQueryTimeOut(int v) {
        // A value of zero or less is ignored and the previous timeout is kept.
        if (v > 0)
            dataSourceQueryTimeOut = v;
    }

    /**
     * Returns the live list, so rows a caller adds skip field widening.
     */
    public Vector getDataSourceRecords() {
        return records;
    }
}
