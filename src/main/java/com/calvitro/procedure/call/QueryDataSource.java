/*
 * Holds one report data source in memory: field definitions keyed by lowercase column name and an
 * ordered list of records. It is filled by running the configured SQL through a ProcedureExecutor,
 * from a caller's result set, or from an XML file. execSQL gets a connection from a factory class
 * named in ReportInitPathFactory, picks an executor method by database product name, and hands the
 * result to fillFromResultSet, which builds fields from column metadata and converts each row
 * while widening field widths. The executed flag makes loading happen once and is cleared on
 * failure. SourceDataToXml streams fields and rows as a DATAPACKET document, while SourceToXml
 * describes the source itself with its SQL in Base64.
 */
package com.calvitro.procedure.call;

import com.calvitro.procedure.util.CharsetConverter;
import com.calvitro.procedure.log.Logger;
import com.calvitro.project.settings.DataSourceDefinition;
import com.calvitro.project.settings.ReportProcessor;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import sun.misc.BASE64Encoder;

public class QueryDataSource
    implements DataSourceFace {
  protected String baseSourceName = null;
  /**
   * Keys are always lowercased by insertField and updateFieldWidth, so any lookup must lowercase
   * too; each field's width only grows as data arrives.
   */
  private HashMap fieldMap = new HashMap();

  /**
   * Records in insertion order, which is result-set row order; RecordstoXml writes them in this
   * same order.
   */
  private Vector recordList = new Vector();

  /**
   * sqlText is what ProcedureExecutor runs, sql is the source name used by toString, SourceToXml
   * and the instance-name fallback, and executedSql is the executor's originalSql captured in
   * execSQL.
   */
  private String sqlText = null;
  private String executedSql = null;
  private String sql = null;

  /**
   * Set before any loading starts so execSQL returns early on later calls; execSQL and
   * loadFromResultSet clear it again on failure.
   */
  private boolean executed = false;
  private SysReportsParamsFace reportParams = null;

  private String sourceInstanceName = ""; //可以使用的数据源名称

  /**
   * recordExpand is invoked once per fetched row in fillFromResultSet; dataSourceExpand is only
   * stored and returned here.
   */
  private ReportRecordChange recordExpand = null;
  private DataSourceUserExpand dataSourceExpand = null;
  private int sourceType = 0;
  private String parentSourceName = null;
  private String mastSourceName = "";
  private String mastIndexName = "";
  private String detailIndexName = "";
  private DataSourceDefinition definition = null;
  // 1 = loaded from a result set, 2 = loaded from an XML file
  private int loadKind = 0;
  private int loadFlags = 0;
  /**
   * Holds the whole file text after loadFromXmlFile; SourceDataToXml also reuses it as scratch
   * space and replaces its contents.
   */
  private StringBuffer xmlBuffer = null;
  private int storageMode = 1;
  /**
   * sourceEncoding and targetEncoding convert each fetched value; the db pair is handed to
   * ProcedureExecutor; setChartsetEncode fills them and must run before loading to take effect.
   */
  private String sourceEncoding = null;
  private String targetEncoding = null;
  private String dbSourceEncoding = null;
  private String dbTargetEncoding = null;
  private ReportProcessor sourceSettings = null;
  /**
   * The constructor overwrites this default with the definition's connection name.
   */
  private String connectionName = "default";
  /**
   * Stays 0 until setDataSourceQueryTimeOut receives a positive value; it is copied to the
   * executor in execSQL.
   */
  private int queryTimeout = 0;
  private String dataSourceName = null;

  public QueryDataSource(String dataSourceName, DataSourceDefinition vdefinition) {
    // With a null definition every field keeps its default, so sqlText stays null and execSQL will
    // throw.
    if (vdefinition == null) {
      return;
    }
    this.dataSourceName = dataSourceName;
    this.definition = vdefinition;
    this.sqlText = this.definition.getSqlText(); //执行的SQL
    this.sql = this.definition.getSourceName();
    this.sourceInstanceName = vdefinition.getSourceInstanceName();
    // Runs during construction so a record hook named by the definition is installed before any
    // load; setExpandClass swallows failures, leaving no hook.
    this.setExpandClass(this.definition.getExpandClass());
    this.sourceType = this.definition.getSourceType();
    this.parentSourceName = this.definition.getParentSourceName();
    this.mastSourceName = this.definition.getMastSourceName(); //名字
    this.mastIndexName = this.definition.getMastIndexName(); //关键字索引
    this.detailIndexName = this.definition.getDetailIndexName();
    this.connectionName = definition.getConnectionName();
    if (Logger.debug) {
      Logger.log("Initializeing datasource:" + vdefinition.getSourceName());
    }
  }

  /**
   * 插入一个Field
   *
   * @param field DataSourceFieldFace
   */
  public void insertField(DataSourceFieldFace field) {
    // A field whose lowercase name matches an existing one replaces it, so "NAME" and "name" share
    // one entry.
    String fieldName = field.getFieldname();
    fieldName = fieldName.toLowerCase();
    DataSourceFieldFace field1 = (DataSourceFieldFace) fieldMap.get(fieldName);
    if (field1 != null) {
      fieldMap.remove(fieldName);
    }
    fieldMap.put(fieldName, field);
  }

  /**
   * Widens only, never shrinks, and ignores unknown names. Example: width 4 and a 6-byte value
   * gives 6; a later 2-byte value leaves it at 6.
   */
  private void updateFieldWidth(String fieldName, int valuelen) {
    fieldName = fieldName.toLowerCase();
    DataSourceFieldFace field1 = (DataSourceFieldFace) fieldMap.get(fieldName);
    if (field1 != null) {
      if (valuelen > field1.getFieldwidth()) {
        field1.setFieldwidth(valuelen);
      }
    }
  }

  /**
   * Measures every known field in the record, treating a missing value as 0 bytes; getBytes uses
   * the platform default charset, so multibyte characters count as more than one.
   */
  private void updateFieldWidths(DataSourceRecordFace vRecord) {
    Iterator its = this.fieldMap.keySet().iterator();
    while (its.hasNext()) {
      String key = (String) its.next();
      String value = vRecord.getFieldValue(key);
      if (value == null) {
        value = "";
      }
      updateFieldWidth(key, value.getBytes().length);
    }
  }

  /**
   * 插入一行记录
   *
   * @param record DataSourceRecordFace
   */
  public void insertRecord(DataSourceRecordFace record) {
    // Appending first and then widening keeps field widths covering every stored record.
    recordList.add(record);
    updateFieldWidths(record);
  }

  /**
   * 获取SQL
   *
   * @return String
   */
  public String getSQLString() {
    return sqlText;
  }

  public void setSQLString(String vSql, String vSqlText) {
    // Unlike the one-argument overload, this also renames the source used by
    // getSourceInstanceName, toString and SourceToXml.
    this.sql = vSql;
    this.sqlText = vSqlText;
  }

  public void setSQLString(String vSqlText) {
    this.sqlText = vSqlText;
  }

  /**
   * 设置数据集的实例名称
   *
   * @param vInstanceName String
   */
  public void setSourceInstanceName(String vInstanceName) {
    // null is ignored and keeps the previous name; an empty string is stored, and
    // getSourceInstanceName then falls back to sql.
    if (vInstanceName == null) {
      return;
    }
    sourceInstanceName = vInstanceName;
  }

  /**
   * 获取数据集的实例名称
   *
   * @return String
   */
  public String getSourceInstanceName() {
    if (sourceInstanceName != null && sourceInstanceName.length() > 0) {
      return sourceInstanceName;
    }
    return sql;
  }

  /**
   * 从结果集中加载到内存来
   *
   * @param resultData ResultSet
   */
  public void loadFromResultSet(ResultSet resultData) {
    // A null result set changes no state. Otherwise executed is set before filling so a later
    // execSQL skips the query; on failure the flag is cleared, but rows inserted before the error
    // remain.
    if (resultData == null) {
      return;
    }
    try {
      this.loadKind = 1;
      this.executed = true;
      this.fillFromResultSet(resultData);
    }
    catch (Exception ex) {
      Logger.log("Load data error:" + ex);
      this.executed = false;
    }
  }

  /**
   * 从XML文件中加载到内存来
   *
   * @param vXmlFileName String
   */
  public void loadFromXmlFile(String vXmlFileName) {
    if (vXmlFileName == null) {
      return;
    }
    FileInputStream fileStream = null;
    try {
      this.loadKind = 2;
      // executed is set before the file is opened, so it stays true even when reading fails; the
      // error is only logged.
      this.executed = true;
      xmlBuffer = new StringBuffer("");
      fileStream = new FileInputStream(vXmlFileName);
      String reportCharset = ReportInitPathFactory.reportCharset;
      if (reportCharset == null || reportCharset.length() <= 0) {
        reportCharset = "GB2312";
      }
      BufferedReader dataStream = new BufferedReader(new InputStreamReader(fileStream, reportCharset));
      String strLine = null;
      // readLine drops line terminators, so the buffered XML is the file's lines joined with no
      // separators.
      while ( (strLine = dataStream.readLine()) != null) {
        xmlBuffer.append(strLine);
      }
    }
    catch (Exception ex) {
      Logger.log("Load data error:" + ex);
    }
    finally {
      if (fileStream != null) {
        try {
          fileStream.close();
        }
        catch (Exception ex) {}
      }
    }
  }

  public int getStorageMode() {
    return this.storageMode;
  }

  public void setStorageMode(int vMode) {
    this.storageMode = vMode;
  }

  /**
   * Two passes: column metadata becomes field definitions, then each row becomes a record.
   * NUMERIC, DECIMAL, FLOAT and DOUBLE map to float, INTEGER to integer, VARCHAR to String, DATE,
   * TIME and TIMESTAMP to datetime, and anything else to string of width 4.
   */
  private void fillFromResultSet(ResultSet resultData) throws Exception {
    if (resultData == null) {
      throw new Exception("Can not get deferent result,check your program please!");
    }
    ResultSetMetaData meta = null;
    try {
      meta = resultData.getMetaData();
      for (int index = 1; index <= meta.getColumnCount(); index++) {
        int ColumnType = meta.getColumnType(index);
        String colName = "";
        String columnType = "";
        colName = meta.getColumnName(index);
        colName = colName.toLowerCase();
        switch (ColumnType) {
          case java.sql.Types.NUMERIC:
            columnType = "float";
            insertField(new DataSourceField(colName, columnType, -1, null));
            break;
          case java.sql.Types.DECIMAL:
            insertField(new DataSourceField(colName, "float", -1, null));
            break;
          case java.sql.Types.INTEGER:
            insertField(new DataSourceField(colName, "integer", -1, null));
            break;
          case java.sql.Types.FLOAT:
            insertField(new DataSourceField(colName, "float", -1, null));
            break;
          case java.sql.Types.DOUBLE:
            insertField(new DataSourceField(colName, "float", -1, null));
            break;
          case java.sql.Types.VARCHAR: {
            // A driver reporting precision 0 or less for a VARCHAR gets width 4, which real values
            // then widen.
            int colLen = meta.getPrecision(index);
            if (colLen <= 0) {
              colLen = 4;
            }
            insertField(new DataSourceField(colName, "String", colLen, null));
            break;
          }
          case java.sql.Types.DATE:
            insertField(new DataSourceField(colName, "datetime", -1, null));
            break;
          case java.sql.Types.TIME:
            insertField(new DataSourceField(colName, "datetime", -1, null));
            break;
          case java.sql.Types.TIMESTAMP:
            insertField(new DataSourceField(colName, "datetime", -1, null));
            break;
          default:
            // Types not listed above, such as CHAR or BIGINT, land here and are treated as text.
            insertField(new DataSourceField(colName, "string", 4, null));
            break;
        }
      }
    }
    catch (SQLException ex) {
      // Only the message survives the rewrap; the original exception and its stack are dropped.
      throw new SQLException(ex.getMessage());
    }

    //处理数据
    int currentRecordIndex = 0;
    try {
      DataSourceRecordFace NewRecord = null;
      while (resultData.next()) {
        currentRecordIndex++;
        NewRecord = new DataSourceRecord();
        for (int index = 1; index <= meta.getColumnCount(); index++) {
          String key = meta.getColumnName(index);
          key = key.toLowerCase();
          String sValue = resultData.getString(index);
          DataSourceFieldFace field = (DataSourceFieldFace) fieldMap.get(key);
          try {
            if (field != null) {
              // Null defaults by field type: string gives "", integer and float give "0", and any
              // other type, datetime included, gives "1900-01-01". The type comparison ignores
              // case, so a VARCHAR field's "String" matches "string".
              if (sValue == null) {
                if (field.getFieldtype().equalsIgnoreCase("string")) {
                  sValue = "";
                }
                else if (field.getFieldtype().equalsIgnoreCase("integer")) {
                  sValue = "0";
                }
                else if (field.getFieldtype().equalsIgnoreCase("float")) {
                  sValue = "0";
                }
                else {
                  sValue = "1900-01-01";
                }
              }
              //把日期空格变为类似XML的格式。
              else if (field.getFieldtype().equalsIgnoreCase("datetime") ||
                       field.getFieldtype().equalsIgnoreCase("date")) {
                sValue = CharsetConverter.replace(sValue, " ", "T");
              }
            }

          }
          catch (Exception ex1) {
            // Errors while choosing a default leave an empty value, so one bad field does not
            // abort the row.
            sValue = "";
          }
          // Conversion and formatting apply to every value, defaults included, and the width is
          // measured only after both, in default-charset bytes.
          sValue = CharsetConverter.CodeTran(sValue, this.sourceEncoding, this.targetEncoding);
          sValue = CharsetConverter.formatValue(sValue);
          NewRecord.setFieldValue(key, sValue);
          this.updateFieldWidth(key, sValue.getBytes().length);
        }
        //触发扩展接口
        if (this.recordExpand != null) {
          // The hook receives this source on every row and may return a different record, so
          // widths are recomputed over all fields before the record is stored.
          recordExpand.DataEngine = this;
          recordExpand.setRecord(NewRecord);
          recordExpand.ChangRecord(); //触发一次扩展
          NewRecord = recordExpand.getRecord();
          updateFieldWidths(NewRecord);
        }
        insertRecord(NewRecord);
      }
    }
    catch (Exception ex) {
      // Any row-level failure ends the fill; records inserted for earlier rows stay in recordList.
      ex.printStackTrace();
      throw new SQLException(ex.getMessage());
    }
  }

  // source type 3 runs no SQL
  private boolean isSqlEnabled() {
    return sourceType != 3;
  }

  /**
   * Only sourceType 1 makes the executor use a callable statement.
   */
  private boolean isMasterSource() {
    return sourceType == 1;
  }

  private DBConnFace createDbConnFactory() {
    // The factory class name comes from ReportInitPathFactory and is instantiated anew on every
    // call with its no-argument constructor; any failure yields null, which execSQL reports only
    // when SQL actually needs to run.
    String ClassName = ReportInitPathFactory.dbConnFactoryClass;
    try {
      java.lang.Class cls = Class.forName(ClassName);
      Object inst = cls.newInstance();
      return (DBConnFace) inst;
    }
    catch (Exception ex) {}
    return null;
  }

  public void execSQL(SysReportsParamsFace vParams) throws Exception {
    // The empty-text check comes before the executed check, so a source without SQL throws even if
    // it was already loaded from a result set.
    if (sqlText == null || sqlText.length() <= 0) {
      throw new Exception("Can not run a empty storage procedure!");
    }
    if (executed) {
      return;
    }
    DBConnFace fact = createDbConnFactory();
    reportParams = vParams;
    // Marked executed before any database work; the catch block clears it so a failed run can be
    // retried.
    executed = true;
    ProcedureExecutor serv = null;
    Connection vConn = null;
    try {
      serv = new ProcedureExecutor();
      serv.setCharsets(this.dbSourceEncoding, this.dbTargetEncoding);
      serv.procedureName = this.sqlText;
      serv.reportParams = this.reportParams;
      serv.queryTimeout = this.queryTimeout;
      serv.definition = this.definition;
      serv.useCallable = this.isMasterSource();
      // Translation runs even for sourceType 3, so executedSql is recorded for SourceToXml
      // although no statement is executed.
      String tmpsql = serv.translateSql();
      this.executedSql = serv.originalSql;

      if (Logger.debug) {
        Logger.log("Prepareing SQL:");
        Logger.log("=====================SQL=====================");
        Logger.log(this.executedSql);
        if (Logger.verbose) {
          Logger.log("              ================               ");
          Logger.log(tmpsql);
        }
        Logger.log("=====================SQL=====================");
      }
      if (Logger.debug) {
        Logger.log("Datasource coding:" + sourceEncoding + " ->" + targetEncoding);
      }
      if (!isSqlEnabled()) {
        if (Logger.debug) {
          Logger.log("successful to run,already output data.");
        }
        return;
      }

      if (fact == null) {
        throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");
      }

      // First asks for the connection by connection name alone, then by data source name plus
      // connection name.
      vConn = fact.getConnection(this.connectionName);
      if (vConn == null) {
        vConn = fact.getConnection(this.dataSourceName, this.connectionName);
      }

      if (vConn == null) {
        throw new Exception("Can not get database connection!");
      }

      serv.connection = vConn;
      DatabaseMetaData meta = vConn.getMetaData();
      // The lowercased product name is matched by substring in the order below; the first hit
      // wins, and an unrecognised database falls back to the SQL Server path.
      String DatabaseKind = meta.getDatabaseProductName().toLowerCase();
      ResultSet result = null;

      //数据集的获取
      if (Logger.verbose) {
        Logger.log("Prepareing operate database:" + DatabaseKind);
      }
      if (DatabaseKind.indexOf("oracle") != -1) {
        result = serv.executeOracle();
      }
      else if (DatabaseKind.indexOf("postgres") != -1) {
        result = serv.executePostgres();
      }
      else if (DatabaseKind.indexOf("interbase") != -1) {
        result = serv.executeInterbase();
      }
      else if (DatabaseKind.indexOf("sql server") != -1) {
        result = serv.executeSqlServer();
      }
      else if (DatabaseKind.indexOf("mysql") != -1) {
        result = serv.executeMysql();
      }
      else if (DatabaseKind.indexOf("db2") != -1) {
        result = serv.executeDb2();
      }
      else if (DatabaseKind.indexOf("sybase") != -1) {
        result = serv.executeSybase();
      }
      else {
        result = serv.executeSqlServer();
      }

      try {
        //处理数据
        if (Logger.debug) {
          Logger.log("Successful to run,prepareing output data.");
        }
        // Rows are appended to any records already present, since recordList is never cleared.
        fillFromResultSet(result);
        if (Logger.debug) {
          Logger.log("Successful to output data.");
        }
      }
      catch (Exception e) {
        Logger.log("error:" + e);
        throw e;
      }
      serv.close();
      // On success both freeConnection overloads are called with the same connection, matching the
      // two ways it may have been obtained.
      fact.freeConnection(this.connectionName, vConn);
      fact.freeConnection(this.dataSourceName, this.connectionName, vConn);
    }
    catch (Exception ex) {
      // The executor is closed and the connection released before rethrowing; only the message of
      // the original exception is kept.
      executed = false;
      if (serv != null) {
        serv.close();
      }
      if (fact != null) {
        fact.freeConnection(this.connectionName, vConn);
        fact.freeConnection(this.dataSourceName, this.connectionName, vConn);
      }
      throw new Exception(ex.getMessage());
    }
  }

  /**
   * Fields come out in HashMap iteration order, not column order; a non-field value yields an
   * empty line, and PARAMS is always empty.
   */
  private StringBuffer FieldstoXml() throws Exception {
    StringBuffer sbuf = new StringBuffer("<METADATA><FIELDS>\n");
    Iterator i = fieldMap.values().iterator();
    Object obj = null;
    String str = "";
    while (i.hasNext()) {
      obj = i.next();
      if (obj instanceof DataSourceFieldFace) {
        str = ( (DataSourceFieldFace) obj).toXml();
      }
      else {
        str = "";
      }
      sbuf.append(str);
      sbuf.append("\n");
    }
    sbuf.append("</FIELDS><PARAMS/></METADATA>");
    sbuf.append("\n");
    return sbuf;
  }

  /**
   * Writes straight to the stream in the report charset, GB2312 when unset; each record's XML is
   * concatenated with no separator.
   */
  private void RecordstoXml(OutputStream ofs) throws Exception {
    String reportCharset = ReportInitPathFactory.reportCharset;
    if (reportCharset == null || reportCharset.length() <= 0) {
      reportCharset = "GB2312";
    }

    String str = "<ROWDATA>";
    ofs.write(str.getBytes(reportCharset));
    Iterator i = recordList.iterator();
    String Xmlstr = "";
    Object obj = null;
    if (Logger.verbose) {
      Logger.log("==========Out Data Begin=============");
    }
    while (i.hasNext()) {
      obj = i.next();
      if (obj instanceof DataSourceRecordFace) {
        Xmlstr = ( (DataSourceRecordFace) obj).toXml();
      }
      else {
        Xmlstr = "";
      }
      str = Xmlstr;
      ofs.write(str.getBytes(reportCharset));
      if (Logger.verbose) {
        Logger.log(str);
      }
    }
    if (Logger.verbose) {
      Logger.log("==========Out Data   End=============");
    }
    str = "</ROWDATA>";
    ofs.write(str.getBytes(reportCharset));
  }

  /**
   * DataIslands xml格式数据集
   * @param ofs OutputStream
   * @throws Exception
   * @return boolean
   */
  public boolean SourceDataToXml(OutputStream ofs) throws Exception {
    // sourceType 3 writes nothing and reports false; all other sources return true.
    if (!isSqlEnabled()) {
      return false;
    }

    String reportCharset = ReportInitPathFactory.reportCharset;
    if (reportCharset == null || reportCharset.length() <= 0) {
      reportCharset = "GB2312";
    }

    // An XML-loaded source writes its buffered file text unchanged, with no header or DATAPACKET
    // wrapper added.
    if (loadKind == 2) { //直接输出到数据集
      if (xmlBuffer != null) {
        ofs.write(xmlBuffer.toString().getBytes(reportCharset));
      }
      return true;
    }
    // The buffer is reused for the header, then reset so it ends up holding only the closing tag;
    // the rows go to the stream directly in between.
    xmlBuffer = new StringBuffer(
        "<?xml version=\"1.0\" encoding=\"" + reportCharset + "\" standalone=\"yes\"?>" +
        "<DATAPACKET Version=\"2.0\">\n");
    StringBuffer tmpBuf = new StringBuffer("");
    tmpBuf.append(FieldstoXml().toString());
    tmpBuf.append("\n");
    xmlBuffer.append(tmpBuf);
    ofs.write(xmlBuffer.toString().getBytes(reportCharset));
    xmlBuffer = new StringBuffer("");
    RecordstoXml(ofs);
    xmlBuffer.append("</DATAPACKET>");
    ofs.write(xmlBuffer.toString().getBytes(reportCharset));

    if (Logger.debug) {
      Logger.log("Successful to output data to :OutputStream");
    }
    return true;
  }

  /**
   * 以XML格式输出数据集
   *
   * @return StringBuffer
   */
  public StringBuffer SourceToXml() {
    String reportCharset = ReportInitPathFactory.reportCharset;
    if (reportCharset == null || reportCharset.length() <= 0) {
      reportCharset = "GB2312";
    }

    StringBuffer sbuf = new StringBuffer("<DataSource SourceName=\"");
    // StringBuffer.append writes the text "null" for a null String, so a missing name or parent
    // name appears as null in the attributes.
    sbuf.append(this.sql);
    sbuf.append("\" SourceInstanceName=\"");
    sbuf.append(getSourceInstanceName());
    sbuf.append("\" Type=\"");
    sbuf.append(this.sourceType);
    sbuf.append("\" ParentSourceName=\"");
    sbuf.append(this.parentSourceName);
    sbuf.append("\" >");
    //转换成BASE64的样式存储
    sbuf.append("<SourceDesc>");
    BASE64Encoder utf8enc=new BASE64Encoder();
    String sql1 = this.sqlText;
    if (sql1 == null) {
      sql1 = "";
    }
    // SQL-enabled sources encode sqlText; a sourceType 3 source encodes executedSql, first storing
    // sqlText there when execSQL never ran. Both use the platform default charset for bytes.
    if(this.isSqlEnabled()){
      sql1 = utf8enc.encodeBuffer(sql1.getBytes());
    }else{
      if(this.executedSql==null){
        this.executedSql = sql1;
      }
      sql1 = utf8enc.encodeBuffer(this.executedSql.getBytes());
    }
    sbuf.append(sql1);
    sbuf.append("</SourceDesc>");

    sbuf.append("<MastSource MastSourceName=\"");
    sbuf.append(this.mastSourceName);
    sbuf.append("\" MastIndexName=\"");
    sbuf.append(this.mastIndexName);
    sbuf.append("\" DetailIndexName=\"");
    sbuf.append(this.detailIndexName);
    sbuf.append("\" />");
    sbuf.append("</DataSource>");
    return sbuf;
  }

  /**
   * 是否执行过SQL
   * @return boolean
   */
  public boolean isExecSQL() {
    return executed;
  }

  public void setExecSQL(boolean vExec) {
    // Setting true makes execSQL skip the query; setting false allows a rerun, which appends to
    // the existing records.
    this.executed = vExec;
  }

  public String toString() {
    // Lowercases the stored sql field itself, so later SourceToXml output and the instance-name
    // fallback also see the lowercase name; returns null when sql is null.
    if (sql != null && sql.length() > 0) {
      sql = sql.toLowerCase();
    }
    return sql;
  }

  public DataSourceUserExpand getDataSourceExpandClass() {
    return dataSourceExpand;
  }

  public void setDataSourceExpandClass(DataSourceUserExpand vExpand){
    this.dataSourceExpand=vExpand;
  }

  public void setExpandClass(String vExpandClass) {
    if (Logger.verbose) {
      Logger.log("Seting datasource or record expend:" + vExpandClass);
    }
    try {
      // A single instance can fill both hooks when it implements both interfaces; a null or
      // unloadable class name is silently ignored and keeps the previous hooks.
      java.lang.Class cls = Class.forName(vExpandClass);
      Object inst = cls.newInstance();
      if (inst instanceof DataSourceUserExpand) { //实现了扩充接口
        this.dataSourceExpand = (DataSourceUserExpand) inst;
      }
      if (inst instanceof ReportRecordChange) { //实现了扩充接口
        this.recordExpand = (ReportRecordChange) inst;
      }
    }
    catch (Exception ex) {}
  }

  public void setRecordExpand(ReportRecordChange vRecordExpand) {
    this.recordExpand = vRecordExpand;
  }

  /**
   * 获取记录级的扩展接口
   * @return recordExpand ReportRecordChange
   */
  public ReportRecordChange getRecordExpand() {
    return this.recordExpand;
  }

  public void setChartsetEncode(String sourceCharset,
                                String targetCharset, int encodeType) {
    // Type 1 sets the per-value conversion used while filling rows, type 2 sets the charsets
    // passed to the executor, and any other value changes nothing.
    if (encodeType == 1) {
      this.sourceEncoding = sourceCharset;
      this.targetEncoding = targetCharset;
    }
    else if (encodeType == 2) {
      this.dbSourceEncoding = sourceCharset;
      this.dbTargetEncoding = targetCharset;
    }
  }

  public String getDatabaseConnectionName() {
    return this.connectionName;
  }

  public HashMap getDataSourceFields() {
    // Returns the live map, so changes made by the caller show up in later XML output and width
    // tracking.
    return this.fieldMap;
  }

  public int getDataSourceQueryTimeOut() {
    return this.queryTimeout;
  }

  public void setDataSourceQueryTimeOut(int vTimeOut) {
    // Zero or negative values are ignored and the previous timeout is kept.
    if (vTimeOut > 0) {
      this.queryTimeout = vTimeOut;
    }
  }

}
