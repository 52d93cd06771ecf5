/*
 * Builds one report data source from a JDBC result set, a SQL statement or stored procedure, an
 * XML stream or a text file, and writes its fields and rows out as an XML data packet. The
 * constructor copies settings from a ReportSourceAdapter. execSQL gets a connection from a factory
 * class loaded by name, lets ProcedureExecutor run the statement in a way chosen by database
 * product name, and passes the rows to readResultSet. readResultSet first defines one field per
 * column from the metadata, then adds one record per row, growing each field's width to the
 * largest value seen. The execSQL flag marks the source as loaded, so later execSQL calls return
 * at once, and SourceDataToXml is meant to run after loading.
 */
package com.calvitro.db.procedure;

import com.calvitro.db.log.AutorunLog;
import com.calvitro.report.adapter.ReportSourceAdapter;
import com.calvitro.report.adapter.SoftdogChecker;
import com.calvitro.report.codec.ByteTransform;
import com.calvitro.report.DBConnFace;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.data.DataSourceFieldFace;
import com.calvitro.report.data.DataSourceRecordFace;
import com.calvitro.report.data.ReportRecordChange;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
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

/**
 * <p>SQL DATA SOURCE</p>
 * <p>数据源 将根据报表配置将转化成数据源的不同形式 (1根据配置文件 2根据SQL语句 3 根据存储过程 4根据XML文件) 然后将对应的数据进行一致化 转化成XML格式数据 提供给下一步报表数据利用</p>
 */
public class SqlDataSource implements DataSourceFace, Serializable {
	/**
     * key:String
     */
    private String dataSourceKey = null;
    protected String label = null;

    /**
     * fieldMap:HashMap 字段列表
     * 数据源字段管理
     */
    private HashMap fieldMap = new HashMap();
    /**
     * records:Vector 数据列表
     * 数据源记录管理
     */
    private Vector records = new Vector();
    /**
     * sqlString:String 执行语句
     */
    private String sqlString = null;
    /**
     * sqlOriginal:String 返回的原始SQL语句
     * 返回的原始执行语句/存储过程声明
     */
    private String sqlOriginal = null;
    /**
     * sourceName:String
     * 数据源PARAM名字/数据源名/参数名
     */
    private String sourceName = null;
    /**
     * execSQL:boolean
     * 是否已经被执行
     */
    private boolean execSQL = false;
    /**
     * ReportsParams:SysReportsParamsFace
     * 对于存储过程父报表需要的参数值
     */
    private SysReportsParamsFace params = null;
    /**
     * sourceInstanceName: 子报表数据源/多次执行关联名
     * 由于数据源在一次报表的生命周期中可被多次调用
     * 需要对用调用表达赋予一个名字
     */
    private String sourceInstanceName = "";
    /**
     * recordChange 记录对象
     */
    private ReportRecordChange recordChange = null;
    /**
     * dataSourceExpand 数据源对象
     */
    private DataSourceUserExpand dataSourceExpand = null;
    /**
     * Source type taken from the config: value 1 marks a stored procedure, passed on through
     * isTypeOne, and the raw number is written to the Type attribute in SourceToXml.
     */
    private int type = 0;
    /**
     * parentSourceName: String 父报表对应名字
     */
    private String parentSourceName = null;
    /**
     * masterSourceName :String 主表SOURCE名字
     * masterIndexName String 主索引
     * detailIndexName String 逻辑索引
     * for report
     */
    private String masterSourceName = "";
    private String masterIndexName = "";
    private String detailIndexName = "";
    /**
     * Adapter the constructor reads its settings from; execSQL also hands it to ProcedureExecutor
     * as its paramReader.
     */
    private ReportSourceAdapter config = null;
    /**
     * How the data was loaded: 0 by default, 1 from a result set, 2 from an XML stream; only 2
     * changes what SourceDataToXml writes.
     */
    private int loadMode = 0;
    /**
     * Stays 0 unless the license manager has a maxReports object, in which case it is that
     * object's report state plus 5; 3 turns off data output, and any nonzero value makes execSQL
     * throw once it has a connection.
     */
    private int licenseState = 0;
    /**
     * In load mode 2 holds the raw XML text; SourceDataToXml otherwise reuses it as a scratch
     * buffer.
     */
    private StringBuffer xmlBuffer = null;
    private int version = 1;
    /**
     * The pair in sourceCharset and targetCharset converts every value in readResultSet; the alt
     * pair goes to ProcedureExecutor. Both pairs are set through setChartsetEncode.
     */
    private String sourceCharset = null;
    private String targetCharset = null;
    private String altSourceCharset = null;
    private String altTargetCharset = null;
    private SoftdogChecker licenseManager = null;
    /**
     * Name of the connection asked from the factory; the constructor overwrites it with
     * config.getUseDataBase().
     */
    private String connectionName = "default";
    /**
     * DataSourceQueryTimeOut : int
     * 数据库请求超时时间
     */
    private int queryTimeOut = 0;

    /**
     * 根据配置初始化
     * @param dataSourceKey String 数据源KEY
     * @param config ReportSourceAdapter 参数化报表配置
     */
    public SqlDataSource(String dataSourceKey, ReportSourceAdapter config) {
        // With a null config every field keeps its default, so sqlString stays null and execSQL
        // will throw until setSQLString is called.
        if (config == null) {
            return;
        }
        this.dataSourceKey = dataSourceKey;
        this.config = config;
        this.sqlString = config.getSourceDesc();
        this.sourceName = config.getLowerSourceName();
        this.sourceInstanceName = config.getSourceInstanceName();
        // Loads the named class by reflection and keeps it as the data source expansion, the
        // record change hook, or both.
        this.setExpandClass(config.getExpandClass());
        this.type = config.getSourceType();
        this.parentSourceName = config.getParentSourceName();
        this.masterSourceName = config.getMastSourceName3();
        this.masterIndexName = config.getMastIndexName3();
        this.detailIndexName = config.getDetailIndexName3();
        this.connectionName = config.getUseDataBase();

        if (AutorunLog.enabled)
            AutorunLog.log("Initializeing datasource:" +
                           config.getLowerSourceName());

        // License state is fixed once here; execSQL and the XML writers read licenseState and
        // never recompute it.
        this.licenseManager = SoftdogChecker.getInstance();
        if (licenseManager.maxReports != null) {
            licenseState = licenseManager.maxReports.getReportState() + 5;
        }

    }

    /**
     * 插入字段 DataSourceField 数据源字段
     * @param field DataSourceFieldFace DataSourceField 数据源字段
     */
    public void insertField(DataSourceFieldFace field) {
        // Keys are lowercased, so lookups ignore case; readResultSet also lowercases column names
        // so its lookups find these entries.
        String key = field.getFieldname();
        key = key.toLowerCase();
        DataSourceFieldFace f = (DataSourceFieldFace) this.fieldMap.get(key);
        // A field with the same lowercased name is replaced by the new one, so the last definition
        // wins.
        if (f != null) {
            this.fieldMap.remove(key);
        }
        this.fieldMap.put(key, field);
    }

    /**
     * insertField
     *
     * @param field DataSourceFieldFace
     * @param isOverride boolean
     */
    public void insertField(DataSourceFieldFace field, boolean isOverride) {
        String key = field.getFieldname();
        key = key.toLowerCase();
        DataSourceFieldFace f = (DataSourceFieldFace) this.fieldMap.get(key);
        // With isOverride false an existing definition is kept and the new one is dropped; with
        // true the call acts like insertField(field).
        if (!isOverride && f != null) {
            return;
        } else if (f != null) {
            this.fieldMap.remove(key);
        }
        this.fieldMap.put(key, field);
    }

    /**
     * update field width
     * @param fieldName String
     * @param fieldWidth int
     */
    private void updateFieldWidth(String fieldName, int fieldWidth) {
        // Widths only grow: a field at width 10 given a 14-byte value becomes 14, and a later
        // 6-byte value leaves it at 14. Unknown names are ignored.
        fieldName = fieldName.toLowerCase();
        DataSourceFieldFace f = (DataSourceFieldFace) this.fieldMap.get(
            fieldName);
        if (f != null) {
            if (fieldWidth > f.getFieldwidth()) {
                f.setFieldwidth(fieldWidth);
            }
        }
    }

    /**
     * 自动更新宽度值
     * @param record DataSourceRecordFace
     */
    private void updateFieldWidths(DataSourceRecordFace record) {
        // Checks every defined field against the record; a missing value counts as an empty
        // string, so it can never shrink a width.
        Iterator it = this.fieldMap.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = record.getFieldValue(key);
            if (value == null)
                value = "";
            // Width is measured in bytes in the platform default charset, so a multibyte character
            // counts for more than one.
            updateFieldWidth(key, (int) value.getBytes().length);
        }
    }

    /**
     * 插入数据列 DataSourceRecord 数据源数据列
     * @param record DataSourceRecordFace 数据源数据列
     */
    public void insertRecord(DataSourceRecordFace record) {
        // Appends in arrival order, and that order is the row order later written by RecordstoXml.
        this.records.add(record);
        //update fields len
        this.updateFieldWidths(record);
    }

    /**
     * 取得执行的SQL语句 String 执行SQL语句
     * @return String 执行的SQL语句
     */
    public String getSQLString() {
        return sqlString;
    }

    /**
     * 设置执行的SQL语句 String 执行SQL语句
     * @param paramName String 数据源名
     * @param querySQL String 执行语句
     */
    public void setSQLString(String paramName, String querySQL) {
        this.sourceName = paramName;
        this.sqlString = querySQL;
    }

    /**
     * setSQLString
     *
     * @param querySQL String
     */
    public void setSQLString(String querySQL) {
        this.sqlString = querySQL;
    }

    /**
     * 设置实例名 子报表数据源/多次执行关联名 SourceInstanceName
     * @param sourceinstacename String
     */
    public void setSourceInstanceName(String sourceinstacename) {
        if (sourceinstacename == null) {
            return;
        }
        this.sourceInstanceName = sourceinstacename;
    }

    /**
     * 取得数据源实例名 String 子报表数据源/多次执行关联名 
     * @return String 子报表数据源/多次执行关联名
     */
    public String getSourceInstanceName() {
        // Falls back to sourceName when the instance name is null or empty, which is the default
        // empty-string state.
        return (this.sourceInstanceName != null &&
                this.sourceInstanceName.length() > 0) ? this.sourceInstanceName :
            this.sourceName;
    }

    /**
     * 根据记录集合中生成数据源
     * java.sql.ResultSet
     * @param rs java.sql.ResultSet
     */
    public void loadFromResultSet(ResultSet rs) {
        // A null result set is ignored and leaves loadMode and execSQL unchanged.
        if (rs == null) {
            return;
        }
        try {
            // Flags are set before reading so a later execSQL returns at once; if reading fails,
            // execSQL is cleared again, but the fields and records already added stay.
            this.loadMode = 1;
            this.execSQL = true;
            this.readResultSet(rs);
        }
        catch (Exception e) {
            AutorunLog.log("Load data error:" + e);
            this.execSQL = false;
        }
    }

    /**
     * 根据XML文件创建数据源
     * String, XMLfileName
     * @param xmlFile XMLfileName
     */
    public void loadFromXmlFile(String xmlFile) {
        if (xmlFile == null) {
            return;
        }
        try {
            // Opens the file and hands the stream to the InputStream overload; any error is logged
            // and not thrown.
            FileInputStream inputStream = new FileInputStream(xmlFile);
            this.loadFromXmlFile(inputStream);
            inputStream.close();
        }
        catch (Exception e) {
            AutorunLog.log("Load data error:" + e);
        }
    }

    /**
     * 根据XML输入流创建数据源
     * @param xmlFile InputStream
     */
    public void loadFromXmlFile(InputStream xmlFile) throws Exception {
        try {
            // Mode 2 makes SourceDataToXml write this buffer as it stands instead of building a
            // packet from fields and records.
            this.loadMode = 2;
            this.execSQL = true;
            this.xmlBuffer = new StringBuffer("");
            BufferedReader reader = new BufferedReader(new
                InputStreamReader(xmlFile));
            String str = null;
            // readLine drops line terminators, so the lines are joined with no separator; the
            // reader uses the platform default charset.
            while ((str = reader.readLine()) != null) {
                this.xmlBuffer.append(str);
            }
            reader.close();
        }
        catch (Exception e) {
            throw new Exception("Load data error:" + e);
        }
    }

    /**
     * loadFromTextFile
     * @param textFile String
     * @param fieldDefines String
     */
    public void loadFromTextFile(String textFile, String fieldDefines) {
        if (textFile == null) {
            return;
        }
        try {
            FileInputStream inputStream = new FileInputStream(textFile);
            this.loadFromTextFile(inputStream, fieldDefines);
            inputStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            AutorunLog.log("Load data error:" + e);
        }
    }

    /**
     * loadFromTextFile
     * @param textFile InputStream
     * @param fieldDefines String
     */
    public void loadFromTextFile(InputStream textFile, String fieldDefines) throws
        Exception {
        try {
            // The importer is given this source together with the field definitions string.
            TextFileImporter importer = new TextFileImporter(fieldDefines,this);
            // loadMode is left unchanged here, so SourceDataToXml builds its packet from the
            // fields and records the importer leaves behind.
            this.execSQL = true;
            importer.importStream(textFile);
        }
        catch (Exception e) {
            // The wrapper exception keeps only the cause's text, not its stack trace.
            throw new Exception("Load data error:" + e);
        }
    }

    /**
     * 数据源协议版本
     * @return int 数据源协议版本
     */
    public int getVersion() {
        return version;
    }

    /**
     * 设置数据源协议版本
     * @param newversion int
     */
    public void setVersion(int newversion) {
        version = newversion;
    }

    /**
     * encodeBase64Stream
     *
     * @param instream InputStream
     * @return String
     */
    private String encodeBase64Stream(InputStream instream) {
        if (instream == null) {
            return null;
        }
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();

        String retStr = "";
        try {
            // encodeBuffer adds line breaks to its output; readResultSet strips the last one. Any
            // error is swallowed and leaves retStr empty.
            BASE64Encoder encoder = new BASE64Encoder();
            encoder.encodeBuffer(instream, outstream);
            retStr = outstream.toString();
        }
        catch (Exception e) {
        }
        finally {
            try {
                outstream.close();
            }
            catch (Exception e) {
            }
        }
        return retStr;
    }

    /**
     * encodeBase64String
     *
     * @param str String
     * @return String
     */
    private String encodeBase64String(String str) {
        if (str == null) {
            return null;
        }
        String retStr = "";
        try {
            // Text is turned into bytes in the report's default encoding, or GB2312 when none is
            // set; if that charset fails, the platform default is used instead.
            String srccharset = ReportInitPathFactory.REPORT_ENCODE_DEFAULT;
            if (srccharset == null || srccharset.length() <= 0) {
                srccharset = "GB2312";
            }
            BASE64Encoder encoder = new BASE64Encoder();
            retStr = encoder.encodeBuffer(str.getBytes(srccharset));
        }
        catch (Exception e) {
            BASE64Encoder encoder = new BASE64Encoder();
            retStr = encoder.encodeBuffer(str.getBytes());
        }
        return retStr;
    }

    /**
     * encodeBase64Reader
     *
     * @param instream Reader
     * @return String
     */
    private String encodeBase64Reader(Reader instream) {
        if (instream == null) {
            return null;
        }
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();

        String retStr = "";
        try {
            String srccharset = ReportInitPathFactory.REPORT_ENCODE_DEFAULT;
            if (srccharset == null || srccharset.length() <= 0) {
                srccharset = "GB2312";
            }
            // Each line read gets a "\n" added, so CRLF line ends become LF and the text always
            // ends with a newline before it is Base64-encoded.
            BufferedReader bufferReader = new BufferedReader(instream);
            String buffer = null;
            buffer = bufferReader.readLine();
            while (buffer != null) {
                buffer = buffer + "\n";
                try {
                    outstream.write(buffer.getBytes(srccharset));
                }
                catch (Exception e) {
                    outstream.write(buffer.getBytes());
                }
                buffer = bufferReader.readLine();
            }
            // The collected bytes are encoded in a second step into a fresh stream; if an
            // exception occurs, retStr is whatever the current output stream holds at that moment.
            ByteArrayInputStream bufferinstream = new ByteArrayInputStream(
                outstream.toByteArray());
            outstream = new ByteArrayOutputStream();
            BASE64Encoder encoder = new BASE64Encoder();
            encoder.encodeBuffer(bufferinstream, outstream);
            retStr = outstream.toString();
        }
        catch (Exception e) {
            retStr = outstream.toString();
        }
        return retStr;

    }

    /**
     * readResultSet , 根据SQL RESULTSET 记录生成数据源
     *
     * @param rs java.sql.ResultSet
     */
    private void readResultSet(ResultSet rs) throws Exception {
        // Unlike loadFromResultSet, a null result here is an error, because execSQL relies on it
        // to report a failed run.
        if (rs == null) {
            throw new Exception(
                "Can not get deferent result,check your program please!");
        }
        //get record meta info
        ResultSetMetaData rsmt = null;
        try {
            rsmt = rs.getMetaData();
            // First pass: one field definition per column, keyed by its lowercased name. Date,
            // time, numeric, binary and text types get width -1, which insertRecord later raises
            // to the widest value.
            for (int i = 1; i <= rsmt.getColumnCount(); i++) {
                int type = rsmt.getColumnType(i); //列的类型
                String fieldWidth = "";
                String fieldType = "";
                String fieldName = "";
                fieldName = rsmt.getColumnName(i);
                fieldName = fieldName.toLowerCase();
                switch (type) {
                case Types.DATE:
                    fieldType = "datetime";
                    DataSourceFieldFace f = new FieldDefinition(fieldName,
                        fieldType, -1, null);
                    this.insertField(f);
                    break;
                case Types.TIME:
                    fieldType = "datetime";
                    f = new FieldDefinition(fieldName, fieldType, -1, null);
                    this.insertField(f);
                    break;
                case Types.TIMESTAMP:
                    fieldType = "datetime";
                    f = new FieldDefinition(fieldName, fieldType, -1, null);
                    this.insertField(f);
                    break;
                case Types.BLOB:
                case Types.LONGVARBINARY:
                case Types.VARBINARY:
                case Types.BINARY:
                    fieldType = "Binary";
                    f = new FieldDefinition(fieldName, fieldType, -1, null);
                    this.insertField(f);
                    break;
                case Types.CLOB:
                    fieldType = "Clob";
                    f = new FieldDefinition(fieldName, fieldType, -1, null);
                    this.insertField(f);
                    break;
                case Types.LONGVARCHAR:
                    fieldType = "Text";
                    f = new FieldDefinition(fieldName, fieldType, -1, null);
                    this.insertField(f);
                    break;
                case Types.NUMERIC:
                case Types.DECIMAL:
                    fieldType = "float";
                    f = new FieldDefinition(fieldName, fieldType, -1, null);
                    this.insertField(f);
                    break;
                case Types.FLOAT:
                    fieldType = "float";
                    f = new FieldDefinition(fieldName, fieldType, -1, null);
                    this.insertField(f);
                    break;
                case Types.DOUBLE:
                    fieldType = "float";
                    f = new FieldDefinition(fieldName, fieldType, -1, null);
                    this.insertField(f);
                    break;
                case Types.INTEGER:
                    fieldType = "integer";
                    f = new FieldDefinition(fieldName, fieldType, -1, null);
                    this.insertField(f);
                    break;
                case Types.VARCHAR:
                case Types.CHAR:
                    // Character columns: a display size of 100 or less is doubled, so 30 becomes
                    // 60. A size of 0 or less stays 0 or less after doubling and then becomes 100;
                    // a size of 255 is kept as it is.
                    int col_fd_width = rsmt.getColumnDisplaySize(i);
                    if (col_fd_width <= 100) {
                        col_fd_width = col_fd_width * 2;
                    }
                    if (col_fd_width <= 0) {
                        col_fd_width = 100;
                    }
                    fieldType = "String";
                    f = new FieldDefinition(fieldName, fieldType,
                                            col_fd_width, null);
                    this.insertField(f);
                    break;
                default:
                    // Other types check in the opposite order: 0 or less first becomes 100 and is
                    // then doubled to 200, while 40 becomes 80 and 300 stays 300.
                    col_fd_width = rsmt.getColumnDisplaySize(i);
                    if (col_fd_width <= 0) {
                        col_fd_width = 100;
                    }
                    if (col_fd_width <= 100) {
                        col_fd_width = col_fd_width * 2;
                    }
                    f = new FieldDefinition(fieldName, "string",
                                            col_fd_width, null);
                    this.insertField(f);
                    break;
                }
            }
        }
        catch (SQLException se) {
            // The rethrown SQLException keeps only the message.
            throw new SQLException(se.getMessage());
        }
        //get record info begin
        int i = 0;

        try {
            DataSourceRecordFace record = null;
            while (rs.next()) {
                i++;
                // RESULTSET_BIG_RECORD of 0 means no limit. With 1000, reaching row 1001 logs the
                // count and returns normally, keeping the first 1000 rows.
                if (ReportInitPathFactory.RESULTSET_BIG_RECORD != 0 &&
                    ReportInitPathFactory.RESULTSET_BIG_RECORD < i) {
                    AutorunLog.log("record num:" + i +
                                   "  RESULTSET_BIG_RECORD=" +
                                   ReportInitPathFactory.RESULTSET_BIG_RECORD);
                    return;
                }
                //init record
                record = new ImportRecord();
                for (int k = 1; k <= rsmt.getColumnCount(); k++) {
                    String columnName = rsmt.getColumnName(k);
                    columnName = columnName.toLowerCase();
                    String value = null;
                    // The definition comes from the first pass; columns whose names differ only by
                    // case share the single definition that was inserted last.
                    FieldDefinition f = (FieldDefinition)
                                               this.fieldMap.get(columnName);
                    // Values whose field type reports bin.hex are Base64-encoded according to the
                    // field's binary, text or CLOB flag; all other values are read with getString.
                    if (f.getFieldtype().equalsIgnoreCase("bin.hex")) {
                        if (f.isBinary()) {
                            InputStream instream = rs.getBinaryStream(k);
                            value = this.encodeBase64Stream(instream);
                        }
                        else if (f.isText()) {
                            value = rs.getString(k);
                            //converter charname
                            value = ByteTransform.CodeTran(value,
                                this.sourceCharset,
                                this.targetCharset);

                            if (value == null) {
                                value = "";
                            }
                            value = encodeBase64String(value);
                        }
                        else if (f.isClob()) {
                            Reader instream = rs.getClob(k).getCharacterStream();
                            value = encodeBase64Reader(instream);
                            if (value == null) {
                                value = "";
                            }
                        }
                        //remove trailing line break
                        if (value != null && value.length() > 2) {
                            if (value.endsWith("\r\n")) {
                                value = value.substring(0, value.length() - 2);
                            }
                            else if (value.endsWith("\n") ||
                                     value.endsWith("\r")) {
                                value = value.substring(0, value.length() - 1);
                            }
                        }
                    }
                    else {
                        value = rs.getString(k);
                    }
                    try {
                        if (f != null) {
                            // Null database values become "" for string and "0" for integer or
                            // float. Other types stay null, so the record gets no value for that
                            // column.
                            if (value == null) {
                                if (f.getFieldtype().equalsIgnoreCase("string")) {
                                    value = "";
                                }
                                else if (f.getFieldtype().equalsIgnoreCase(
                                        "integer")) {
                                    value = "0";
                                }
                                else if (f.getFieldtype().equalsIgnoreCase(
                                        "float")) {
                                    value = "0";
                                }
                            }
                            else {
                                if (f.getFieldtype().equalsIgnoreCase(
                                        "datetime") ||
                                    f.getFieldtype().equalsIgnoreCase("date")) {
                                    // Date and datetime text has its spaces passed through
                                    // replaceSeparator with "T".
                                    value = ByteTransform.replaceSeparator(
                                        value, " ", "T");
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        // Any error while applying these defaults blanks the value rather than
                        // failing the row.
                        value = "";
                    }
                    // Every value, encoded or not, goes through the primary charset conversion and
                    // then normalizeValue before it is stored.
                    value = ByteTransform.CodeTran(value, this.sourceCharset,
                        this.targetCharset);
                    value = ByteTransform.normalizeValue(value);

                    if (value != null) {
                        record.setFieldValue(columnName, value);
                        // A value that is still null is skipped, so it neither sets the field nor
                        // widens it.
                        updateFieldWidth(columnName, value.getBytes().length);
                    }
                }
                // The change hook gets this source and the built record, and may return a
                // different record; widths are then rechecked because the hook may have changed
                // values.
                if (this.recordChange != null) {
                    this.recordChange.DataEngine = this;
                    this.recordChange.setRecord(record);
                    this.recordChange.ChangRecord();
                    record = this.recordChange.getRecord();
                    this.updateFieldWidths(record);
                }
                // insertRecord appends the record and measures every field once more.
                this.insertRecord(record);
            }
        }
        catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * 是否有权限取数据 boolean 有权限取数据
     * @return boolean 有权限取数据
     */
    private boolean isDataOutput() {
        // False only when licenseState is 3; it gates execSQL's query, SourceDataToXml, and which
        // SQL text SourceToXml writes.
        return this.licenseState != 3;
    }

    /**
     *
     * 是否为存储过程
     * @return is Proc
     */
    private boolean isTypeOne() {
        return this.type == 1;
    }

    /**
     * createDbConn
     *
     * @return DBConnFace
     */
    private DBConnFace createDbConn() {
        DBConnFace retConn = null;
        // The factory class named in the configuration needs a public no-argument constructor; any
        // failure returns null, which execSQL reports as a missing connection factory.
        String CONNECT_CLASS = ReportInitPathFactory.CONNECT_FACTORY_CLASS;
        try {
            Class connObj = Class.forName(CONNECT_CLASS);
            Object o = connObj.newInstance();
            retConn = (DBConnFace) o;

        }
        catch (Exception e) {
            return null;
        }
        return retConn;

    }

    /**
     * 执行SQL语句取SQL源数据
     *
     * @param reportParams ReportsParamsFace 对于存储过程父报表需要的参数值
     */
    public void execSQL(SysReportsParamsFace reportParams) throws Exception {
        // An empty statement is rejected even when the source is already loaded, since this check
        // runs before the execSQL flag is read.
        if (this.sqlString == null || this.sqlString.length() <= 0) {
            throw new Exception("Can not run a empty storage procedure!");
        }
        // already executed
        if (this.execSQL) {
            return;
        }
        //create dbconnec
        DBConnFace dbconn = createDbConn();
        this.params = reportParams;
        // The flag is set before running and cleared in the catch, so a failed run can be retried
        // while a successful one is never repeated.
        this.execSQL = true;

        ResultSet rs = null;
        ProcedureExecutor procedureExec = null;
        Connection conn = null;
        try {
            procedureExec = new ProcedureExecutor();
            //set alt encoding
            procedureExec.setCharset(this.altSourceCharset,
                                     this.altTargetCharset);
            procedureExec.procName = this.sqlString;
            procedureExec.reportParams = this.params;
            procedureExec.queryTimeout = this.queryTimeOut;
            procedureExec.paramReader = this.config;
            procedureExec.isProcedure = this.isTypeOne();
            // getSql builds the statement that is actually run; lastSql keeps the declared form,
            // which is logged and later used by SourceToXml.
            String procString = procedureExec.getSql();
            this.sqlOriginal = procedureExec.lastSql;

            if (AutorunLog.enabled) {
                AutorunLog.log("Prepareing SQL:");
                AutorunLog.log("=====================SQL=====================");
                AutorunLog.log(this.sqlOriginal);
                if (AutorunLog.verbose) {
                    AutorunLog.log("              ================               ");
                    AutorunLog.log(procString);
                }
                AutorunLog.log("=====================SQL=====================");
            }

            if (AutorunLog.enabled)
                AutorunLog.log("Datasource coding:" +
                               this.sourceCharset + " ->" + this.targetCharset);
            // When output is not allowed, the call returns with execSQL true and no rows, before
            // any connection is taken.
            if (!this.isDataOutput()) {
                if (AutorunLog.enabled)
                    AutorunLog.log("successful to run,already output data.");
                return;
            }

            if (dbconn == null)
                throw new Exception(
                    "There is not active database connect factory,set it in file:sys_report.properties!");

            // A connection is asked for only when the license manager has maxReports: first by
            // connection name, then by source key plus name.
            if (licenseManager.maxReports != null) {
                conn = dbconn.getConnection(this.connectionName);
                if (conn == null) {
                    conn = dbconn.getConnection(this.dataSourceKey,
                                                this.connectionName);
                }
            }
            if (conn == null)
                throw new Exception("Can not get database connection!");
            procedureExec.connection = conn;
            DatabaseMetaData dmd = conn.getMetaData();
            String myDBProduct = dmd.getDatabaseProductName().toLowerCase();
            rs = null;

            if (AutorunLog.verbose) AutorunLog.log("Prepareing operate database:" + myDBProduct);
            // A nonzero license state throws after a connection has been taken; the catch below
            // then frees it. Both branches throw the same message.
            if (this.licenseState != 0) {
                if (licenseManager.maxReports != null) {
                    throw new Exception(
                        "Softdog check error:check your softdog setting please,can not find softdog!");
                }
                else {
                    throw new Exception(
                        "Softdog check error:check your softdog setting please,can not find softdog!");
                }
            }
            // The lowercased product name is matched by substring in this order and the first
            // match wins; SQL Server and unknown products both use runCallableFallback.
            if (myDBProduct.indexOf("oracle") != -1) {
                rs = procedureExec.runQuery();
            }
            else if (myDBProduct.indexOf("postgres") != -1) {
                rs = procedureExec.runCallable();
            }
            else if (myDBProduct.indexOf("interbase") != -1) {
                rs = procedureExec.runCallableAlt();
            }
            else if (myDBProduct.indexOf("sql server") != -1) {
                rs = procedureExec.runCallableFallback();
            }
            else if (myDBProduct.indexOf("mysql") != -1) {
                rs = procedureExec.runCallableDirect();
            }
            else if (myDBProduct.indexOf("db2") != -1) {
                rs = procedureExec.runCallableSimple();
            }
            else if (myDBProduct.indexOf("sybase") != -1) {
                rs = procedureExec.runCallableSybase();
            }
            else {
                rs = procedureExec.runCallableFallback();
            }

            try {
                if (AutorunLog.enabled)
                    AutorunLog.log(
                        "Successful to run,prepareing output data.");
                this.readResultSet(rs);
                if (AutorunLog.enabled)
                    AutorunLog.log("Successful to output data.");
            }
            catch (Exception ex1) {
                throw new Exception(ex1.getMessage());
            }
            //close procedure
            procedureExec.closeResources();
            dbconn.freeConnection(this.connectionName,conn);
            dbconn.freeConnection(this.dataSourceKey,
                                  this.connectionName, conn);


        }
        catch (Exception ex) {
            // Clears the flag, releases the same resources as the success path, and rethrows with
            // only the message.
            this.execSQL = false;
            if (procedureExec != null) {
                procedureExec.closeResources();
            }
            if (dbconn != null) {
                //clean resource
                dbconn.freeConnection(this.connectionName, conn);
                dbconn.freeConnection(this.dataSourceKey,
                                      this.connectionName, conn);
            }
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * 生成STANDARD XML存储
     * StringBuffer
     * @return StringBuffer
     */
    private StringBuffer FieldstoXml() throws Exception {
        // Fields come out in HashMap order, so their order is not fixed; a value that is not a
        // field definition adds an empty line.
        StringBuffer buf = new StringBuffer("<METADATA><FIELDS>\n");

        Iterator it = this.fieldMap.values().iterator();
        Object o = null;
        String fieldXml = "";
        while (it.hasNext()) {
            o = it.next();
            if (o instanceof DataSourceFieldFace)
                fieldXml = ( (DataSourceFieldFace) o).toXml();
            else
                fieldXml = "";
            buf.append(fieldXml);
            buf.append("\n");
        }
        buf.append("</FIELDS><PARAMS/></METADATA>");
        buf.append("\n");
        return buf;
    }

    /**
     * 生成STANDARD XML存储
     * 以Memo形式存储
     * @param out details transportation
     */
    private void RecordstoXml(OutputStream out) throws Exception {
        // Rows are written one by one to the stream in the default report encoding, so the whole
        // row set is never built as one string.
        String srccharset = ReportInitPathFactory.REPORT_ENCODE_DEFAULT;
        if (srccharset == null || srccharset.length() <= 0) {
            srccharset = "GB2312";
        }

        String topXml = "<ROWDATA>";
        out.write(topXml.getBytes(srccharset));

        Iterator it = this.records.iterator();
        String recordXml = "";
        Object o = null;
        if (AutorunLog.verbose) AutorunLog.log("==========Out Data Begin=============");
        while (it.hasNext()) {
            o = it.next();
            if (o instanceof DataSourceRecordFace)
                recordXml = ( (DataSourceRecordFace) o).toXml();
            else
                recordXml = "";
            topXml = recordXml;
            out.write(topXml.getBytes(srccharset));
            if (AutorunLog.verbose) AutorunLog.log(topXml);
        }
        if (AutorunLog.verbose) AutorunLog.log("==========Out Data   End=============");
        topXml = "</ROWDATA>";
        out.write(topXml.getBytes(srccharset));
    }

    /**
     * 取得XML格式的数据
     *
     * @param out OutputStream 数据输出流
     * @return boolean
     */
    public boolean SourceDataToXml(OutputStream out) throws Exception {
        // Returns false and writes nothing when output is blocked.
        if (!this.isDataOutput()) {
            return false;
        }
        String srccharset = ReportInitPathFactory.REPORT_ENCODE_DEFAULT;
        if (srccharset == null || srccharset.length() <= 0) {
            srccharset = "GB2312";
        }
        // loaded from an XML file: write the buffered content as is
        if (this.loadMode == 2) {
            if (this.xmlBuffer != null) {
                out.write(this.xmlBuffer.toString().getBytes(srccharset));
            }
            return true;
        }
        //set top
        this.xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\"" +
                                          srccharset +
                                          "\" standalone=\"yes\"?>");
        this.xmlBuffer.append("<DATAPACKET Version=\"2.0\">\n");

        //set fields
        StringBuffer fieldBuffer = new StringBuffer("");
        fieldBuffer.append(this.FieldstoXml().toString());
        fieldBuffer.append("\n");
        this.xmlBuffer.append(fieldBuffer);
        // The header and field metadata are written first and the buffer is reset, so the rows can
        // follow straight from RecordstoXml, then the closing tag.
        out.write(this.xmlBuffer.toString().getBytes(srccharset));
        this.xmlBuffer = new StringBuffer("");
        //set records
        this.RecordstoXml(out);
        //write buff
        this.xmlBuffer.append("</DATAPACKET>");

        out.write(this.xmlBuffer.toString().getBytes(srccharset));
        if (AutorunLog.enabled)
            AutorunLog.log("Successful to output data to :OutputStream");
        return true;
    }

    /**
     * 取得表达成XML格式的数据定义
     *
     * @return StringBuffer 数据定义
     */
    public StringBuffer SourceToXml() {

        String srccharset = ReportInitPathFactory.REPORT_ENCODE_DEFAULT;
        if (srccharset == null || srccharset.length() <= 0) {
            srccharset = "GB2312";
        }
        // SourceName, SourceInstanceName, Type and ParentSourceName are written as attributes; a
        // null value is appended as the text "null".
        StringBuffer xmlBuffer = new StringBuffer(
            "<DataSource SourceName=\"");
        xmlBuffer.append(this.sourceName);
        //append data src instance name
        xmlBuffer.append("\" SourceInstanceName=\"");
        xmlBuffer.append(this.getSourceInstanceName());
        //append data src type
        xmlBuffer.append("\" Type=\"");
        xmlBuffer.append(this.type);
        //append parent name
        xmlBuffer.append("\" ParentSourceName=\"");
        xmlBuffer.append(this.parentSourceName);
        xmlBuffer.append("\" >");

        //append sql
        xmlBuffer.append("<SourceDesc>");
        //encode the sql;
        BASE64Encoder encoder = new BASE64Encoder();
        String base64_sql = this.sqlString;
        if (base64_sql == null)
            base64_sql = "";

        // With output allowed the current sqlString is Base64-encoded; otherwise the declared
        // statement is used, and when none was recorded sqlString is stored in its place first.
        // Bytes use the platform default charset.
        if (isDataOutput()) {
            base64_sql = encoder.encodeBuffer(base64_sql.getBytes());
        }
        else {
            if (sqlOriginal == null) sqlOriginal = base64_sql;
            base64_sql = encoder.encodeBuffer(sqlOriginal.getBytes());
        }
        xmlBuffer.append(base64_sql);
        xmlBuffer.append("</SourceDesc>");
        //append detail
        xmlBuffer.append("<MastSource MastSourceName=\"");
        xmlBuffer.append(this.masterSourceName);

        xmlBuffer.append("\" MastIndexName=\"");
        xmlBuffer.append(this.masterIndexName);

        xmlBuffer.append("\" DetailIndexName=\"");
        xmlBuffer.append(this.detailIndexName);
        xmlBuffer.append("\" />");

        //append end
        xmlBuffer.append("</DataSource>");
        return xmlBuffer;

    }

    /**
     * isExecSQL
     *
     * @return boolean
     */
    public boolean isExecSQL() {
        return this.execSQL;
    }

    /**
     * setExecSQL
     *
     * @param execSQL boolean
     */
    public void setExecSQL(boolean execSQL) {
        // Setting false lets the next execSQL run the query again; setting true makes it return
        // without querying.
        this.execSQL = execSQL;
    }

    /**
     * toString
     * @return String
     */
    public String toString() {
        // Lowercases sourceName in place as a side effect; a null or empty name is returned as is.
        if (this.sourceName != null && this.sourceName.length() > 0) {
            this.sourceName = this.sourceName.toLowerCase();
        }
        return this.sourceName;
    }

    /**
     * getDataSourceExpandClass
     * 取得用户数据源扩张类(用户可通过扩张数据源实现自己的数据协议)
     *
     * @return DataSourceUserExpand 用户数据源扩张类
     */
    public DataSourceUserExpand getDataSourceExpandClass() {
        return this.dataSourceExpand;
    }

    /**
     * 设置用户数据源扩张类 (用户可通过扩张数据源实现自己的数据协议)
     *
     * @param dataSourceExpand DataSourceUserExpand 用户数据源扩张类
     */
    public void setDataSourceExpandClass(DataSourceUserExpand
                                         dataSourceExpand) {
        this.dataSourceExpand = dataSourceExpand;
    }

    /**
     * setExpandClass
     * @param value String
     */
    public void setExpandClass(String value) {
        if (AutorunLog.verbose) AutorunLog.log("Seting datasource or record expend:"+value);
        // Failures such as a null or unknown class name are ignored and leave both hooks as they
        // were; an object that implements both interfaces fills both.
        try {
            Class connObj = Class.forName(value);
            Object o = connObj.newInstance();
            if (o instanceof DataSourceUserExpand) {
                this.dataSourceExpand = (DataSourceUserExpand) o;
            }
            if (o instanceof ReportRecordChange) {
                this.recordChange = (ReportRecordChange) o;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * setRecordExpand
     * @param value ReportRecordChange
     */
    public void setRecordExpand(ReportRecordChange value) {
        this.recordChange = value;
    }

    /**
     * getRecordExpand
     * @return ReportRecordChange
     */
    public ReportRecordChange getRecordExpand() {
        return this.recordChange;
    }

    /**
     * setChartsetEncode
     *
     * @param sourceName String
     * @param targetName String
     * @param mode int
     */
    public void setChartsetEncode(String sourceName, String targetName,
                                  int mode) {
        // Mode 1 sets the charsets used on every value, mode 2 those passed to ProcedureExecutor;
        // any other mode does nothing.
        if (mode == 1) {
            this.sourceCharset = sourceName;
            this.targetCharset = targetName;
        }
        else if (mode == 2) {
            this.altSourceCharset = sourceName;
            this.altTargetCharset = targetName;
        }
    }

    public String getDatabaseConnectionName() {
        return this.connectionName;
    }

    
    /**
     * Returns the live map keyed by lowercased field names, so changes made by the caller affect
     * later output.
     */
    public HashMap getDataSourceFields() {
        return this.fieldMap;
    }

	
	public int getDataSourceQueryTimeOut() {
		return this.queryTimeOut;
	}

	
	public void setDataSourceQueryTimeOut(int queryTimeOut) {
		// Zero or negative values are ignored, keeping the previous timeout, which starts at 0.
		if (queryTimeOut > 0) this.queryTimeOut = queryTimeOut;
	}

    
    /**
     * Returns the live record list in insertion order, the same order RecordstoXml writes.
     */
    public Vector getDataSourceRecords() {
    	return this.records;
    }
}
