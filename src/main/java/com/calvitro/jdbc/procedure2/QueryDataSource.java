/*
 * Holds one report data source: field descriptors keyed by lower-case name plus a list of records.
 * It is filled by one of four routes: running the configured SQL over a database connection,
 * reading a JDBC result set, keeping an XML file verbatim, or handing a text stream to
 * DataImporter. execSQL gets a DBConnFace from the factory class named in ReportInitPathFactory,
 * picks a QueryExecutor method by the database product name, and passes the result set to
 * readResultSet. readResultSet builds fields from the column metadata and turns each column value
 * into text. SourceDataToXml and SourceToXml then write the data, or the SQL and master-detail
 * links, as XML in the configured data charset. The sqlExecuted flag is set by every loader, and
 * once it is true execSQL does nothing.
 */
package com.calvitro.jdbc.procedure2;

import com.calvitro.autorun.config.DataSourceDefinition;
import com.calvitro.autorun.config.SoftdogReportManager;
import com.calvitro.autorun.model.ByteArrayUtils;
import com.calvitro.jdbc.log.ReportLogger;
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
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import sun.misc.BASE64Encoder;

public class QueryDataSource
    implements DataSourceFace, Serializable
{

    public QueryDataSource(String connectionKey,DataSourceDefinition ds)
    {
        // Every field is reset to its default first, so a null definition still leaves a usable,
        // empty source with connection name "default" and a null connection key.
        dataSourceName = null;
        fields = new HashMap();
        records = new Vector();
        sqlString = null;
        encodedSqlString = null;
        sourceName = null;
        sqlExecuted = false;
        params = null;
        sourceInstanceName = "";
        recordExpand = null;
        DataSourceExpandClass = null;
        type = 0;
        parentSourceName = null;
        mastSourceName = "";
        mastIndexName = "";
        detailIndexName = "";
        config = null;
        loadMode = 0;
        fieldCount = 0;
        xmlBuffer = null;
        state = 1;
        sourceEncoding = null;
        sourceCharset = null;
        targetEncoding = null;
        targetCharset = null;
        options = null;
        databaseConnectionName = "default";
        queryTimeOut = 0;
        this.connectionKey = null;
        // With no definition, the SQL, names and expand class stay unset, so execSQL will reject
        // this source because the SQL is empty.
        if(ds == null) {
       		return;
       	}
       	// The connection key is only stored when a definition exists; execSQL uses it as the
       	// fallback connection lookup.
       	this.connectionKey = connectionKey;
       	config = ds;
        sqlString = ds.getSqlString();
        sourceName = ds.getSourceName();
        sourceInstanceName = ds.getSourceInstanceName();
        // A failed class load is swallowed inside setExpandClass, so a bad or missing expand class
        // name does not stop construction.
        setExpandClass(ds.getExpandClass());
        type = ds.getType();
        parentSourceName = ds.getParentSourceName();
        mastSourceName = ds.getMastSourceName();
        mastIndexName = ds.getMastIndexName();
        detailIndexName = ds.getDetailIndexName();
        databaseConnectionName = ds.getDatabaseConnectionName();
        if(ReportLogger.debugEnabled)
            ReportLogger.log((new StringBuffer()).append("Initializeing datasource:").append(ds.getSourceName()).toString());
    }

    public void insertField(DataSourceFieldFace field)
    {
        // Field names are stored lower-cased, so "Name" and "NAME" share one entry and a later
        // insert replaces the earlier one.
        String fieldName = field.getFieldname();
        fieldName = fieldName.toLowerCase();
        DataSourceFieldFace obj = (DataSourceFieldFace)fields.get(fieldName);
        if(obj != null)
            fields.remove(fieldName);
        fields.put(fieldName, field);
    }

    public void insertField(DataSourceFieldFace field, boolean isBound)
    {
        String fieldName = field.getFieldname();
        fieldName = fieldName.toLowerCase();
        DataSourceFieldFace existing = (DataSourceFieldFace)fields.get(fieldName);
        // When isBound is false an existing field wins and the new one is dropped; when it is true
        // the new descriptor replaces it, as in the one-argument form.
        if(!isBound && existing != null)
            return;
        if(existing != null)
            fields.remove(fieldName);
        fields.put(fieldName, field);
    }

    private void updateFieldWidth(String fieldName, int width)
    {
        // The name is lower-cased here so callers may pass it in any case and still match the keys
        // written by insertField.
        fieldName = fieldName.toLowerCase();
        DataSourceFieldFace field = (DataSourceFieldFace)fields.get(fieldName);
        // Widths only grow: a field of width 4 given a 6-byte value becomes 6, while a 3-byte
        // value leaves it at 4. Names with no field are ignored.
        if(field != null && width > field.getFieldwidth())
            field.setFieldwidth(width);
    }

    private void updateFieldWidths(DataSourceRecordFace rec)
    {
        // Only names present in the field map are measured, so record values with no matching
        // field do not affect any width.
        for(Iterator firldIter = fields.keySet().iterator(); firldIter.hasNext();)
        {
            String fieldName = (String)firldIter.next();
            String fieldValue = rec.getFieldValue(fieldName);
            // A missing value counts as empty, which measures zero bytes and so never shrinks a
            // width.
            if(fieldValue == null)
                fieldValue = "";
            // Width is measured in bytes of the platform default charset, not in characters, so
            // multi-byte text counts wider than its length.
            updateFieldWidth(fieldName, fieldValue.getBytes().length);
        }

    }

    public void insertRecord(DataSourceRecordFace record)
    {
        // The record is appended first and then measured, so field widths always cover every
        // record stored so far.
        records.add(record);
        updateFieldWidths(record);
    }

    public String getSQLString()
    {
        return sqlString;
    }

    public void setSQLString(String name, String sql)
    {
        // This overload also renames the source, which changes what toString and
        // getSourceInstanceName report.
        sourceName = name;
        sqlString = sql;
    }

    public void setSQLString(String sql)
    {
        sqlString = sql;
    }

    public void setSourceInstanceName(String name)
    {
        // A null name is ignored so the name from the definition is kept; an empty string is
        // stored and makes the getter fall back to sourceName.
        if(name == null)
        {
            return;
        } else
        {
            sourceInstanceName = name;
            return;
        }
    }

    public String getSourceInstanceName()
    {
        // An empty or null instance name falls back to sourceName.
        if(sourceInstanceName != null && sourceInstanceName.length() > 0)
            return sourceInstanceName;
        else
            return sourceName;
    }

    public void loadFromResultSet(ResultSet rs)
    {
        if(rs == null)
            return;
        try
        {
            // loadMode 1 marks result-set loading; only loadMode 2 changes how SourceDataToXml
            // writes.
            loadMode = 1;
            sqlExecuted = true;
            readResultSet(rs);
        }
        catch(Exception e)
        {
            ReportLogger.log((new StringBuffer()).append("Load data error:").append(e).toString());
            // On failure the flag is cleared so a later execSQL can still run the query, but any
            // fields and records read before the error are kept.
            sqlExecuted = false;
        }
    }

    public void loadFromXmlFile(String name)
    {
        if(name == null)
            return;
        try
        {
            InputStream io = new FileInputStream(name);
            // The stream is closed only on success; on error the exception is logged and not
            // rethrown.
            loadFromXmlFile(io);
            io.close();
        }
        catch(Exception e)
        {
            ReportLogger.log((new StringBuffer()).append("Load data error:").append(e).toString());
        }
    }

    public void loadFromXmlFile(InputStream io)
        throws Exception
    {
        try
        {
            // loadMode 2 makes SourceDataToXml write xmlBuffer verbatim instead of building XML
            // from fields and records.
            loadMode = 2;
            sqlExecuted = true;
            xmlBuffer = new StringBuffer("");
            BufferedReader bf = new BufferedReader(new InputStreamReader(io));
            // Lines are joined without their line breaks and decoded with the platform default
            // charset, so the buffered XML is a single line.
            for(String line = null; (line = bf.readLine()) != null;)
                xmlBuffer.append(line);

            bf.close();
        }
        catch(Exception e)
        {
            // Any read error is rethrown as a plain Exception whose message carries the original
            // one, and the flags set above stay set.
            throw new Exception((new StringBuffer()).append("Load data error:").append(e).toString());
        }
    }

    public void loadFromTextFile(String name, String toEncode)
    {
        if(name == null)
            return;
        try
        {
            InputStream io = new FileInputStream(name);
            loadFromTextFile(io, toEncode);
            io.close();
        }
        catch(Exception e)
        {
            // The stack trace is printed as well as logged, and the error is not rethrown to the
            // caller.
            e.printStackTrace();
            ReportLogger.log((new StringBuffer()).append("Load data error:").append(e).toString());
        }
    }

    public void loadFromTextFile(InputStream io, String toEncode)
        throws Exception
    {
        try
        {
            // DataImporter receives this source and the target encoding; the flag is set before
            // importing so a failed import still counts as executed.
            DataImporter dataImporter = new DataImporter(toEncode, this);
            sqlExecuted = true;
            dataImporter.importStream(io);
        }
        catch(Exception e)
        {
            throw new Exception((new StringBuffer()).append("Load data error:").append(e).toString());
        }
    }

    public int getState()
    {
        return state;
    }

    public void setState(int value)
    {
        state = value;
    }

    private String encodeStreamBase64(InputStream io)
    {
        if(io == null)
            return null;
        // The whole stream is Base64-encoded into memory; on any encoding error the text is empty
        // rather than null, so only a null stream gives null.
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        String dataString = "";
        try
        {
            BASE64Encoder enc = new BASE64Encoder();
            enc.encodeBuffer(io, oStream);
            dataString = oStream.toString();
        }
        catch(Exception e) { }
        
        finally
        {
        	try{
             oStream.close();
        	}catch(Exception e) { }
        }
        return dataString;
    }

    private String encodeBase64(String value)
    {
        if(value == null)
            return null;
        String dataString = "";
        try
        {
            // Text is turned into bytes with the configured data charset, defaulting to GB2312,
            // and the platform default is used if that charset is not supported.
            String to = ReportInitPathFactory.dataCharset;
            if(to == null || to.length() <= 0)
                to = "GB2312";
            BASE64Encoder enc = new BASE64Encoder();
            dataString = enc.encodeBuffer(value.getBytes(to));
        }
        catch(Exception e)
        {
            BASE64Encoder enc = new BASE64Encoder();
            dataString = enc.encodeBuffer(value.getBytes());
        }
        return dataString;
    }

    private String encodeReaderBase64(Reader r)
    {
        if(r == null)
            return null;
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        String dataString = "";
        try
        {
            // Each line gets a "\n" appended before being written, so original "\r\n" endings
            // become "\n" and a final line without a break gains one.
            String to = ReportInitPathFactory.dataCharset;
            if(to == null || to.length() <= 0)
                to = "GB2312";
            BufferedReader bf = new BufferedReader(r);
            for(String line = bf.readLine(); line != null; line = bf.readLine())
                try
                {
                    line = (new StringBuffer()).append(line).append("\n").toString();
                    oStream.write(line.getBytes(to));
                }
                catch(Exception e)
                {
                    // If the charset is unsupported, this line falls back to platform-default
                    // bytes while the other lines keep the configured charset.
                    oStream.write(line.getBytes());
                }

            // The collected bytes are re-read from memory and Base64-encoded into a fresh buffer,
            // so dataString holds only the encoded text.
            ByteArrayInputStream iStream = new ByteArrayInputStream(oStream.toByteArray());
            oStream = new ByteArrayOutputStream();
            BASE64Encoder enc = new BASE64Encoder();
            enc.encodeBuffer(iStream, oStream);
            dataString = oStream.toString();
        }
        catch(Exception e)
        {
            // On error the method returns the text of whichever buffer is current, which may be
            // unencoded bytes or partly encoded output.
            dataString = oStream.toString();
        }
        return dataString;
    }

    private void readResultSet(ResultSet rs)
        throws Exception
    {
        // A null result set is an error here, whereas loadFromResultSet returns quietly on null
        // before reaching this method.
        if(rs == null)
            throw new Exception("Can not get deferent result,check your program please!");
        ResultSetMetaData metaData = null;
        try
        {
            metaData = rs.getMetaData();
            // The first pass builds one descriptor per column from java.sql.Types codes before any
            // row is read, so every column has a field when values arrive.
            for(int i = 1; i <= metaData.getColumnCount(); i++)
            {
                int columnType = metaData.getColumnType(i);
                int fieldWidth = 0;
                String fieldType = "";
                String fieldName = "";
                fieldName = metaData.getColumnName(i);
                fieldName = fieldName.toLowerCase();
                switch(columnType)
                {
                // CHAR and VARCHAR widths are doubled when 100 or less, then a width of 0 or less
                // becomes 100. So 50 becomes 100, 150 stays 150, and 0 becomes 100.
                case 1:
                case 12:
                    fieldWidth = metaData.getColumnDisplaySize(i);
                    if(fieldWidth <= 100)
                        fieldWidth *= 2;
                    if(fieldWidth <= 0)
                        fieldWidth = 100;
                    insertField(new FieldDescriptor(fieldName, "String", fieldWidth, null));
                    break;

                // VARBINARY, BINARY, LONGVARBINARY and BLOB get width -1 and type "Binary"; width
                // tracking later raises it to the longest value seen.
                case -3:
                case -2:
                case -4:
                case 2004:
                    insertField(new FieldDescriptor(fieldName, "Binary", -1, null));
                    break;

                // LONGVARCHAR and CLOB get their own types so the row loop can choose text or
                // reader encoding for them.
                case -1: 
                     insertField(new FieldDescriptor(fieldName, "Text", -1, null));
                    break;

                case 2005:
                	 insertField(new FieldDescriptor(fieldName, "Clob", -1, null));
                     break;
                case 2:
                    fieldType = "float";
                    insertField(new FieldDescriptor(fieldName, fieldType, -1, null));
                    break;

                case 4:
                    insertField(new FieldDescriptor(fieldName, "integer", -1, null));
                    break;

                // SMALLINT, REAL and any code without its own case land here. A width of 0 or less
                // first becomes 100 and is then doubled, giving 200; a width of 80 becomes 160.
                case 5:
                case 7:
                default:
                    fieldWidth = metaData.getColumnDisplaySize(i);
                    if(fieldWidth <= 0)
                        fieldWidth = 100;
                    if(fieldWidth <= 100)
                        fieldWidth *= 2;
                    insertField(new FieldDescriptor(fieldName, "string", fieldWidth, null));
                    break;

                // DATE, TIME and TIMESTAMP all map to "datetime", so the row loop replaces spaces
                // in their values with "T".
                case 91:
                    insertField(new FieldDescriptor(fieldName, "datetime", -1, null));
                    break;

                case 92:
                    insertField(new FieldDescriptor(fieldName, "datetime", -1, null));
                    break;

                case 93:
                    insertField(new FieldDescriptor(fieldName, "datetime", -1, null));
                    break;

                // DECIMAL, FLOAT and DOUBLE join NUMERIC as "float", so nulls in these columns
                // become "0".
                case 3:
                case 6:
                case 8:
                    insertField(new FieldDescriptor(fieldName, "float", -1, null));
                    break;
                }
            }

        }
        catch(SQLException e)
        {
            // Metadata errors are rethrown as new SQLExceptions that keep only the message.
            throw new SQLException(e.getMessage());
        }
        int i = 0;
        try
        {
            DataSourceRecordFace rd = null;
            while(rs.next())
            {
                i++;
                // A non-zero resultSetBigRecord caps the row count. With a cap of 1000, reading
                // the 1001st row logs and returns, keeping the first 1000 records without error.
                int maxrow = ReportInitPathFactory.resultSetBigRecord;
                if(maxrow != 0 && maxrow < i)
                {
                    ReportLogger.log((new StringBuffer()).append("record num:").append(i).append("  RESULTSET_BIG_RECORD=").append(maxrow).toString());
                    return;
                }
                // Each row gets a new record and is looked up by the same lower-cased column name
                // used as the field key in the first pass.
                rd = new RecordData();
                for(int j = 1; j <= metaData.getColumnCount(); j++)
                {
                    String fieldName = metaData.getColumnName(j);
                    fieldName = fieldName.toLowerCase();
                    String fieldValue = null;
                    FieldDescriptor fd = (FieldDescriptor)fields.get(fieldName);
                    // Only descriptors that report the "bin.hex" type are encoded as Base64; every
                    // other column is read with getString.
                    if(fd.getFieldtype().equalsIgnoreCase("bin.hex"))
                    {
                        if(fd.isBinary())
                        {
                            Object io = rs.getBinaryStream(j);
                            fieldValue = encodeStreamBase64((InputStream)io);
                            if(fieldValue == null)
                                fieldValue = "";
                        } else
                        if(fd.isText())
                        {
                            fieldValue = rs.getString(j);
                            // Long text is recoded from the source encoding before Base64, so it
                            // is recoded again after encoding further down.
                            fieldValue = ByteArrayUtils.CodeTran(fieldValue, sourceEncoding, sourceCharset);
                            if(fieldValue == null)
                                fieldValue = "";
                            fieldValue = encodeBase64(fieldValue);
                        } else
                        if(fd.isClob())
                        {
                            Clob io = rs.getClob(j);
                            Reader r = io == null ? null : io.getCharacterStream();
                            fieldValue = encodeReaderBase64(r);
                            if(fieldValue == null)
                                fieldValue = "";
                        }
                        // The Base64 encoder ends its output with a line break, so one trailing
                        // "\r\n", "\n" or "\r" is stripped; values of two characters or fewer are
                        // left as they are.
                        if(fieldValue != null && fieldValue.length() > 2)
                            if(fieldValue.endsWith("\r\n"))
                                fieldValue = fieldValue.substring(0, fieldValue.length() - 2);
                            else
                            if(fieldValue.endsWith("\n") || fieldValue.endsWith("\r"))
                                fieldValue = fieldValue.substring(0, fieldValue.length() - 1);
                    } else
                    {
                        fieldValue = rs.getString(j);
                    }
                    try
                    {
                        // Null values get a default by field type: "" for string, "0" for integer
                        // and float, and "1900-01-01" for any other type, including datetime and
                        // Binary.
                        if(fd != null)
                            if(fieldValue == null)
                            {
                                if(fd.getFieldtype().equalsIgnoreCase("string"))
                                    fieldValue = "";
                                else
                                if(fd.getFieldtype().equalsIgnoreCase("integer"))
                                    fieldValue = "0";
                                else
                                if(fd.getFieldtype().equalsIgnoreCase("float"))
                                    fieldValue = "0";
                                else
                                    fieldValue = "1900-01-01";
                            } else
                            if(fd.getFieldtype().equalsIgnoreCase("datetime") || fd.getFieldtype().equalsIgnoreCase("date"))
                                fieldValue = ByteArrayUtils.replaceChars(fieldValue, " ", "T");
                    }
                    catch(Exception e)
                    {
                        fieldValue = "";
                    }
                    // Every value, defaulted or not, goes through source-encoding conversion and
                    // normalization before it is stored and measured.
                    fieldValue = ByteArrayUtils.CodeTran(fieldValue, sourceEncoding, sourceCharset);
                    fieldValue = ByteArrayUtils.normalizeValue(fieldValue);
                    rd.setFieldValue(fieldName, fieldValue);
                    // The width is updated from the stored value, in bytes, so the field stays at
                    // least as wide as the longest value read.
                    updateFieldWidth(fieldName, fieldValue.getBytes().length);
                }

                // The record-change hook sees this source through DataEngine and may replace the
                // record, so widths are measured again for the returned record.
                if(recordExpand != null)
                {
                    recordExpand.DataEngine = this;
                    recordExpand.setRecord(rd);
                    recordExpand.ChangRecord();
                    rd = recordExpand.getRecord();
                    updateFieldWidths(rd);
                }
                // insertRecord measures the record once more; that cannot shrink any width.
                insertRecord(rd);
            }

        }
        catch(Exception e)
        {
            // Any row error, including a failure inside the hook, is rethrown as SQLException, and
            // the rows already inserted are kept.
            throw new SQLException(e.getMessage());
        }
    }

    private boolean isActive()
    {
        // Type 3 makes the source inactive: execSQL stops before connecting, and SourceDataToXml
        // writes nothing.
        return type != 3;
    }

    private boolean isResultSetLoad()
    {
        // Type 1 sets the executor's isProcedure flag in execSQL.
        return type == 1;
    }

    private DBConnFace createDbConnection()
    {
        // The factory class name is configured globally; any failure to load or create it yields
        // null, which execSQL reports as a missing connection factory.
        String dbClassName = ReportInitPathFactory.dbConnFactoryClass;
        try
        {
            Class cl = Class.forName(dbClassName);
            Object instance = cl.newInstance();
            return (DBConnFace)instance;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public void execSQL(SysReportsParamsFace params)
        throws Exception
    {
        // An empty SQL string is checked before the executed flag, so even an already loaded
        // source with no SQL throws here.
        if(sqlString == null || sqlString.length() <= 0)
            throw new Exception("Can not run a empty storage procedure!");
        if(sqlExecuted)
            return;
        DBConnFace dbc = createDbConnection();
        this.params = params;
        // The flag is set before the query runs so a repeat call returns at once; the catch block
        // clears it so a failed run can be retried.
        sqlExecuted = true;
        ResultSet rs = null;
        QueryExecutor executor = null;
        Connection connection = null;
        try
        {
            executor = new QueryExecutor();
            executor.setCharsets(targetEncoding, targetCharset);
            executor.sql = sqlString;
            executor.params = this.params;
            executor.queryTimeout = queryTimeOut;
            executor.paramList = config;
            executor.isProcedure = isResultSetLoad();
            // The SQL is parsed with the parameters before any connection is made, and lastSql is
            // kept so SourceToXml can emit it for inactive sources.
            String parsedSql = executor.getParsedSql();
            encodedSqlString = executor.lastSql;
            if(ReportLogger.debugEnabled)
            {
                ReportLogger.log("Prepareing SQL:");
                ReportLogger.log("=====================SQL=====================");
                ReportLogger.log(encodedSqlString);
                if(ReportLogger.detailEnabled)
                {
                    ReportLogger.log("              ================               ");
                    ReportLogger.log(parsedSql);
                }
                ReportLogger.log("=====================SQL=====================");
            }
            if(ReportLogger.debugEnabled)
                ReportLogger.log((new StringBuffer()).append("Datasource coding:").append(sourceEncoding).append(" ->").append(sourceCharset).toString());
            // Inactive sources stop after parsing, with the flag left set and no connection
            // opened.
            if(!isActive())
            {
                if(ReportLogger.debugEnabled)
                    ReportLogger.log("successful to run,already output data.");
                return;
            }
            if(dbc == null)
                throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");
            // The connection is first looked up by connection name alone and then, if null, by the
            // stored key together with the name.
            connection = dbc.getConnection(databaseConnectionName);
            if(connection == null)
                connection=dbc.getConnection(connectionKey, databaseConnectionName);
            if(connection == null)
                throw new Exception("Can not get database connection!");
            executor.connection = connection;
            DatabaseMetaData databaseMetaData = connection.getMetaData();
            String dbp = databaseMetaData.getDatabaseProductName();
            dbp = dbp.toLowerCase();
            if(ReportLogger.detailEnabled)
                ReportLogger.log((new StringBuffer()).append("Prepareing operate database:").append(dbp).toString());
            // The first product-name match decides the call. Oracle runs a plain query, the other
            // named products use their own methods, and an unknown product falls back to the
            // stored-procedure call, like SQL Server.
            if(dbp.indexOf("oracle") != -1)
                rs = executor.executeQuery();
            else
            if(dbp.indexOf("postgres") != -1)
                rs = executor.executeStoredFunction();
            else
            if(dbp.indexOf("interbase") != -1)
                rs = executor.executeStoredQuery();
            else
            if(dbp.indexOf("sql server") != -1)
                rs = executor.executeStoredProcedure();
            else
            if(dbp.indexOf("mysql") != -1)
                rs = executor.executeStoredBatch();
            else
            if(dbp.indexOf("db2") != -1)
                rs = executor.executeStoredCommand();
            else
            if(dbp.indexOf("sybase") != -1)
                rs = executor.executeCallOrQuery();
            else
                rs = executor.executeStoredProcedure();
            try
            {
                if(ReportLogger.debugEnabled)
                    ReportLogger.log("Successful to run,prepareing output data.");
                readResultSet(rs);
                if(ReportLogger.debugEnabled)
                    ReportLogger.log("Successful to output data.");
            }
            catch(Exception e)
            {
                throw new Exception(e.getMessage());
            }
            // Resources are released after reading, and the connection is handed back under both
            // lookup forms, matching the two ways it may have been obtained.
            executor.closeResources();
            dbc.freeConnection(databaseConnectionName, connection);
            dbc.freeConnection(connectionKey, databaseConnectionName, connection);
        }
        catch(Exception e)
        {
            // On failure, rows already read by readResultSet stay in this source even though the
            // flag is cleared.
            sqlExecuted = false;
            if(executor != null)
                executor.closeResources();
            if(dbc != null)
            {
                dbc.freeConnection(databaseConnectionName, connection);
                dbc.freeConnection(connectionKey, databaseConnectionName, connection);
            }
            throw new Exception(e.getMessage());
        }
    }

    private StringBuffer FieldstoXml()
        throws Exception
    {
        StringBuffer xml = new StringBuffer("<METADATA><FIELDS>\n");
        Iterator iter = fields.values().iterator();
        Object field = null;
        String fieldString = "";
        // Each field's XML is followed by a newline; entries that are not DataSourceFieldFace
        // objects contribute only that newline. Field order follows the hash map.
        for(; iter.hasNext(); xml.append("\n"))
        {
            field = iter.next();
            if(field instanceof DataSourceFieldFace)
                fieldString = ((DataSourceFieldFace)field).toXml();
            else
                fieldString = "";
            xml.append(fieldString);
        }

        xml.append("</FIELDS><PARAMS/></METADATA>");
        xml.append("\n");
        return xml;
    }

    private void RecordstoXml(OutputStream os)
        throws Exception
    {
        // Rows are written straight to the stream in the data charset, default GB2312, so records
        // are never held as one big string.
        String encoding = ReportInitPathFactory.dataCharset;
        if(encoding == null || encoding.length() <= 0)
            encoding = "GB2312";
        String xml = "<ROWDATA>";
        os.write(xml.getBytes(encoding));
        Iterator iter = records.iterator();
        String rowString = "";
        Object rec = null;
        if(ReportLogger.detailEnabled)
            ReportLogger.log("==========Out Data Begin=============");
        for(; iter.hasNext();)
        {
            rec = iter.next();
            if(rec instanceof DataSourceRecordFace)
                rowString = ((DataSourceRecordFace)rec).toXml();
            else
                rowString = "";
            xml = rowString;
            os.write(xml.getBytes(encoding));
            if(ReportLogger.detailEnabled)
                ReportLogger.log(xml);
        }

        if(ReportLogger.detailEnabled)
            ReportLogger.log("==========Out Data   End=============");
        xml = "</ROWDATA>";
        os.write(xml.getBytes(encoding));
    }

    public boolean SourceDataToXml(OutputStream os)
        throws Exception
    {
        // Inactive sources write nothing and return false; every other path returns true.
        if(!isActive())
            return false;
        String xml = ReportInitPathFactory.dataCharset;
        if(xml == null || xml.length() <= 0)
            xml = "GB2312";
        // For XML-loaded data the buffered text is written unchanged, with no header, fields or
        // records added; a null buffer writes nothing and still returns true.
        if(loadMode == 2)
        {
            if(xmlBuffer != null)
                os.write(xmlBuffer.toString().getBytes(xml));
            return true;
        }
        // The declared XML encoding is the same charset used to encode the bytes, so readers
        // decode the output correctly.
        xmlBuffer = new StringBuffer((new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"").append(xml).append("\" standalone=\"yes\"?>").append("<DATAPACKET Version=\"2.0\">\n").toString());
        StringBuffer fields = new StringBuffer("");
        fields.append(FieldstoXml().toString());
        fields.append("\n");
        xmlBuffer.append(fields);
        os.write(xmlBuffer.toString().getBytes(xml));
        // xmlBuffer is cleared after the header so that, for sources not loaded from XML, it holds
        // only the closing tag rather than the whole document.
        xmlBuffer = new StringBuffer("");
        RecordstoXml(os);
        xmlBuffer.append("</DATAPACKET>");
        os.write(xmlBuffer.toString().getBytes(xml));
        if(ReportLogger.debugEnabled)
            ReportLogger.log("Successful to output data to :OutputStream");
        return true;
    }

    public StringBuffer SourceToXml()
    {
        String xml = ReportInitPathFactory.dataCharset;
        if(xml == null || xml.length() <= 0)
            xml = "GB2312";
        StringBuffer source = new StringBuffer("<DataSource SourceName=\"");
        source.append(sourceName);
        source.append("\" SourceInstanceName=\"");
        source.append(getSourceInstanceName());
        source.append("\" Type=\"");
        source.append(type);
        source.append("\" ParentSourceName=\"");
        source.append(parentSourceName);
        source.append("\" >");
        source.append("<SourceDesc>");
        BASE64Encoder enc = new BASE64Encoder();
        String sqlText = sqlString;
        if(sqlText == null)
            sqlText = "";
        // Active sources emit their raw SQL; inactive ones emit the parsed SQL from execSQL, or
        // the raw SQL if execSQL never parsed it. Either way it is Base64-encoded with
        // platform-default bytes.
        if(isActive())
            sqlText = enc.encodeBuffer(sqlText.getBytes());
        else
        {
            if(encodedSqlString == null)
                encodedSqlString = sqlText;
            sqlText = enc.encodeBuffer(encodedSqlString.getBytes());
        }
        source.append(sqlText);
        source.append("</SourceDesc>");
        source.append("<MastSource MastSourceName=\"");
        source.append(mastSourceName);
        source.append("\" MastIndexName=\"");
        source.append(mastIndexName);
        source.append("\" DetailIndexName=\"");
        source.append(detailIndexName);
        source.append("\" />");
        source.append("</DataSource>");
        return source;
    }

    public boolean isExecSQL()
    {
        return sqlExecuted;
    }

    public void setExecSQL(boolean value)
    {
        sqlExecuted = value;
    }

    public String toString()
    {
        // The stored sourceName itself is lower-cased, so after any call to toString the other
        // getters also see the lower-case name.
        if(sourceName != null && sourceName.length() > 0)
            sourceName = sourceName.toLowerCase();
        return sourceName;
    }

    public DataSourceUserExpand getDataSourceExpandClass()
    {
        return DataSourceExpandClass;
    }

    public void setDataSourceExpandClass(DataSourceUserExpand value)
    {
        DataSourceExpandClass = value;
    }

    public void setExpandClass(String className)
    {
        if(ReportLogger.detailEnabled)
            ReportLogger.log((new StringBuffer()).append("Seting datasource or record expend:").append(className).toString());
        try
        {
            // One instance may fill both slots if it implements both interfaces; a class that
            // fails to load or create leaves both slots as they were.
            Class cl = Class.forName(className);
            Object instance = cl.newInstance();
            if(instance instanceof DataSourceUserExpand)
                DataSourceExpandClass = (DataSourceUserExpand)instance;
            if(instance instanceof ReportRecordChange)
                recordExpand = (ReportRecordChange)instance;
        }
        catch(Exception e) { }
    }

    public void setRecordExpand(ReportRecordChange value)
    {
        recordExpand = value;
    }

    public ReportRecordChange getRecordExpand()
    {
        return recordExpand;
    }

    public void setChartsetEncode(String encoding, String charset, int type)
    {
        // Type 1 sets the encoding used to convert values read in readResultSet; type 2 sets the
        // charsets handed to QueryExecutor; any other type is ignored.
        if(type == 1)
        {
            sourceEncoding = encoding;
            sourceCharset = charset;
        } else
        if(type == 2)
        {
            targetEncoding = encoding;
            targetCharset = charset;
        }
    }

    public String getDatabaseConnectionName()
    {
        return databaseConnectionName;
    }

    /**
     * The live field map is returned, so callers' changes alter this source's fields directly.
     */
    public HashMap getDataSourceFields()
    {
        return fields;
    }

    public int getDataSourceQueryTimeOut()
    {
        return queryTimeOut;
    }

    public void setDataSourceQueryTimeOut(int i)
    {
        // Zero or negative values are ignored, keeping the previous timeout, which starts at 0.
        if(i > 0)
            queryTimeOut = i;
    }

    /**
     * The live record list is returned, so records added through it skip the width updates done by
     * insertRecord.
     */
    public Vector getDataSourceRecords()
    {
        return records;
    }

    protected String dataSourceName;
    /**
     * Keys are lower-cased field names; values are the field descriptors, whose widths grow as
     * records arrive.
     */
    private HashMap fields;
    private Vector records;
    private String sqlString;
    private String encodedSqlString;
    private String sourceName;
    /**
     * Set by every loader and execSQL; while true, execSQL returns without querying.
     */
    private boolean sqlExecuted;
    private SysReportsParamsFace params;
    private String sourceInstanceName;
    private ReportRecordChange recordExpand;
    private DataSourceUserExpand DataSourceExpandClass;
    private int type;
    private String parentSourceName;
    private String mastSourceName;
    private String mastIndexName;
    private String detailIndexName;
    private DataSourceDefinition config;
    /**
     * 0 until data is loaded; 1 after loadFromResultSet and 2 after XML loading, and only 2
     * changes how SourceDataToXml writes.
     */
    private int loadMode;
    private int fieldCount;
    /**
     * Holds the raw XML when loadMode is 2; otherwise SourceDataToXml uses it for the header and
     * closing tag.
     */
    private StringBuffer xmlBuffer;
    private int state;
    /**
     * Source encoding and charset convert values read from the database; target encoding and
     * charset are passed to the query executor.
     */
    private String sourceEncoding;
    private String sourceCharset;
    private String targetEncoding;
    private String targetCharset;
    private SoftdogReportManager options;
    private String databaseConnectionName;
    private int queryTimeOut;
    /**
     * Used only as the fallback connection lookup and when freeing the connection; it stays null
     * when the definition is null.
     */
    private String connectionKey;
}
