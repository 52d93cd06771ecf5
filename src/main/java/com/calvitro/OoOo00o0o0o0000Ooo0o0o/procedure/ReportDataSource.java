/*
 * Holds one report data source: field definitions keyed by lower-case name and a vector of row
 * records. These are filled from a JDBC ResultSet, which is either passed in or produced by
 * running the configured SQL through SqlQueryRunner, or from a delimited text stream through
 * DelimitedFileLoader; an XML stream is instead kept verbatim as text. As each row arrives, every
 * field's width grows to the longest byte length seen. SourceDataToXml writes the data as a
 * DATAPACKET with METADATA and ROWDATA, or replays the stored XML text, and SourceToXml describes
 * the source with its SQL in Base64. The execSqlDone flag stops a loaded source from running its
 * SQL again, so charsets, timeout and hooks must be set before execSQL or a load.
 */
package com.calvitro.OoOo00o0o0o0000Ooo0o0o.procedure;

import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.StringUtil;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.DataSourceInfo;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.ConnectionFactory;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.util.Log;
import com.calvitro.report.DBConnFace;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.data.DataSourceFieldFace;
import com.calvitro.report.data.DataSourceRecordFace;
import com.calvitro.report.data.ReportRecordChange;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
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

/**
 * Instances are not synchronized, and getDataSourceFields and getDataSourceRecords return the same
 * map and vector held here, so changes made by callers show up in this object.
 */
public class ReportDataSource implements DataSourceFace {
    protected String sourceAlias = null; //资源别名
    /**
     * Keys are kept lower-case because insertField lowercases them, and readResultSet and
     * widenField look fields up by lower-cased column names.
     */
    private HashMap fields = new HashMap(); //KEY=字段别名,VALUE=对象DataSourceFieldFace;
    private Vector records = new Vector(); //加入的对象DataSourceRecordFace;
    private String sqlString = null; //资源SQL
    private String preparedSql = null; //预先编译SQL
    private String sourceName = null; //资源名称
    /**
     * Set to true by every load method and by execSQL before it runs; execSQL returns at once
     * while it is true, and failed loads or queries reset it to false so a retry is possible.
     */
    private boolean execSqlDone = false; //是否执行本SQL语句
    private SysReportsParamsFace sysParams = null; //传入参数接口
    private String sourceInstanceName = ""; //资源实体名称
    private ReportRecordChange recordExpand = null; //行记录自定制处理合并流程
    private DataSourceUserExpand dataSourceExpand = null; //数据源自定制处理合并流程
    /**
     * A value of 3 suppresses data output and opens no connection in execSQL; a value of 1 makes
     * execSQL run the SQL as a procedure.
     */
    private int sourceType = 0; //游标类型,数值含义与DataSourceInfo里的定义相同
    private String parentSourceName = null; //父数据源名称
    private String mastSourceName = ""; //从哪个源游标提取主键值
    private String mastIndexName = ""; //主键索引的名称
    private String detailIndexName = ""; //明细索引的名称
    private DataSourceInfo sourceObject = null; //数据源描述信息
    /**
     * Only value 2 changes output: SourceDataToXml then replays xmlBuffer instead of building XML.
     * Loading from text leaves this unchanged.
     */
    private int loadMode = 0; //加载模式（0:未设定；1：从ResultSet加载；2：从XML文件加载）
    private int fieldCount = 0;
    /**
     * Holds the whole file text after an XML load; otherwise SourceDataToXml reuses it as a
     * scratch buffer for the header and trailer.
     */
    private StringBuffer xmlBuffer = null; //输出缓冲区，用于XML模式
    private int sequence = 1; //顺序号
    /**
     * This pair is set by setChartsetEncode with operator 1 and is applied to every value read
     * from a ResultSet.
     */
    private String sourceCharset = null; //源字符集，用于转换资源输入字符集时用
    private String targetCharset = null; //目的字符集，用于转换资源输入字符集时用
    /**
     * This pair is set by setChartsetEncode with operator 2 and is handed to SqlQueryRunner before
     * the SQL is resolved.
     */
    private String altSourceCharset = null; //源字符集，用于SQL执行时的字符集转换
    private String altTargetCharset = null; //目的字符集，用于SQL执行时的字符集转换
    private ConnectionFactory connectionFactory = null; //数据库连接工厂
    private String databaseConnectionName = "default"; //数据库连接名称
    /**
     * Zero unless setDataSourceQueryTimeOut got a positive value; passed unchanged to the query
     * runner.
     */
    private int queryTimeOut = 0; //查询超时时间
    /**
     * Report name, used as the second lookup key when the connection factory finds nothing by
     * connection name alone.
     */
    private String dataSourceName = null; //报表名称，用于获取数据库连接

    /**
     * 根据数据源描述信息初始化
     */
    public ReportDataSource(String ReportName, DataSourceInfo SourceObject) {
        // With a null description every field keeps its default: sqlString stays null, so execSQL
        // throws, and the connection name stays "default".
        if (SourceObject == null) return;
        dataSourceName = ReportName;
        sourceObject = SourceObject;
        sqlString = SourceObject.getSqlString();
        sourceName = SourceObject.getSourceName();
        sourceInstanceName = SourceObject.getSourceInstanceName();
        // Tries to create the named hook class; if that fails, both hooks stay null without any
        // error.
        setExpandClass(SourceObject.getExpandClassName());
        sourceType = SourceObject.getSourceType();
        parentSourceName = SourceObject.getParentSourceName();
        mastSourceName = SourceObject.getMastSourceName();
        mastIndexName = SourceObject.getMastIndexName();
        detailIndexName = SourceObject.getDetailIndexName();
        databaseConnectionName = SourceObject.getDatabaseConnectionName();
        if (Log.bit2Set) Log.logMessage(new StringBuffer("Initializeing datasource:").append(SourceObject.getSourceName()).toString());
    }

    /**
     * 插入到fields中；
     * 修改字段名：小写
     */
    public void insertField(DataSourceFieldFace iField) {
        // iField and its name must be non-null. Lowercasing makes "Name" and "NAME" the same key,
        // so the later insert wins.
        String fieldAlias = iField.getFieldname();
        fieldAlias = fieldAlias.toLowerCase();
        // Removing before putting has the same effect as overwriting: the old field object, along
        // with any width it had grown to, is dropped.
        DataSourceFieldFace oldField = (DataSourceFieldFace) fields.get(fieldAlias);//判断旧列值是否存在
        if (oldField != null) {
            fields.remove(fieldAlias);
        }
        fields.put(fieldAlias, iField);
    }

    public void insertField(DataSourceFieldFace iField, boolean replace) {
        String fieldAlias = iField.getFieldname();
        fieldAlias = fieldAlias.toLowerCase();
        DataSourceFieldFace oldField = (DataSourceFieldFace) fields.get(fieldAlias);//判断旧列值是否存在
        // With replace false the first definition stored under a name is kept and later ones are
        // ignored.
        if (!replace && oldField != null) return;
        if (oldField != null) {
            fields.remove(fieldAlias);
        }
        fields.put(fieldAlias, iField);
    }

    /**
     * 如果某字段值比定义时大，则修改字段定义中的长度；
     */
    private void widenField(String FieldName, int length) {
        // Lowercased so callers may pass column names in any case; names with no definition are
        // skipped.
        FieldName = FieldName.toLowerCase();
        DataSourceFieldFace field = (DataSourceFieldFace) fields.get(FieldName);
        if (field == null) return;
        int fieldLen = field.getFieldwidth();
        // Width only grows: a field of width 10 becomes 14 for a 14-byte value and stays 10 for a
        // 6-byte value.
        if (length > fieldLen) {
            field.setFieldwidth(length);
        }
    }

    private void widenFieldsForRecord(DataSourceRecordFace iRecord) {
        String FieldName = "";
        String value = "";
        for (Iterator i = fields.keySet().iterator(); i.hasNext();) {  //修改所有字段最大长度;
            FieldName = (String) i.next();
            value = iRecord.getFieldValue(FieldName);
            if (value == null) value = "";
            // Width is counted in bytes of the platform default charset, not in characters, so one
            // non-ASCII character may add 2 or 3. A null value counts as 0.
            widenField(FieldName, value.getBytes().length);
        }
    }

    /**
     * 插入行记录
     */
    public void insertRecord(DataSourceRecordFace iRecord) {
        // Adding the record also widens every defined field to fit that record's values.
        records.add(iRecord);
        widenFieldsForRecord(iRecord);
    }

    /**
     * 获取原始SQL串
     */
    public String getSQLString() {
        return sqlString;
    }

    /**
     * Also renames the source, which changes what toString, SourceToXml and the
     * getSourceInstanceName fallback return.
     */
    public void setSQLString(String SourceName, String value) {
        sourceName = SourceName;
        sqlString = value;
    }

    public void setSQLString(String value) {
        sqlString = value;
    }

    public void setSourceInstanceName(String value) {
        if (value == null) return;
        sourceInstanceName = value;
    }

    /**
     * 获取游标实例名称，表明是哪个游标。
     */
    public String getSourceInstanceName() {
        // Falls back to sourceName when no instance name was given or it is empty.
        if (sourceInstanceName != null && sourceInstanceName.length() > 0) return sourceInstanceName;
        return sourceName;
    }

    /**
     * 直接加载数据源资料
     */
    public void loadFromResultSet(ResultSet queryResult) {
        if (queryResult == null) {
            return;
        } else {
            try {
                // The mode and flag are set before reading. On failure the error is logged, not
                // thrown, and the flag is cleared, but any fields and rows read before the error
                // stay loaded.
                loadMode = 1;
                execSqlDone = true;
                readResultSet(queryResult);
            } catch (Exception error) {
                Log.logMessage(new StringBuffer("Load data error:").append(error).toString());
                execSqlDone = false;
            }
        }
    }

    /**
     * 直接加载数据源资料
     */
    public void loadFromXmlFile(String XmlFileName) {
        if (XmlFileName == null) return;
        try {
            // Errors from opening or reading the file are only logged, so callers get no signal of
            // failure.
            FileInputStream XmlInputStream = new FileInputStream(XmlFileName);
            loadFromXmlFile(XmlInputStream);
            XmlInputStream.close();
        } catch (Exception error) {
            Log.logMessage(new StringBuffer("Load data error:").append(error).toString());
        }
    }

    /**
     * 直接加载存贮流文件
     */
    public void loadFromXmlFile(InputStream XmlInputStream) throws Exception {
        try {
            loadMode = 2;
            execSqlDone = true;
            // The stream is stored as text, not parsed into fields or records; each line is
            // re-joined with "\n", whatever line ending the file used.
            xmlBuffer = new StringBuffer("");
            String coding = ReportInitPathFactory.xmlEncoding;
            // An empty or missing configured encoding falls back to GB2312; the same default is
            // used when writing XML.
            if (coding == null || coding.length() <= 0) coding = "GB2312";
            BufferedReader reader = new BufferedReader(new InputStreamReader(XmlInputStream, coding));
            String line = null;
            while ((line = reader.readLine()) != null)
                xmlBuffer.append(line).append("\n");
            reader.close();
        } catch (Exception error) {
            // Only the message of the cause is kept in the new exception.
            throw new Exception(new StringBuffer("Load data error:").append(error).toString());
        }
    }

    /**
     * 直接加载数据源资料
     */
    public void loadFromTextFile(String TextFileName, String separator) {
        if (TextFileName == null) return;
        try {
            FileInputStream InputStream = new FileInputStream(TextFileName);
            loadFromTextFile(InputStream, separator);
            InputStream.close();
        } catch (Exception error) {
            error.printStackTrace();
            Log.logMessage( new StringBuffer("Load data error:").append(error).toString());
        }
    }

    /**
     * 直接加载存贮流文件
     */
    public void loadFromTextFile(InputStream InputStream, String separator) throws Exception {
        try {
            // The loader receives this data source; the flag is set before loading and is not
            // cleared if loading throws.
            DelimitedFileLoader loader = new DelimitedFileLoader(separator, this);
            execSqlDone = true;
            loader.loadStream(InputStream);
        } catch (Exception error) {
            throw new Exception(new StringBuffer("Load data error:").append(error).toString());
        }
    }

    /**
     * Plain accessors; the sequence number is not used elsewhere in this class.
     */
    public int getSequence() {
        return sequence;
    }

    public void setSequence(int iValue) {
        sequence = iValue;
    }

    /**
     * Reads the whole stream into memory and Base64-encodes it with sun.misc.BASE64Encoder, whose
     * encodeBuffer breaks output into lines ending with a line terminator. Returns null for a null
     * stream and an empty string if encoding throws.
     */
    private String encodeBase64(InputStream inStream) {
        if (inStream == null) return null;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        String temp = "";
        try {
            sun.misc.BASE64Encoder encoder = new sun.misc.BASE64Encoder();
            encoder.encodeBuffer(inStream, outStream);
            temp = outStream.toString();
        } catch (Exception ex) {
        } finally {
            try {
                outStream.close();
            } catch (Exception ex) {
            }
        }
        return temp;
    }

    private void readResultSet(ResultSet queryResult) throws Exception {
        //  先处理字段定义

        if (queryResult == null) {
            // Reached when a query runner returned no result set.
            throw new Exception("Can not get deferent result,check your program please!");
        }
        ResultSetMetaData resultMeta = null;
        try {
            int i, k;
            resultMeta = queryResult.getMetaData();
            // First pass: one field definition per column, named by the lower-cased column name so
            // the row pass below finds it again.
            for (i = 1; i <= resultMeta.getColumnCount(); i++) {
                k = resultMeta.getColumnType(i);
                String stype = "";
                String colname = "";
                String fieldType = "";
                colname = resultMeta.getColumnName(i).toLowerCase();
                switch (k) {
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                        // NUMERIC and DECIMAL are both treated as float with width -1, so their
                        // width comes only from the values later read.
                        fieldType = "float";
                        insertField(new FieldDefinition(colname, fieldType, -1, null));
                        break;
                    case Types.FLOAT:
                    case Types.DOUBLE:
                        insertField(new FieldDefinition(colname, "float", -1, null));
                        break;
                    case Types.INTEGER:
                        insertField(new FieldDefinition(colname, "integer", -1, null));
                        break;
                    case Types.VARCHAR:
                        // VARCHAR width starts at the declared precision, e.g. 50 for VARCHAR(50);
                        // drivers that report 0 or less get 4.
                        int l = resultMeta.getPrecision(i);
                        if (l <= 0) l = 4;
                        insertField(new FieldDefinition(colname, "String", l, null));
                        break;
                    case Types.DATE:
                        insertField(new FieldDefinition(colname, "datetime", -1, null));
                        break;
                    case Types.TIME:
                        insertField(new FieldDefinition(colname, "datetime", -1, null));
                        break;
                    case Types.TIMESTAMP:
                        insertField(new FieldDefinition(colname, "datetime", -1, null));
                        break;
                    case Types.BINARY:
                    case Types.VARBINARY:
                    case Types.LONGVARBINARY:
                    case Types.BLOB:
                        insertField(new FieldDefinition(colname, "Binary", -1, null));
                        break;
                    case Types.CLOB:
                        insertField(new FieldDefinition(colname, "Text", -1, null));
                        break;
                    default:
                        // Any type not listed, such as CHAR or BIGINT, becomes a "string" field of
                        // width 4.
                        insertField(new FieldDefinition(colname, "string", 4, null));
                        break;
                }
            }
        } catch (SQLException ex) {
            // Rethrown with the message only; the SQL state and vendor code are not carried over.
            throw new SQLException(ex.getMessage());
        }

        //  再处理记录集内容
        int recordNums = 0;
        try {
            DataSourceRecordFace record = null;
            while (queryResult.next()) {
                recordNums++;
                // The row limit is reread for each row; 0 means no limit. With a limit of 1000,
                // reading row 1001 logs and returns normally, leaving 1000 records and no error
                // for the caller.
                int m_bigRecordSet = ReportInitPathFactory.resultSetBigRecord;
                if (m_bigRecordSet != 0 && m_bigRecordSet < recordNums) {
                    Log.logMessage( new StringBuffer("record num:").append(recordNums).append("  RESULTSET_BIG_RECORD=").append(m_bigRecordSet).toString());
                    return;
                }
                record = new FieldMapRecord();
                for (int i = 1; i <= resultMeta.getColumnCount(); i++) {
                    String FieldName = resultMeta.getColumnName(i).toLowerCase();
                    String value = null;
                    DataSourceFieldFace field = (DataSourceFieldFace) fields.get(FieldName);
                    // Fields of type "bin.hex" are read as a binary stream and Base64-encoded; all
                    // other types are read with getString.
                    if (field.getFieldtype().equalsIgnoreCase("bin.hex")) {
                        Object oLOB = queryResult.getBinaryStream(i);
                        value = encodeBase64((InputStream) oLOB);
                        // Removes the line terminator at the end of the encoder output: "\r\n"
                        // first, otherwise a single "\n" or "\r".
                        if (value != null && value.endsWith("\r\n"))
                            value = value.substring(0, value.length() - 2);
                        else if (value != null && (value.endsWith("\n") || value.endsWith("\r")))
                            value = value.substring(0, value.length() - 1);
                    } else
                        value = queryResult.getString(i);
                    // After this block each value is transcoded with the operator-1 charsets and
                    // XML-escaped, then stored and used for widening, so widths count the escaped,
                    // transcoded bytes.
                    try {
                        if (field != null) {
                            // Null defaults: "string" (in any case) and "bin.hex" give "",
                            // "integer" and "float" give "0", and every other type, including
                            // datetime, Text and Binary, gives "1900-01-01".
                            if (value == null) {
                                if (field.getFieldtype().equalsIgnoreCase("string"))
                                    value = "";
                                else if (field.getFieldtype().equalsIgnoreCase("integer"))
                                    value = "0";
                                else if (field.getFieldtype().equalsIgnoreCase("float"))
                                    value = "0";
                                else if (field.getFieldtype().equalsIgnoreCase("bin.hex"))

                                    value = "";
                                else
                                    value = "1900-01-01";
                            } else {
                                // Dates become ISO-like by replacing spaces with "T", e.g.
                                // "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-ddTHH:mm:ss".
                                if (field.getFieldtype().equalsIgnoreCase("datetime") ||
                                        field.getFieldtype().equalsIgnoreCase("date"))
                                    value = StringUtil.replaceAllOccurrences(value, " ", "T");
                            }
                        }
                    } catch (Exception ex) {
                        // Any error while choosing a default turns the value into an empty string.
                        value = "";
                    }
                    //处理字符集转码
                    value = StringUtil.CodeTran(value, sourceCharset, targetCharset);
                    //进行XML转义处理
                    value = StringUtil.escapeXml(value);
                    //加入记录集合内部处理
                    record.setFieldValue(FieldName, value);
                    //调整字段最大长度定义；
                    widenField(FieldName, value.getBytes().length);
                }
                // The record hook gets this engine and the built record, may change or replace it,
                // and the returned record is the one stored; widths are checked again because the
                // hook may lengthen values.
                if (recordExpand != null) {
                    recordExpand.DataEngine = (DataSourceFace) this;
                    recordExpand.setRecord(record);
                    //记录集处理扩展
                    recordExpand.ChangRecord();
                    record = recordExpand.getRecord();
                    //调整字段最大长度定义；
                    widenFieldsForRecord(record);
                }
                // insertRecord widens the fields once more from the final record before it is
                // stored.
                insertRecord(record);
            }
        } catch (Exception ex) {
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * 类型为3的数据源不输出数据；
     */
    private boolean canOutput() {
        // Type 3 sources run their SQL preparation but write no data.
        return (sourceType != 3);
    }

    /**
     * 是否存贮过程调用
     */
    private boolean isResultSetMode() {
        // Type 1 makes the query runner treat the SQL as a procedure call.
        return (sourceType == 1);
    }

    /**
     * 创建数据库连接
     */
    private DBConnFace createConnectionFace() {
        // Any failure, such as a null or unknown class name or a class that is not a DBConnFace,
        // yields null; execSQL then throws only when it needs a connection.
        String ClassName = ReportInitPathFactory.dbConnFactoryClassName;
        try {
            Class ClassInstance = Class.forName(ClassName);
            Object ClassObject = ClassInstance.newInstance();
            return (DBConnFace) ClassObject;
        } catch (Exception eh) {
            return null;
        }
    }

    public void execSQL(SysReportsParamsFace params) throws Exception {
        String onlySQL;
        String sqlType;
        // Checked before the done flag, so a source with no SQL throws even if it was already
        // loaded.
        if (sqlString == null || sqlString.length() <= 0)
            throw new Exception("Can not run a empty storage procedure!");
        // A second call after a successful run or load does nothing, so params from later calls
        // are ignored.
        if (execSqlDone) return;
        DBConnFace dbConnectionFactory = createConnectionFace();
        sysParams = params;
        // Set before the work starts so the SQL is not run again during this call; the catch below
        // clears it on failure.
        execSqlDone = true;
        SqlQueryRunner dbServiceRunner = null;
        Connection dbSqlConnection = null;
        try {
            dbServiceRunner = new SqlQueryRunner();
            dbServiceRunner.setCodeConversion(altSourceCharset, altTargetCharset);
            dbServiceRunner.procName = sqlString;
            dbServiceRunner.reportParams = sysParams;
            dbServiceRunner.queryTimeout = queryTimeOut;
            dbServiceRunner.paramCursor = sourceObject;
            dbServiceRunner.isProcedure = isResultSetMode();
            // The resolved SQL is only logged here; the runner's raw SQL is kept so SourceToXml
            // can show it for sources that output no data.
            onlySQL = dbServiceRunner.resolveSql();
            preparedSql = dbServiceRunner.rawSql;
            if (Log.bit2Set) {
                Log.logMessage( "Prepareing SQL:");
                Log.logMessage( "=====================SQL=====================");
                Log.logMessage( preparedSql);
                if (Log.bit3Set) {
                    Log.logMessage( "              ================               ");
                    Log.logMessage( onlySQL);
                }
                Log.logMessage( "=====================SQL=====================");
            }
            if (Log.bit2Set) {
                Log.logMessage( new StringBuffer("Datasource coding:").append(sourceCharset).append(" ->").append(targetCharset).toString());
            }
            // Type 3 stops here: no connection is opened and the flag stays true.
            if (!canOutput()) {
                if (Log.bit2Set) {
                    Log.logMessage( "successful to run,already output data.");
                }
                return;
            }
            if (dbConnectionFactory == null)
                throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");
            // Looks up the connection by its name first, then by report name plus connection name.
            dbSqlConnection = dbConnectionFactory.getConnection(databaseConnectionName);
            if (dbSqlConnection == null)
                dbSqlConnection = dbConnectionFactory.getConnection(dataSourceName, databaseConnectionName);
            if (dbSqlConnection == null)
                throw new Exception("Can not get database connection!");
            dbServiceRunner.connection = dbSqlConnection;
            DatabaseMetaData metaData = dbSqlConnection.getMetaData();
            // The lower-cased product name picks the runner call by substring, and the first match
            // wins. For example, "PostgreSQL" contains "postgres" and uses executeProcedure;
            // unknown products share executeGenericCall with SQL Server.
            sqlType = metaData.getDatabaseProductName().toLowerCase();
            ResultSet queryResult = null;
            if (Log.bit3Set)
                Log.logMessage( new StringBuffer("Prepareing operate database:").append(sqlType).toString());
            if (sqlType.indexOf("oracle") != -1)
                queryResult = dbServiceRunner.executeQuery();
            else if (sqlType.indexOf("postgres") != -1)
                queryResult = dbServiceRunner.executeProcedure();
            else if (sqlType.indexOf("interbase") != -1)
                queryResult = dbServiceRunner.executeFunction();
            else if (sqlType.indexOf("sql server") != -1)
                queryResult = dbServiceRunner.executeGenericCall();
            else if (sqlType.indexOf("mysql") != -1)
                queryResult = dbServiceRunner.executeOutCall();
            else if (sqlType.indexOf("db2") != -1)
                queryResult = dbServiceRunner.executeSimpleCall();
            else if (sqlType.indexOf("sybase") != -1)
                queryResult = dbServiceRunner.executeStoredCall();
            else
                queryResult = dbServiceRunner.executeGenericCall();
            try {
                if (Log.bit2Set)
                    Log.logMessage( "Successful to run,prepareing output data.");
                readResultSet(queryResult);
                if (Log.bit2Set) {
                    Log.logMessage( "Successful to output data.");
                }
            } catch (Exception ex) {
                // Only the message is kept when rethrowing read errors.
                throw new Exception(ex.getMessage());
            }
            // Runner resources are closed first, then the connection is handed back through both
            // factory overloads, matching the two lookup styles used above.
            dbServiceRunner.closeResources();
            dbConnectionFactory.freeConnection(databaseConnectionName, dbSqlConnection);
            dbConnectionFactory.freeConnection(dataSourceName, databaseConnectionName, dbSqlConnection);
        } catch (Exception err) {
            // On failure the flag is cleared so a later call can retry, and resources are released
            // before rethrowing. Rows read before the error stay in records.
            execSqlDone = false;
            if (dbServiceRunner != null)
                dbServiceRunner.closeResources();
            if (dbConnectionFactory != null) {
                dbConnectionFactory.freeConnection(databaseConnectionName, dbSqlConnection);
                dbConnectionFactory.freeConnection(dataSourceName, databaseConnectionName, dbSqlConnection);
            }
            throw new Exception(err.getMessage());
        }
    }

    private StringBuffer FieldstoXml() throws Exception {
        // Fields are written in HashMap iteration order, not column order, followed by an empty
        // PARAMS element.
        StringBuffer strxml = new StringBuffer("<METADATA><FIELDS>\n");
        String temp = "";
        Object onlyField = null;
        for (Iterator it = fields.values().iterator(); it.hasNext();) {
            onlyField = it.next();
            if (onlyField instanceof DataSourceFieldFace)
                temp = ((DataSourceFieldFace) onlyField).toXml();
            else
                temp = "";
            strxml.append(temp);
            strxml.append("\n");
        }
        strxml.append("</FIELDS><PARAMS/></METADATA>");
        strxml.append("\n");
        return strxml;
    }

    /**
     * Rows are written straight to the stream in the configured encoding, one toXml string per
     * record; when bit 3 is set each row is also logged.
     */
    private void RecordstoXml(OutputStream tagStream) throws Exception {
        String temp = "";
        String rowXml = "";
        Object rowRecord = null;
        String coding = ReportInitPathFactory.xmlEncoding;
        if (coding == null || coding.length() <= 0) coding = "GB2312";
        temp = "<ROWDATA>";
        tagStream.write(temp.getBytes(coding));
        if (Log.bit3Set) {
            Log.logMessage( "==========Out Data Begin=============");
        }
        for (Iterator it = records.iterator(); it.hasNext();) {
            rowRecord = it.next();
            if (rowRecord instanceof DataSourceRecordFace)
                rowXml = ((DataSourceRecordFace) rowRecord).toXml();
            else
                rowXml = "";
            temp = rowXml;
            tagStream.write(temp.getBytes(coding));
            if (Log.bit3Set) Log.logMessage(temp);
        }
        if (Log.bit3Set) {
            Log.logMessage( "==========Out Data   End=============");
        }
        temp = "</ROWDATA>";
        tagStream.write(temp.getBytes(coding));
    }

    public boolean SourceDataToXml(OutputStream tagStream) throws Exception {
        // Type 3 sources write nothing and report false.
        if (!canOutput()) return false;
        String coding = ReportInitPathFactory.xmlEncoding;
        if (coding == null || coding.length() <= 0) coding = "GB2312";
        // After an XML load the stored text is written unchanged, and true is returned even when
        // nothing was stored.
        if (loadMode == 2) {
            if (xmlBuffer != null) {
                tagStream.write(xmlBuffer.toString().getBytes(coding));
            }
            return true;
        }
        // The encoding named in the XML declaration is the same one used to turn every part into
        // bytes.
        xmlBuffer = new StringBuffer(new StringBuffer("<?xml version=\"1.0\" encoding=\"").append(coding).append("\" standalone=\"yes\"?>").append("<DATAPACKET Version=\"2.0\">\n").toString());
        StringBuffer xml = new StringBuffer("");
        xml.append(FieldstoXml().toString());
        xml.append("\n");
        xmlBuffer.append(xml);
        //输出流中需要先写XML头文件
        tagStream.write(xmlBuffer.toString().getBytes(coding));
        //ROWDATA直接写到输出流，不进行缓存处理
        xmlBuffer = new StringBuffer("");
        // Rows are not buffered, so memory use does not grow with row count; xmlBuffer is then
        // reused for the closing tag.
        RecordstoXml(tagStream);
        // After this, xmlBuffer holds only the closing tag, not the full document.
        xmlBuffer.append("</DATAPACKET>");
        tagStream.write(xmlBuffer.toString().getBytes(coding));
        if (Log.bit2Set) {
            Log.logMessage( "Successful to output data to :OutputStream");
        }
        return true;
    }

    /**
     * Attribute values are appended as they are, so a null parent name appears as the text "null".
     */
    public StringBuffer SourceToXml() {
        String coding = ReportInitPathFactory.xmlEncoding;
        if (coding == null || coding.length() <= 0) coding = "GB2312";
        StringBuffer xml = new StringBuffer("<DataSource ");
        xml.append("SourceName=\"");
        xml.append(sourceName);
        xml.append("\" ");
        xml.append("SourceInstanceName=\"");
        xml.append(getSourceInstanceName());
        xml.append("\" ");
        xml.append("Type=\"");
        xml.append(sourceType);
        xml.append("\" ");
        xml.append("ParentSourceName=\"");
        xml.append(parentSourceName);
        xml.append("\" >");
        xml.append("<SourceDesc>");
        sun.misc.BASE64Encoder base = new sun.misc.BASE64Encoder();
        String temp = sqlString;
        if (temp == null) temp = "";
        // Output sources encode the original SQL. Others encode the SQL prepared by execSQL, or
        // the original SQL if execSQL never prepared it; bytes use the platform default charset.
        if (canOutput())
            temp = base.encodeBuffer(temp.getBytes());
        else {
            // The fallback is stored in preparedSql, so later calls reuse it.
            if (preparedSql == null) preparedSql = temp;
            //不输出数据时，输出替换参数后的SQL语句
            temp = base.encodeBuffer(preparedSql.getBytes());
        }
        xml.append(temp);
        xml.append("</SourceDesc>");
        //主键取值来源
        xml.append("<MastSource ");
        xml.append("MastSourceName=\"");
        xml.append(mastSourceName);
        xml.append("\" ");
        xml.append("MastIndexName=\"");
        xml.append(mastIndexName);
        xml.append("\" ");
        xml.append("DetailIndexName=\"");
        xml.append(detailIndexName);
        xml.append("\" ");
        xml.append("/>");
        xml.append("</DataSource>");
        return xml;
    }

    public boolean isExecSQL() {
        return execSqlDone;
    }

    public void setExecSQL(boolean iValue) {
        execSqlDone = iValue;
    }

    /**
     * 获取资源的名称,小写;
     */
    public String toString() {
        // Lowercases the stored sourceName itself, so after any toString call SourceToXml and
        // getSourceInstanceName also see the lower-case name.
        if (sourceName != null && sourceName.length() > 0) {
            sourceName = sourceName.toLowerCase();
        }
        return sourceName;
    }

    public DataSourceUserExpand getDataSourceExpandClass() {
        return dataSourceExpand;
    }

    public void setDataSourceExpandClass(DataSourceUserExpand iValue) {
        dataSourceExpand = iValue;
    }

    /**
     * One class may implement both hook types and fill both slots. A null or unknown name, or a
     * class with no usable no-argument constructor, is ignored and leaves the current hooks
     * unchanged.
     */
    public void setExpandClass(String ClassName) {
        if (Log.bit3Set) {
            Log.logMessage( new StringBuffer("Seting datasource or record expend:").append(ClassName).toString());
        }
        try {
            Class ClassInstance = Class.forName(ClassName);
            Object ClassObject = ClassInstance.newInstance();
            if (ClassObject instanceof DataSourceUserExpand) {
                dataSourceExpand = (DataSourceUserExpand) ClassObject;
            }
            if (ClassObject instanceof ReportRecordChange) {
                recordExpand = (ReportRecordChange) ClassObject;
            }
        } catch (Exception eh) {
        }
    }

    public void setRecordExpand(ReportRecordChange iValue) {
        recordExpand = iValue;
    }

    public ReportRecordChange getRecordExpand() {
        return recordExpand;
    }

    /**
     * Operator 1 sets the charsets for values read from result sets, operator 2 those handed to
     * the query runner; any other operator changes nothing.
     */
    public void setChartsetEncode(String SourceCharset, String TargetCharset, int operator) {
        if (operator == 1) {
            sourceCharset = SourceCharset;
            targetCharset = TargetCharset;
        } else if (operator == 2) {
            altSourceCharset = SourceCharset;
            altTargetCharset = TargetCharset;
        }
    }

    public String getDatabaseConnectionName() {
        return databaseConnectionName;
    }

    /**
     * Returns the live map, so callers can add or replace definitions in place.
     */
    public HashMap getDataSourceFields() {
        return fields;
    }

    public int getDataSourceQueryTimeOut() {
        return queryTimeOut;
    }

    public void setDataSourceQueryTimeOut(int value) {
        // Zero or negative values are ignored and the previous timeout is kept.
        if (value > 0)
            queryTimeOut = value;
    }

    /**
     * Returns the live vector of records, in insertion order.
     */
    public Vector getDataSourceRecords(){
        return records;
    }
}
