/*
 * Holds one report data set: field definitions keyed by lower-cased name plus a list of records,
 * filled from a JDBC ResultSet, an XML stream or a delimited text stream, and written back out as
 * XML. execSQL drives the database path: it resolves the SQL through a ProcedureCaller, gets a
 * connection from a factory class named in ReportInitPathFactory.classFactory, picks an execution
 * call by database product name, then passes the ResultSet to loadResultSet. Each record added
 * through insertRecord widens field definitions, so every width is at least the largest byte
 * length seen. The executed flag is shared by all load paths and stops execSQL from querying
 * twice. The loadMode field decides whether SourceDataToXml replays buffered XML or builds it from
 * fields and records, and type 3 sources never touch the database.
 */
package com.calvitro.datasource.impl;

import com.calvitro.licensing.core.ByteHelper;
import com.calvitro.maxreport.logging.Logger;
import com.calvitro.maxreport.projects.ParamIterator;
import com.calvitro.maxreport.projects.SoftdogReportChecker;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import sun.misc.BASE64Encoder;
import sun.misc.CharacterEncoder;

/**
 * 报表数据引擎
 */

public class ReportDataSource implements DataSourceFace
{
  protected String defaultValue = null;
  /**
   * A null definition returns at once, leaving every field at its declared default (sourceName
   * null, type 0, connection alias "default"). Otherwise SQL, names, type, master/detail link
   * names and the connection alias are copied from the definition. dbConnName becomes
   * connectionSource, the fallback lookup key in execSQL. setExpandClass may fill the expand hook,
   * the record-change hook, or both.
   */
  public ReportDataSource(String dbConnName,ParamIterator pp)
  {
      if(pp == null)return;
      connectionSource = dbConnName;
      sourceDefinition = pp;
      sqlString = pp.getSqlString();
      this.sourceName = pp.getSourceName();
      this.sourceInstanceName = pp.getSourceInstanceName();
      setExpandClass(pp.getExpandClassName());
      this.type = pp.getType();
      this.parentSourceName = pp.getParentSourceName();
      this.mastSourceName = pp.getMastSourceName();
      this.mastIndexName = pp.getMastIndexName();
      this.detailIndexName = pp.getDetailIndexName();
      this.databaseConnectionName = pp.getDatabaseConnectionName();
      if(Logger.debugEnabled)Logger.log("Initializeing datasource:"+pp.getSourceName());
      
  }
  /**
   * Keys are lower-cased field names and values are DataSourceFieldFace definitions;
   * getDataSourceFields hands out this same map.
   */
  private HashMap fieldMap = new HashMap();
  /**
   * Records in insertion order, handed out as-is by getDataSourceRecords and written in this order
   * by RecordstoXml.
   */
  private Vector records = new Vector();
  private String sqlString = null;
  /**
   * SQL text after parameter resolution in execSQL; for type 3 sources SourceToXml writes this
   * instead of sqlString.
   */
  private String currentSql = null;
  private String sourceName = null;
  /**
   * Set true at the start of every load path, so a later execSQL returns without querying; only
   * loadFromResultSet and execSQL reset it to false on failure.
   */
  private boolean executed = false;
  private SysReportsParamsFace params = null;
  private String sourceInstanceName = "";
  //-------Record change interface opreator class-----------------
  private ReportRecordChange recordChange = null;
  private DataSourceUserExpand expandClass = null;
  //Data source type: 1 runs as procedure, 3 skips the database query
  private int type = 0;
  private String parentSourceName = null;
  private String mastSourceName = "";
  private String mastIndexName = "";
  private String detailIndexName = "";
  private ParamIterator sourceDefinition =null;
   /**
   * load mode
   * 0 - null
   * 1 means data load from database recordset
   * 2 means data load from xmlfile
   */
  private int loadMode = 0;
  private int recordCount = 0;
  private StringBuffer xmlBuffer = null;
  private int dataMode = 1;
  /**
   * Conversion applied to every value read in loadResultSet, set by setChartsetEncode with type 1.
   */
  private String fromEncoding = null;
  private String toEncoding = null;
  private String alternateFromEncoding = null;//备用数据源转码从
  private String alternateToEncoding = null;//备用数据源转码到
  private SoftdogReportChecker recordParams = null;
  /*****对应数据库连接池中的别名*/
  private String databaseConnectionName = "default";
  /*****Sql执行时间*/
  private int queryTimeOut = 0;
  /*****数据库连接来源对应dataSet名*/
  private String connectionSource = null;
  /**
   * inser field method add field define to fields Map
   * @param fieldDef DataSourceFieldFace
   */
  public void insertField(DataSourceFieldFace fieldDef)
  {
      // Names are lower-cased, so "Amount" and "amount" share one entry, and the new definition
      // replaces any existing one under that key.
      String fieldName = fieldDef.getFieldname();
      fieldName = fieldName.toLowerCase();
      DataSourceFieldFace testField = (DataSourceFieldFace)fieldMap.get(fieldName);
      if(testField != null) fieldMap.remove(fieldName);
      fieldMap.put(fieldName ,fieldDef);
  }
  /**
   * insert field method add field define to fields Map
   * @param fieldDef DataSourceFieldFace
   * @param checkFieldName boolean : false : if fieldmap had the same field will not add
   */
  public void insertField(DataSourceFieldFace fieldDef, boolean checkFieldName)
  {
      // With checkFieldName false an existing definition under the same lower-cased name is kept
      // and the new one dropped; with true the new one replaces it, as in the one-argument
      // overload.
      String fieldName = fieldDef.getFieldname();
      fieldName = fieldName.toLowerCase();
      DataSourceFieldFace testField = (DataSourceFieldFace)fieldMap.get(fieldName);
      if(checkFieldName == false && testField != null) return;
      if(testField != null)fieldMap.remove(fieldName);
      fieldMap.put(fieldName,fieldDef);
 }
  /**
   * update field width method
   * private
   * @param fieldname field code name
   * @param realFieldwidth real width(bytes count) by fieldvalue
   */
  private void updateFieldWidth(String fieldname,int realFieldwidth)
  {
      // Widths only grow and names with no definition are ignored. For example, a stored width of
      // 10 and a 14-byte value give 14; a later 6-byte value leaves 14.
      fieldname = fieldname.toLowerCase();
      DataSourceFieldFace tmpDef = (DataSourceFieldFace)fieldMap.get(fieldname);
      if(tmpDef == null) return;
      if(realFieldwidth > tmpDef.getFieldwidth())
      {
          tmpDef.setFieldwidth(realFieldwidth);
      }
  }
  /**
   * update fields define width by record value length
   * @param record DataSourceRecordFace record
   */
  private void updateFieldWidths(DataSourceRecordFace record)
  {
      // Walks every defined field, not only those set in this record; a missing value counts as
      // empty (0 bytes), which never shrinks a width. Byte counts use the platform default
      // charset, so one multi-byte character can count as several.
      String fieldNames[] = (String[])fieldMap.keySet().toArray(new String[0]);
      int fieldwidth = 0;
      String fieldvalue = null;
      for(int i=0; i<fieldNames.length; i++)
      {
          fieldvalue = record.getFieldValue(fieldNames[i]);
          if(fieldvalue == null) fieldvalue = "";
          fieldwidth = fieldvalue.getBytes().length;
          updateFieldWidth(fieldNames[i],fieldwidth);
      }
  }

  /**
   * insert record method
   * @param record DataSourceRecordFace
   */
  public void insertRecord(DataSourceRecordFace record)
  {
      // The record is stored first, then every field definition is widened to fit its values.
      records.add(record);
      updateFieldWidths(record);
  }
  /**
   * get data source define sql string...
   * @return String sql string
   */
  public String getSQLString()
  {
     return sqlString;
  }
   /**
    * set data source define sql string and getdata source name
    * @param sourceName String
    * @param sql String
    */
  public void setSQLString(String sourceName,String sql)
  {
      // sourceName also feeds toString and is the fallback of getSourceInstanceName.
      this.sourceName = sourceName;
      this.sqlString = sql;
  }
   /**
    * set data source define sql string...
    * @param sql String
    */
   public void setSQLString(String sql)
   {
       this.sqlString = sql;
   }
   /**
    * This method is set the data souce instance name...
    * @param sourceName String
    */
   public void setSourceInstanceName(String sourceName)
   {
       // Null is ignored but an empty string is stored, and getSourceInstanceName then falls back
       // to sourceName.
       if(sourceName == null)return;
       this.sourceInstanceName = sourceName;
   }
   /**
    * This method is get the data souce instance name...
    * @return String
    */
   public String getSourceInstanceName()
   {
       // A non-empty instance name wins; otherwise sourceName is returned, which may be null.
       if(sourceInstanceName != null && sourceInstanceName.length() >0)return sourceInstanceName;
       return sourceName;
   }
  /**
   * load data from JDBC ResultSet
   * @param resultSet ResultSet
   */
  public void loadFromResultSet(ResultSet resultSet)
  {
      try
      {
        // A null result set returns before either flag changes.
        if(resultSet == null) return;
         // Flags are set before loading, so a failure partway resets executed to false but keeps
         // loadMode 1 and any fields and records already inserted; the exception is only logged.
         loadMode = 1;
        executed = true;
         loadResultSet(resultSet);
      }catch(Exception ex)
      {
          Logger.log("Load data error:"+ ex);
          executed = false;
      }
  }
  /**
   * load data from XML file stream
   *
   * @param FileName 文件名
   */
  public void loadFromXmlFile(String FileName)
  {
      // A null name returns quietly; open and read errors are logged, not thrown.
      if(FileName == null)return;
      try
      {
          FileInputStream xmlFile = new FileInputStream(FileName);
          loadFromXmlFile(xmlFile);
          xmlFile.close();
      }catch(Exception ex)
      {
          Logger.log("Load data error:"+ ex);
      }
  }
  /**
   * load data from XML file stream
   * @param xmlInputStream  输入流
   *
   */
  public void loadFromXmlFile(InputStream xmlInputStream) throws Exception
  {
      try
      {
          // loadMode 2 makes SourceDataToXml write xmlBuffer unchanged instead of building XML
          // from fields and records; nothing here parses the text into fields or records.
          loadMode = 2;
          executed = true;
          xmlBuffer = new StringBuffer("");
          // InputStreamReader with no charset decodes with the platform default.
          BufferedReader fin = new BufferedReader(new InputStreamReader(xmlInputStream));
          String line = null;
          // readLine drops line terminators, so lines are joined with nothing between them.
          while ((line = fin.readLine()) != null)
          {
            xmlBuffer.append(line);
          }
          fin.close();
      }catch(Exception ex)
      {
          throw new Exception("Load data error:"+ ex);
      }
  }
  /**
   * load data from Text Data File
   * @param FileName String
   */
  public void loadFromTextFile(String FileName, String splitChar)
  {
      // A null name returns quietly; errors are printed and logged, not thrown.
      if(FileName == null)return;
      try
      {
          FileInputStream txtFile = new FileInputStream(FileName);
          loadFromTextFile(txtFile,splitChar);
          txtFile.close();
      }catch(Exception ex)
      {
          ex.printStackTrace();
          Logger.log("Load data error:"+ ex);
      }
  }

  /**
   * load data from Text Data Inpustream
   * @param txtInputStream InputStream
   * @param splitChar String
   * @throws Exception
   */
  public void loadFromTextFile(InputStream txtInputStream,String splitChar)throws Exception
  {
      try
      {
          // Parsing is delegated to TextFileImporter, which is given this data source and the
          // separator; executed is set before reading starts.
          TextFileImporter datafile = new TextFileImporter(splitChar,this);
          executed = true;
          datafile.readStream(txtInputStream);
      }catch(Exception ex)
      {
        throw new Exception("Load data error:"+ ex);
      }
  }

  public int getDataMode()
  {
     return dataMode;
  }

  public void setDataMode(int value)
  {
     dataMode = value;
  }
   /**
    * 使用MIME BASE64编码一个流
    * @param in InputStream
    * @return String
    */
   private String encodeBase64(InputStream in)
   {
       // A null stream gives null, and any encoding failure is swallowed and yields "".
       // BASE64Encoder.encodeBuffer splits output into lines, each ending in a line break, which
       // loadResultSet trims from the end.
       if(in == null) return null;
       ByteArrayOutputStream bout = new ByteArrayOutputStream();
       String geneStr = "";
       try
       {
         CharacterEncoder encoder = new BASE64Encoder();
         encoder.encodeBuffer(in, bout);
         geneStr = bout.toString();
       }catch(Exception ex)
       {

       }finally
       {
          try{bout.close();}catch(Exception ex){}
       }
       return geneStr;
   }
  /**
   * load data source recordset from jdbc ResultSet Type
   * and create new data source form result set
   * @param resultSet ResultSet
   * @throws Exception
   */
  private void loadResultSet(ResultSet resultSet) throws Exception
  {
      // Unlike loadFromResultSet, a null here throws.
      if(resultSet == null)throw new Exception("Can not get deferent result,check your program please!");
      //connect jdbc resultSet set fields to sysreports Data Sets Recordset
      ResultSetMetaData MapData = null;
      try
      {
        // Column metadata is read first so every column has a definition before any row is read.
        MapData = resultSet.getMetaData();
        int columtype = 0;  //ResultSet Filed type
        int width = 0; //ResultSet Field width
        String typeStr = "";
        String typeStr2= "";
        String fieldname = "";
        int i = 1;
        for(i = 1; i <= MapData.getColumnCount(); i++)
        {
          columtype = MapData.getColumnType(i);
          width = 0;
          fieldname = "";
          typeStr = "";
          typeStr2= "";

          // Column names are lower-cased to match the fieldMap keys used below.
          fieldname = (MapData.getColumnName(i)).toLowerCase();

          // DECIMAL, FLOAT, DOUBLE and NUMERIC become "float"; binary types and BLOB "Binary";
          // INTEGER "integer"; VARCHAR "String" with its declared precision; CLOB "Text"; DATE,
          // TIME and TIMESTAMP "datetime"; any other type, such as CHAR or BIGINT, "string" with
          // width 4. Width -1 is passed for non-text types.
          switch(columtype)
          {
            case Types.DECIMAL:
            case Types.FLOAT:
                 typeStr2= "float";
                 typeStr = "float";
                 this.insertField(new FieldDefinition(fieldname,typeStr,-1,null));
                 break;
            case Types.DOUBLE:
                 this.insertField(new FieldDefinition(fieldname,"float",-1,null));
                 break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                  this.insertField(new FieldDefinition(fieldname,"Binary",-1,null));
                  break;
            case Types.INTEGER:
                 this.insertField(new FieldDefinition(fieldname,"integer",-1,null));
                 break;
            case Types.VARCHAR:
                 width = MapData.getPrecision(i);
                 // A precision of 0 or less falls back to 4, the same width as the default case;
                 // actual values raise it later.
                 if(width <=0)width = 4;
                 this.insertField(new FieldDefinition(fieldname,"String",width,null));
                 break;
            case Types.CLOB:
                 this.insertField(new FieldDefinition(fieldname,"Text",-1,null));
                 break;
            case Types.NUMERIC:
                 this.insertField(new FieldDefinition(fieldname,"float",-1,null));
                 break;
            case Types.DATE:
                 this.insertField(new FieldDefinition(fieldname,"datetime",-1,null));
                 break;
            case Types.TIME:
                 this.insertField(new FieldDefinition(fieldname,"datetime",-1,null));
                 break;
            case Types.TIMESTAMP:
                 this.insertField(new FieldDefinition(fieldname,"datetime",-1,null));
                 break;
            default:
                 this.insertField(new FieldDefinition(fieldname,"string",4,null));
                 break;
          }
        }
     }catch(SQLException ex)
     {
       // The SQLException is rebuilt from its message only.
       throw new SQLException(ex.getMessage());
     }
     //End for Resutset to Field
     int recNum = 0;
     int RESULTSET_BIG_RECORD = 0;
     //////load Data///////////
     try
     {
       // Rows are read with the same column count and names as the metadata pass.
       int maxCount = MapData.getColumnCount();
       DataSourceRecordFace tmpRecord = null;
       String fieldVal = null;
       String fieldname = null;
       DataSourceFieldFace tmpDef = null;
       int i = 0;
       while(resultSet.next())
       {
         recNum++;
         //大数据集的记录数限定
         RESULTSET_BIG_RECORD = ReportInitPathFactory.bigRecordSet;
         // The limit is re-read from ReportInitPathFactory.bigRecordSet for each row; 0 means no
         // limit. With a limit of 1000, rows 1 to 1000 are kept and row 1001 is read but
         // discarded.
         if(RESULTSET_BIG_RECORD != 0 && RESULTSET_BIG_RECORD < recNum)
         {
             Logger.log("record num:"+recNum +
                        "  RESULTSET_BIG_RECORD="+
                        RESULTSET_BIG_RECORD);
             break;
         }
         //jdbc ResultSet Begin get records to data set
         tmpRecord = new FieldValueRecord();
         for(i = 1; i <= maxCount; i++)
         {
            // Columns are matched by lower-cased name, so two columns with the same name share one
            // definition and one record key.
            fieldname = MapData.getColumnName(i).toLowerCase();
            //二进制字段使用Base64进行编码处理
            fieldVal = null;
            tmpDef = (DataSourceFieldFace)fieldMap.get(fieldname);
            // Only a definition typed "bin.hex" (ignoring case) takes the binary path; every other
            // type, including "Binary" set above, is read with getString.
            if(tmpDef.getFieldtype().equalsIgnoreCase("bin.hex"))
            {
                InputStream in = resultSet.getBinaryStream(i);
                fieldVal = encodeBase64(in);
                // Trims one trailing line break, CRLF or a lone CR or LF, left by encodeBuffer;
                // breaks inside longer values stay.
                if(fieldVal.endsWith("\r\n"))
                {
                    fieldVal = fieldVal.substring(0,fieldVal.length()-2);
                }else if(fieldVal.endsWith("\n") || fieldVal.endsWith("\r"))
                {
                    fieldVal = fieldVal.substring(0,fieldVal.length()-1);
                }

            }else
            {
                fieldVal = resultSet.getString(i);
            }

            try
            {
                if(tmpDef != null)
                {
                  // Null defaults: "string" (any case) gives "", "integer" and "float" give "0",
                  // and every other type, e.g. "Text", "Binary" or "datetime", gives "1900-01-01".
                  // Non-null date and datetime values have their spaces turned into "T".
                  if(fieldVal == null)
                  {
                      if(tmpDef.getFieldtype().equalsIgnoreCase("string"))
                      {
                         fieldVal = "";
                      }else if(tmpDef.getFieldtype().equalsIgnoreCase("integer"))
                      {
                         fieldVal = "0";
                      }else if(tmpDef.getFieldtype().equalsIgnoreCase("float"))
                      {
                         fieldVal = "0";
                      }else
                      {
                        fieldVal = "1900-01-01";
                      }
                  }else if(tmpDef.getFieldtype().equalsIgnoreCase("datetime") ||
                           tmpDef.getFieldtype().equalsIgnoreCase("date"))
                  {
                      //将日期中间的空格转换为T
                      fieldVal = ByteHelper.replaceText(fieldVal, " ", "T");
                      
                  }
                }
            }catch(Exception e)
            {
                // Any failure while defaulting or converting turns the value into an empty string.
                fieldVal = "";
            }

            // Encoding conversion and cleaning run on every value after defaulting, using the type
            // 1 encodings from setChartsetEncode.
            fieldVal = ByteHelper.CodeTran(fieldVal,this.fromEncoding,this.toEncoding);
            fieldVal = ByteHelper.cleanValue(fieldVal);
            tmpRecord.setFieldValue(fieldname,fieldVal);
            // Width is measured on the final, converted value.
            this.updateFieldWidth(fieldname,fieldVal.getBytes().length);
         }
         // The record-change hook gets this engine and the record, may hand back a different
         // record, and that record is measured against every field again.
         if(recordChange != null)
         {
            recordChange.DataEngine = this;
            recordChange.setRecord(tmpRecord);
            recordChange.ChangRecord();
            tmpRecord = recordChange.getRecord();
            this.updateFieldWidths(tmpRecord);
         }
         // insertRecord measures widths once more before storing the record.
         this.insertRecord(tmpRecord);
       }
     }catch(Exception ex)
     {
       // Any failure while loading rows becomes an SQLException carrying only the message; rows
       // inserted before it stay.
       throw new SQLException(ex.getMessage());
     }
  }
  /**
   * True for every type except 3, the type that skips the database.
   */
  private boolean isNotMode3()
  {
      return !(this.type == 3);
  }
  /**
   * Type 1 makes ProcedureCaller treat the SQL as a procedure.
   */
  private boolean isMode1()
  {
     return this.type == 1;
  }
  /**
   * The class named in ReportInitPathFactory.classFactory is built with its no-argument
   * constructor; any failure, including a null name or a class not implementing DBConnFace, yields
   * null, which execSQL reports only for non-type-3 sources.
   */
  private DBConnFace createConnectionFactory()
  {
      String classname = ReportInitPathFactory.classFactory;
     try
     {
       Class factory = Class.forName(classname);
       Object obj = factory.newInstance();
       return (DBConnFace)obj;
     }catch(Exception ex)
     {
       return null;
     }
  }
  /**
   * exec data source define sql and get data from dbms
   * @param params SysReportsParamsFace
   * @throws Exception Exception
   */
  public void execSQL(SysReportsParamsFace params)
      throws Exception
  {
     //Get sql define and connect DBMS for db recordset
     if(sqlString == null || sqlString.length() <= 0)
       throw new Exception("Can not run a empty storage procedure!");
     //如果已经执行了，就不再执行
     if(executed)return;
     // The factory is created before work starts so the failure path can release a connection
     // through it.
     DBConnFace dbFactory = createConnectionFactory();
     Connection connect = null;
     // executed is set before any work and reset to false in the catch, so a failed run can be
     // retried.
     this.params = params;
     executed = true;
     ProcedureCaller caller = null;
     try
     {
        caller = new ProcedureCaller();
        // The caller gets the type 2 (alternate) encodings; the type 1 encodings are applied later
        // to loaded values in loadResultSet.
        caller.setCodeConversion(this.alternateFromEncoding,this.alternateToEncoding);
        caller.sql = sqlString;
        caller.paramsFace = this.params;
        caller.queryTimeout = this.queryTimeOut;
        caller.paramIterator = this.sourceDefinition;
        caller.procedure = this.isMode1();
        // resolveSql returns a log text shown only when tracing; the resolved SQL is kept in
        // currentSql even for type 3.
        String log = caller.resolveSql();
        currentSql = caller.resolvedSql;//当前改数据集使用的sql语句
        if(Logger.debugEnabled)
        {
           Logger.log("Prepareing SQL:");
           Logger.log("=====================SQL=====================");
           Logger.log(currentSql);
           if(Logger.traceEnabled)
           {
             Logger.log("              ================               ");
             Logger.log(log);
           }
           Logger.log("=====================SQL=====================");
        }
        //Sql 确认字符集转换
        if(Logger.debugEnabled)Logger.log("Datasource coding:"+fromEncoding +" ->"+ toEncoding);
        // Type 3 stops here with executed true and no records, before any connection is requested,
        // so a null factory is not an error for it.
        if(isNotMode3() == false)
        {
           if(Logger.debugEnabled)Logger.log("successful to run,already output data.");
           return;
        }
        if (dbFactory == null)
            throw new Exception("There is not active database connect factory," +
                                "set it in file:sys_report.properties!");
        // Looked up first by alias alone, then retried with connectionSource as well.
        connect = dbFactory.getConnection(databaseConnectionName);
        if(connect == null)connect = dbFactory.getConnection(connectionSource,databaseConnectionName);
        if(connect == null)
           throw new Exception("Can not get database connection!");
        
        caller.connection = connect;
        ResultSet resultSet = null;
        DatabaseMetaData dbMeta = connect.getMetaData();
        // The product name is lower-cased and matched by substring in a fixed order, first match
        // wins: "PostgreSQL" becomes "postgresql", contains "postgres", and uses
        // executeStoredProcedure. Unmatched products use executeFunction, as SQL Server does.
        String dbName = dbMeta.getDatabaseProductName().toLowerCase();
        if(Logger.traceEnabled)Logger.log("Prepareing operate database:"+dbName);
        if(dbName.indexOf("oracle") != -1)
        {
            //ORACLE DATABASE
            resultSet = caller.executeQuery();
        }else if(dbName.indexOf("postgres") != -1)
        {
            //postgres
            resultSet = caller.executeStoredProcedure();
        }else if(dbName.indexOf("interbase") != -1)
        {
            //Interbase Mode
            resultSet = caller.executeProcedureSingle();
        }else if(dbName.indexOf("sql server") != -1)
        {
            //Sql Server Mode
            resultSet = caller.executeFunction();
        }else if ( dbName.indexOf("mysql") != -1)
        {
            //MySql
            resultSet = caller.executeBatchProcedure();
        }else if ( dbName.indexOf("db2") != -1)
        {
            //DB2
            resultSet = caller.executeProcedureResult();
        }else if (dbName.indexOf("sybase") != -1)
        {
            //Sybase
            resultSet = caller.executeUpdateProcedure();
        }else
        {
            //Default use Sql Server
            resultSet = caller.executeFunction();
        }

        try
        {
          if(Logger.debugEnabled)Logger.log("Successful to run,prepareing output data.");
          // Any loading error is rethrown as a plain Exception, which the outer catch turns into
          // cleanup and a reset of executed.
          loadResultSet(resultSet);
          if(Logger.debugEnabled)Logger.log("Successful to output data.");
        }catch(Exception ex)
        {
           throw new Exception(ex.getMessage());
        }
        // On success the caller's resources are closed and the connection released through both
        // freeConnection overloads, mirroring the failure path below.
        caller.closeResources();
        dbFactory.freeConnection(databaseConnectionName,connect);
        dbFactory.freeConnection(connectionSource,databaseConnectionName,connect);
     }catch(Exception ex)
     {
        executed = false;
        if(caller != null)caller.closeResources();
        if(dbFactory != null)
        {
            dbFactory.freeConnection(databaseConnectionName,connect);
            dbFactory.freeConnection(connectionSource,databaseConnectionName,connect);
        }
        // Rethrown with the message only, after cleanup.
        throw new Exception(ex.getMessage());
     }
  }
  /**
   * data source define data recordset fields info to xml format
   *
   * @return StringBuffer the string buffer with fields info
   * @throws Exception
   */
  private StringBuffer FieldstoXml() throws Exception
  {
       // Each field's XML goes on its own line in HashMap iteration order, which follows neither
       // column nor insertion order; values that are not field definitions add empty lines. An
       // empty PARAMS element is always written.
       StringBuffer fieldsXml = new StringBuffer("<METADATA><FIELDS>\n");
       Collection fields = fieldMap.values();
       Iterator readerField = fields.iterator();
       Object tmpField = null;
       String tmpStr = "";
       while(readerField.hasNext())
       {
           tmpField = readerField.next();
           if(tmpField instanceof DataSourceFieldFace)
           {
               tmpStr = ((DataSourceFieldFace)tmpField).toXml();
           }else
           {
              tmpStr = "";
           }
           fieldsXml.append(tmpStr);
           fieldsXml.append("\n");
       }
       fieldsXml.append("</FIELDS>");
       fieldsXml.append("<PARAMS/>");
       fieldsXml.append("</METADATA>");
       fieldsXml.append("\n");
       return fieldsXml;
  }
  /**
   * data source originaly define data recordset records info to
   * xml format
   *
   * @param os OutputStream 输出流,数据文件将返回到该流中
   * @throws Exception
   */
  private void RecordstoXml(OutputStream os) throws Exception
  {
      //Output Records
      String tmpStr = "";
      // A null or empty configured encoding falls back to GB2312, the same rule used in
      // SourceDataToXml and SourceToXml.
      String encoding = ReportInitPathFactory.encoding;
      if(encoding == null || encoding.length() <= 0)encoding = "GB2312";
      tmpStr = "<ROWDATA>";
      os.write(tmpStr.getBytes(encoding));

     Collection rFields = records;
     Iterator readerRecord = rFields.iterator();
     Object tmpRecord = null;
     tmpStr = "";
     String log = "";
     if(Logger.traceEnabled)Logger.log("==========Out Data Begin=============");
     // Each record is encoded and written to the stream separately, so the XML for all rows is
     // never held at once.
     while(readerRecord.hasNext())
     {
           tmpRecord = readerRecord.next();
           if(tmpRecord instanceof DataSourceRecordFace)
           {
               //用流来写，不用StringBuffer.append避免缓存过多的对象
               tmpStr = ((DataSourceRecordFace)tmpRecord).toXml();
           }else
           {
              tmpStr = "";
           }
           log = tmpStr;
           os.write(tmpStr.getBytes(encoding));
           if(Logger.traceEnabled)Logger.log(log);
     }
      if(Logger.traceEnabled)Logger.log("==========Out Data   End=============");

      tmpStr = "</ROWDATA>";
      os.write(tmpStr.getBytes(encoding));

  }
  /**
   *
   * @param os OutputStream 输出流,数据文件将返回到该流中
   * @throws Exception
   */
  public boolean SourceDataToXml(OutputStream os) throws Exception
  {
     // Type 3 sources write nothing and return false; every other path returns true.
     if(!this.isNotMode3())return false;
     String encoding = ReportInitPathFactory.encoding;
     if(encoding == null || encoding.length() <= 0)encoding = "GB2312";
     // Text loaded by loadFromXmlFile is written as-is in the configured encoding, with no header,
     // metadata or record output added.
     if(loadMode == 2)
     {
        if(xmlBuffer != null)os.write(xmlBuffer.toString().getBytes(encoding));
        return true;
     }
     //Output magic xml head
     xmlBuffer = new StringBuffer("<?xml version=\"1.0\" encoding=\""+encoding+"\" standalone=\"yes\"?>"+
                                  "<DATAPACKET Version=\"2.0\">\n");
     StringBuffer fieldDefine = new StringBuffer("");
     fieldDefine.append(this.FieldstoXml().toString());
     fieldDefine.append("\n");
     xmlBuffer.append(fieldDefine);
     //记录字段信息
     os.write(xmlBuffer.toString().getBytes(encoding));
     xmlBuffer = new StringBuffer("");
     //输出数据记录信息
     this.RecordstoXml(os);
     xmlBuffer.append("</DATAPACKET>");
     //记录尾部信息
     os.write(xmlBuffer.toString().getBytes(encoding));
     if(Logger.debugEnabled)Logger.log("Successful to output data to :OutputStream");
     return true;
  }
  /**
   * change the data source to xml format stringbuffer and return it
   *
   * @return StringBuffer the string buffer with data xml info
   */
  public StringBuffer SourceToXml()
  {
     String encoding = ReportInitPathFactory.encoding;
     if(encoding == null || encoding.length() <= 0)encoding = "GB2312";
     // Describes the definition, not the data; attribute values are appended without escaping, and
     // null names appear as "null".
     StringBuffer repstr = new StringBuffer("<DataSource SourceName=\"");
     repstr.append(this.sourceName);
     repstr.append("\" ");
     repstr.append("SourceInstanceName=\"");
     repstr.append(this.getSourceInstanceName());
     repstr.append("\" ");
     repstr.append("Type=\"");
     repstr.append(this.type);
     repstr.append("\" ");
     repstr.append("ParentSourceName=\"");
     repstr.append(this.parentSourceName);
     repstr.append("\" ");
     repstr.append(">");
     //sysreports Define exec sql
     repstr.append("<SourceDesc>");

     //为了防止出现<,>之类破坏XML结构的字符
     CharacterEncoder encoder = new BASE64Encoder();
     // The SQL is Base64-encoded so characters such as "<" cannot break the XML; encodeBuffer may
     // add line breaks inside it.
     String tmpStr = this.sqlString;
     if(tmpStr == null)tmpStr = "";
     // Type 3 writes the resolved SQL, or stores and writes the raw SQL if execSQL has not run;
     // other types write the raw sqlString.
     if(isNotMode3() == false)
     {
       if(this.currentSql == null)
       {
          this.currentSql = tmpStr;
       }
       tmpStr = encoder.encodeBuffer(currentSql.getBytes());
     }else
     {
         tmpStr = encoder.encodeBuffer(tmpStr.getBytes());
     }
     repstr.append(tmpStr);
     repstr.append("</SourceDesc>");
     repstr.append("<MastSource MastSourceName=\"");
     repstr.append(this.mastSourceName);
     repstr.append("\" MastIndexName=\"");
     repstr.append(this.mastIndexName);
     repstr.append("\" DetailIndexName=\"");
     repstr.append(this.detailIndexName);
     repstr.append("\" />");
     repstr.append("</DataSource>");
     return repstr;
   }
   public boolean isExecSQL()
   {
       return this.executed;
   }
   public void setExecSQL(boolean execed)
   {
       this.executed = execed;
   }
   public String toString()
   {
       if(sourceName != null && sourceName.length() > 0)
       {
         // sourceName is lower-cased in place, so calling toString changes what SourceToXml and
         // getSourceInstanceName return afterwards.
         sourceName = sourceName.toLowerCase();
       }
       return this.sourceName;
   }
   public DataSourceUserExpand getDataSourceExpandClass()
   {
       return this.expandClass;
   }    
   public void setDataSourceExpandClass(DataSourceUserExpand expandClass)
   {
       this.expandClass = expandClass;
   }
  public void setExpandClass(String classname)
  {
      // The class is built with its no-argument constructor and can fill both hooks if it
      // implements both interfaces; any failure, including a null name, is swallowed and earlier
      // hooks stay.
      if(Logger.traceEnabled)Logger.log("Seting datasource or record expend:"+classname);
      try
      {
          Class classRef = Class.forName(classname);
          Object classObj = classRef.newInstance();
          if(classObj instanceof DataSourceUserExpand)
          {
              this.expandClass = (DataSourceUserExpand)classObj;
          }
          if(classObj instanceof ReportRecordChange)
          {
              this.recordChange = (ReportRecordChange)classObj;
          }
      }catch(Exception ex)
      {

      }
  }
  //-------Record change interface opreator class-----------------
  public void setRecordExpand(ReportRecordChange expand)
  {
       // Replaces the hook that loadResultSet runs on each row.
       this.recordChange = expand;
  }
  public ReportRecordChange getRecordExpand()
  {
       return this.recordChange;
  }
  public void setChartsetEncode(String fromEn,String toEn,int type)
  {
      // Type 1 sets the conversion applied to loaded values in loadResultSet; type 2 sets the one
      // handed to ProcedureCaller; any other type is ignored.
      if(type == 1)
      {
        this.fromEncoding = fromEn;
        this.toEncoding = toEn;
      }else if(type == 2)
      {
          this.alternateFromEncoding = fromEn;
          this.alternateToEncoding = toEn;
      }
  }

  public String getDatabaseConnectionName()
  {
      return this.databaseConnectionName;
  }
  /**
   * fields field attribute information map
   *
   * @return HashMap a hash map include same fields
   */
  public HashMap getDataSourceFields()
  {
      // Returns the live map, so changes by callers affect widths and XML output.
      return this.fieldMap;
  }
  public int getDataSourceQueryTimeOut()
  {
      return this.queryTimeOut;
  }
  public void setDataSourceQueryTimeOut(int dataQueryTimeOut)
  {
     // Values of 0 or less are ignored, keeping the current timeout (0 by default), which execSQL
     // passes to ProcedureCaller.
     if(dataQueryTimeOut > 0)this.queryTimeOut = dataQueryTimeOut;
  }
  public Vector getDataSourceRecords()
  {
      // Returns the live vector that RecordstoXml iterates.
      return this.records;
  }
}
