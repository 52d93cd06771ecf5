/*
 * Holds one report data source: its field descriptors, keyed by lowercased name, and its row
 * records. The data can come from running the configured SQL through a SqlQueryExecutor and a
 * reflectively created connection factory, from copying a JDBC ResultSet, from a delimited text
 * stream, or from an XML stream kept verbatim. execSQL returns at once once the executed flag is
 * set, and every load path also sets that flag. loadRecords first turns result-set metadata into
 * field descriptors, then normalizes each row value and widens field widths as rows arrive.
 * SourceDataToXml writes fields and rows as a DATAPACKET document, or replays buffered XML, and
 * SourceToXml describes the source itself with its SQL in Base64.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.data;

import com.calvitro.engine.logging.ReportLogger;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.DataSourceConfig;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.ReportSessionState;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.util.TextUtil;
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

public class ReportDataSource implements DataSourceFace,Serializable
{
   protected String rowSuffix=null;
   /**
    * Every insert and lookup lowercases the key, so names that differ only in case share one
    * entry.
    */
   private HashMap fields= new HashMap();        //字段列表
   /**
    * Rows in insertion order; getDataSourceRecords hands out this same vector.
    */
   private Vector records=new Vector();          //数据记录
   private String sqlString=null;                //查询语句    
   private String sqlDescription=null;           //查询描述   
   private String sourceName=null;               //数据源名字  
   /**
    * When true, execSQL returns without querying. It is set by execSQL, loadFromResultSet and both
    * XML and text loads, and is cleared again only by failed SQL or ResultSet loads or setExecSQL.
    */
   private boolean sqlExecuted=false;            //是否执行SQL
   private SysReportsParamsFace params=null;           //参数
   private String sourceInstanceName="";         //实例化的名字
   private ReportRecordChange recordExpand=null;        //记录处理扩展
   private DataSourceUserExpand dataSourceExpand=null;  //处理扩展
   /**
    * Value 3 makes isRecordOutput false, so execSQL stops before connecting and SourceDataToXml
    * writes nothing; value 1 is passed to the executor as simpleType.
    */
   private int type=0;                           //数据类型
   private String parentSourceName=null;         //父数据源
   private String mastSourceName="";             //主数据源
   private String mastIndexName="";              //主数据索引
   private String detailIndexName="";            //子数据索引
   private DataSourceConfig sourceConfig=null;         //设置内容
   /**
    * Set to 1 by loadFromResultSet and 2 by the XML stream load; only 2 changes what
    * SourceDataToXml writes.
    */
   private int loadMode=0;                       //加载类型xml or sql
   private int loadState=0;                      //加载状态
   /**
    * Raw XML text in load mode 2; in other modes SourceDataToXml reuses it as a scratch buffer.
    */
   private StringBuffer xmlBuffer=null;                //xml格式缓冲
   private int exportMode=1;                     //导出XML的格式
   /**
    * The source pair converts each row value in loadRecords; the target pair below is handed to
    * the query executor in execSQL.
    */
   private String sourceCharset=null;            //源字符集
   private String sourceEncoding=null;           //源编码
   private String targetCharset=null;            //目标字符集
   private String targetEncoding=null;           //目标编码
   private ReportSessionState  sqlExecutor=null;
   private String connectionName="default";      //连接名字
   /**
    * Stays 0 until a positive value is set, and is passed unchanged to the executor.
    */
   private int  queryTimeOut=0;                  //超时限制
   /**
    * Set from the constructor argument and used as the second key for getConnection and
    * freeConnection.
    */
   private String dataSourceName=null;           //数据源的名字
   /**
    * Copies the config into fields and may instantiate an extension class; nothing is logged or
    * resolved beyond that.
    */
   public ReportDataSource(String sourceInstanceNameT,DataSourceConfig config)
   {
     // With a null config the instance keeps every initial value, including a null SQL string, so
     // a later execSQL throws.
     if(config==null)
       return;            
     dataSourceName=sourceInstanceNameT;
     sourceConfig=config;
     sqlString=config.getSqlString();
     sourceName=config.getSourceName();
     sourceInstanceName=config.getSourceInstanceName();
     this.setExpandClass(config.getExpandClassName());
     type=config.getType();
     parentSourceName=config.getParentSourceName();
     mastSourceName=config.getMastSourceName();
     mastIndexName=config.getMastIndexName();
     detailIndexName=config.getDetailIndexName();
     connectionName=config.getConnectionName();
     if(ReportLogger.debugEnabled)
       ReportLogger.log("Initializeing datasource:"+config.getSourceName());
   }
   /**
    * 加入一个字段定义
    * @param field DataSourceFieldFace
    */
   public void insertField(DataSourceFieldFace field)
   {
     String fileName=field.getFieldname();
     // Keys are lowercased so that loadRecords, which lowercases column names, finds the same
     // entries.
     fileName=fileName.toLowerCase();
     DataSourceFieldFace field0=(DataSourceFieldFace)fields.get(fileName);
     if(field0!=null)
       fields.remove(fileName);
     // The new descriptor always ends up stored, replacing any earlier one under the same
     // lowercased name.
     fields.put(fileName,field);
   }
   /**
    * 加入一个字段定义
    * @param field DataSourceFieldFace
    * @param skip boolean
    */
   public void insertField(DataSourceFieldFace field,boolean skip)
   {
     String fileName=field.getFieldname();
     fileName=fileName.toLowerCase();
     DataSourceFieldFace field0=(DataSourceFieldFace)fields.get(fileName);
     // With skip false an existing descriptor wins and the new one is dropped; with skip true, or
     // when none exists, the new one is stored.
     if(skip==false&&field0!=null)
        return;
     if(field0!=null)
       fields.remove(fileName);
     fields.put(fileName,field);
   }
   /**
    * Widths only grow and unknown names are ignored. Example: width 10 and a 12-byte value give
    * 12; a later 5-byte value leaves 12.
    */
   private void updateFieldWidth(String fieldName,int width)
   {
      fieldName=fieldName.toLowerCase();
      DataSourceFieldFace field=(DataSourceFieldFace)fields.get(fieldName);
      if(field!=null&&width>field.getFieldwidth())
         field.setFieldwidth(width);
   }
   /**
    * Walks every known field, not only those the record holds; a missing value counts as 0 bytes.
    */
   private void updateFieldWidths(DataSourceRecordFace record)
   {
      Iterator it=fields.keySet().iterator();
      String fileName=null;
      String fj=null;
      while(it.hasNext())
      {
         fileName=(String)it.next();
         fj=record.getFieldValue(fileName);
         if(fj==null)
            fj="";
         // Width is measured in bytes of the platform default charset, so a multi-byte character
         // counts as more than one.
         updateFieldWidth(fileName,fj.getBytes().length);
      }
   }
   /**
    * 加入纪录行
    * @param record DataSourceRecordFace
    */
   public void insertRecord(DataSourceRecordFace record)
   {
     // Appending first and then widening keeps widths at least the byte length of every stored
     // value.
     records.add(record);
     updateFieldWidths(record);
   }
   /**
    * 获得查询SQL
    * @return String
    */
   public String getSQLString()
   {
     return sqlString;
   }
   /**
    * 设置SQL
    * @param sourceNameT String
    * @param sqlStr String
    */
   public void setSQLString(String sourceNameT,String sqlStr)
   {
     // Besides the SQL this also replaces the source name used by toString, SourceToXml and the
     // instance-name fallback.
     this.sourceName=sourceNameT;
     this.sqlString=sqlStr;
   }
   public void setSQLString(String sqlStr)
   {
     this.sqlString=sqlStr;
   }
   /**
    * 设置实例化的名字
    * @param instanceName String
    */
   public void setSourceInstanceName(String instanceName)
   {
     // A null name is ignored; an empty one is stored and then makes getSourceInstanceName fall
     // back to the source name.
     if( instanceName==null)
       return;
     this.sourceInstanceName=instanceName;
   }
   /**
    * 获得实例化
    * @return String
    */
   public String getSourceInstanceName()
   {
     // Falls back to sourceName when no non-empty instance name was set.
     if(sourceInstanceName!=null&&sourceInstanceName.length()>0)
        return sourceInstanceName;
     return this.sourceName;
   }

   /**
    * 从已经集加载结果
    * @param currResult ResultSet
    */
   public void loadFromResultSet(ResultSet currResult)
   {
      // Marks mode 1 and executed before loading. On any failure it logs and clears the flag so
      // execSQL may run later, but fields and rows already added stay.
      if(currResult==null)
         return;
      try
      {
        loadMode=1;
        this.sqlExecuted=true;
        loadRecords(currResult);
      }
      catch(Exception ex)
      {
        ReportLogger.log("Load data error:"+ex);
        this.sqlExecuted=false;
      }
   }
   /**
    * 从 XML 文件加载
    * @param xmlFile String
    */
   public void loadFromXmlFile(String xmlFile)
   {
     // A null path is ignored, and errors are logged rather than thrown.
     if(xmlFile==null)
       return;
       try
       {
         FileInputStream fin=new FileInputStream(xmlFile);
         loadFromXmlFile(fin);
         fin.close();
       }
       catch(Exception ex)
       {
          ReportLogger.log("Load data error:"+ex);
       }
   }
   /**
    * 从XML 字段加载
    * @param is InputStream
    * @throws Exception
    */
   public void loadFromXmlFile(InputStream is)throws Exception
   {
     try
     {
       // Mode 2 means SourceDataToXml writes this buffer as-is; the text is not parsed, so fields
       // and records stay untouched.
       loadMode=2;
       this.sqlExecuted=true;
       xmlBuffer=new StringBuffer("");
       BufferedReader reader =new BufferedReader(new InputStreamReader(is));
       String line=null;
       // readLine drops line terminators, so lines are joined with no separator: "<A>" and "<B>"
       // become "<A><B>". Decoding uses the platform default charset.
       while((line=reader.readLine())!=null)
         xmlBuffer.append(line);
       reader.close();
     }
     catch(Exception ex)
     {
        // Only the message text survives, and mode 2 and the executed flag stay set.
        throw new Exception("Load data error:"+ex);
     }
   }
   /**
    * 从文本文件加载
    * @param textFile String
    * @param sepChar String
    */
   public void loadFromTextFile(String textFile ,String sepChar)
   {
     if(textFile==null)
       return;
       try
       {
         FileInputStream fin=new FileInputStream(textFile);
         loadFromTextFile(fin,sepChar);
         fin.close();
       }
       catch(Exception ex)
       {
         ex.printStackTrace();
         ReportLogger.log("Load data error:"+ex);
       }
   }
   /**
    * 从文本文件加载
    * @param is InputStream
    * @param sepChar String
    * @throws Exception
    */
   public void loadFromTextFile(InputStream is,String sepChar)throws Exception
   {
     try
     {
       // The loader is given this instance to fill; the executed flag is set before loading and is
       // not cleared if loading fails.
       DelimitedFileLoader loader =new DelimitedFileLoader(sepChar,this);
       this.sqlExecuted=true;
       loader.loadStream(is);
     }
     catch(Exception ex)
     {
        throw new Exception("Load data error:"+ex);
     }
   }
   /**
    * 获得导出数据的格式
    * @return int
    */
   public int getExportMode()
   {
     return this.exportMode;
   }
   /**
    * 设置导出数据的格式
    * @param mode int
    */
   public void setExportMode(int mode)
   {
     this.exportMode=mode;
   }
   /**
    *  对于BASE编码的数据进行处理
    * @param is InputStream
    * @return String
    */
   private String encodeBase64(InputStream is)
   {
     // A null stream gives null. An encoding failure gives the empty string. The encoder breaks
     // its output into lines, and the caller trims the final break.
     if(is==null)
       return null;
     ByteArrayOutputStream litros =new ByteArrayOutputStream();
     BASE64Encoder encoder =new BASE64Encoder();
     String bufStr="";
     try{
       encoder.encodeBuffer(is ,litros);
       bufStr=litros.toString();
     }catch(Exception ex)
     {}
     finally{
       try{
        litros.close();
       }catch(Exception ex)
       { }
     }
     return bufStr;
   }
   /**
    * 加在结果集数据的时候，首先为准备工作
    * 包括结果字段的类型，大小的初步
    * 加在数据记录
    * @param rs ResultSet
    * @throws Exception
    */
   private void loadRecords(ResultSet rs)throws Exception
   {
       // Works in two passes: column metadata becomes field descriptors, then each row becomes a
       // record checked against those descriptors.
       if(rs==null)
       {
         throw new Exception("Can not get deferent result,check your program please!");
       }
       //加载字段
       ResultSetMetaData metaData=null;
       try{
         metaData=rs.getMetaData();
         int type=0;
         int size=0;
         String fieldType="";
         String dataType="";
         String colName="";
         // Each JDBC type maps to a data type string; VARCHAR keeps its display size, unlisted
         // types get width 4, and the rest get -1. Stored widths still grow as values load.
         for(int j=1;j<=metaData.getColumnCount();j++)
         {
           type=metaData.getColumnType(j);  //数据的类型
           fieldType="string";              //数据字段的类型  datetime integer float  binary string Text
           dataType="";                     //数据其他特性
           colName="";
           // Column names are lowercased to match the field map keys; two columns with the same
           // lowercased name end up with the later descriptor.
           colName=metaData.getColumnName(j).toLowerCase();
           switch(type)
           {
             case Types.DATE :
                  fieldType="datetime";
                  dataType="datetime";
                  insertField(new XmlFieldDescriptor(colName,dataType,-1,null));
                  break;
             case Types.TIME :
                  fieldType="datetime";
                  dataType="datetime";
                  insertField(new XmlFieldDescriptor(colName,dataType,-1,null));
                  break;
             case Types.VARCHAR :
                  fieldType="string";
                  dataType="String";
                  size=metaData.getColumnDisplaySize(j);  //数据的长度
                  // A non-positive display size from the driver is replaced by 40.
                  if(size<=0)
                      size=40;
                  insertField(new XmlFieldDescriptor(colName,dataType,size,null));
                  break;
            case Types.CLOB :
                  dataType="Text";
                  insertField(new XmlFieldDescriptor(colName,dataType,-1,null));
                  break;
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY    :
            case Types.BLOB      :
                  dataType="Binary";
                  insertField(new XmlFieldDescriptor(colName,dataType,-1,null));
                  break;
            case Types.INTEGER     :
                  fieldType="integer";
                  dataType="integer";
                  insertField(new XmlFieldDescriptor(colName,dataType,-1,null));
                  break;
           case Types.NUMERIC      :
           case Types.DECIMAL      :
                  fieldType="float";
                  dataType="float";
                  insertField(new XmlFieldDescriptor(colName,dataType,-1,null));
                  break;
           case Types.FLOAT :
                  fieldType="float";
                  dataType="float";
                  insertField(new XmlFieldDescriptor(colName,dataType,-1,null));
                  break;
           case Types.DOUBLE      :
                  fieldType="float";
                  dataType="float";
                  insertField(new XmlFieldDescriptor(colName,dataType,-1,null));
                  break;
           case Types.TIMESTAMP      :
                  fieldType="datetime";
                  dataType="datetime";
                  insertField(new XmlFieldDescriptor(colName,dataType,-1,null));
                  break;
           default     :
                  fieldType="string";
                  dataType="string";
                  insertField(new XmlFieldDescriptor(colName,dataType,4,null));
                  break;
           }
         }
         }
        catch(SQLException ex)
        {
          // The rethrown exception carries only the original message, not its cause or SQL state.
          throw new SQLException(ex.getMessage());
        }
        //加载数据记录
        String dataValue=null;
        DataSourceRecordFace record=null;
        int rc=0;
        String ft=null;
        DataSourceFieldFace cField=null;
        try{
        while(rs.next())
        {
            rc++;
           //RESULTSET_BIG_RECORD
            int data_big_ts=ReportInitPathFactory.resultSetBigRecord;
            // A nonzero limit caps the row count. Example: with 100, rows 1 to 100 load; reading
            // row 101 gives rc 101 > 100, which logs and returns with exactly 100 records.
            if(data_big_ts!=0&&data_big_ts<rc)
            {
               ReportLogger.log("record num:"+rc+"  RESULTSET_BIG_RECORD="+data_big_ts);
               return;
            }
            //加载数据记录
          record=new XmlRecord();
          for(int j=1;j<=metaData.getColumnCount();j++)
          {
            //获得字段的类型，和值
             ft=metaData.getColumnName(j).toLowerCase();
             dataValue=null;
             // Looks up the descriptor created in the first pass for this column.
             cField=(DataSourceFieldFace)this.fields.get(ft);
             // When the descriptor reports type "bin.hex", the column is read as a stream,
             // Base64-encoded, and one trailing \r\n, \n or \r is removed.
             if(cField.getFieldtype().equalsIgnoreCase("bin.hex"))
             {
               Object objstr=rs.getBinaryStream(j);
               dataValue =encodeBase64((InputStream)objstr);
               if(dataValue!=null)
               if(dataValue.endsWith("\r\n"))
                 dataValue=dataValue.substring(0,dataValue.length()-2);
               else if(dataValue.endsWith("\n"))
                 dataValue=dataValue.substring(0,dataValue.length()-1);
               else if(dataValue.endsWith("\r"))
                 dataValue=dataValue.substring(0,dataValue.length()-1);
             }
             else
               dataValue=rs.getString(j);
             try{
               if(cField!=null)
               {
                 // Null values are replaced by type: string gives "", integer and float give "0",
                 // and any other type gives "1900-01-01".
                 if(dataValue==null)
                 {
                    if(cField.getFieldtype().equalsIgnoreCase("string"))
                       dataValue="";
                   else if(cField.getFieldtype().equalsIgnoreCase("integer"))
                      dataValue="0";
                   else if(cField.getFieldtype().equalsIgnoreCase("float"))
                      dataValue="0";
                   else    //date datetime
                      dataValue="1900-01-01";
                 }
                 else
                 {
                   // For date and datetime columns every space becomes "T", so "yyyy-MM-dd
                   // HH:mm:ss" turns into "yyyy-MM-ddTHH:mm:ss".
                   if(cField.getFieldtype().equalsIgnoreCase("datetime")||
                      cField.getFieldtype().equalsIgnoreCase("date"))
                      dataValue=TextUtil.replaceString(dataValue," ","T");
                 }
             }
             }catch(Exception ex)
             {
                // Any failure while substituting leaves an empty value instead of aborting the
                // row.
                dataValue="";
             }

            // Converts with the source charset pair, then normalizes, before storing and widening
            // the field.
            dataValue=TextUtil.CodeTran(dataValue,sourceCharset,sourceEncoding);
            dataValue=TextUtil.normalizeValue(dataValue);
            record.setFieldValue(ft,dataValue);
            //更新字段
              this.updateFieldWidth(ft,dataValue.getBytes().length);
          }
          // The extension gets this engine and the record, may change or replace it, and widths
          // are recomputed because values may have changed.
          if(recordExpand!=null)
          {
             recordExpand.DataEngine=this;
             recordExpand.setRecord(record);
             recordExpand.ChangRecord();
             record=recordExpand.getRecord();
             //更新字段
             updateFieldWidths(record);
          }
          // insertRecord widens the fields once more over the final record.
          insertRecord(record);
          }
        }
        catch(Exception ex)
        {
          // Any error while reading rows ends the load as an SQLException with the message only;
          // rows already inserted remain.
          throw new SQLException(ex.getMessage());
        }
       }
    /**
     * 是否需要加载记录
     * @return boolean
     */
   private boolean isRecordOutput()
   {
     // Only type 3 suppresses loading and XML output of records.
     if(type==3)
        return false;
     return true;
   }
   /**
    * 是否简单类型
    * @return boolean
    */
   private boolean isSimpleType()
   {
    if(type==1)
       return true;
    return false;
   }
   /**
    * 创建数据库连接工厂
    * @return DBConnFace
    */
   private DBConnFace createConnFactory()
   {
     // The factory class name comes from ReportInitPathFactory. Any failure, such as a missing
     // class or one not implementing DBConnFace, yields null, which execSQL reports only after
     // preparing the SQL.
     String jdbcDriver=ReportInitPathFactory.dbConnFactoryClass;
     Class fac=null;
     DBConnFace dbFac=null;
     try{
       fac =Class.forName(jdbcDriver);
       dbFac=(DBConnFace)fac.newInstance();
     }catch(Exception ex)
     {
       dbFac=null;
     }
     return dbFac;
   }
   /**
    * 执行预定的SQL命令
    */
   public void execSQL(SysReportsParamsFace params)throws Exception
   {
     // This check comes before the executed test, so an empty SQL string throws even when data was
     // already loaded another way.
     if(this.sqlString==null||this.sqlString.length()<=0)
       throw new Exception("Can not run a empty storage procedure!");
     if(sqlExecuted)
        return;
    DBConnFace dbFac=this.createConnFactory();
    this.params=params;
    // Set before any work so a repeated call returns at once; the outer catch clears it if
    // anything fails.
    sqlExecuted=true;
    SqlQueryExecutor sqlExecutor=null;
    Connection con=null;
    try{
     sqlExecutor =new SqlQueryExecutor();
    //设置字符集
    sqlExecutor.setCharsetEncode(this.targetCharset,this.targetEncoding);
    //设置参数
    sqlExecutor.sqlString=sqlString;
    sqlExecutor.params=this.params;
    sqlExecutor.queryTimeOut=this.queryTimeOut;
    sqlExecutor.sourceConfig=this.sourceConfig;
    sqlExecutor.simpleType=this.isSimpleType();
    // prepareSql returns the prepared text, which is only logged at trace level; the description
    // is read from the executor afterwards.
    String ro=sqlExecutor.prepareSql();
    //获得SQL描述
    sqlDescription=sqlExecutor.sqlDescription;
    if(ReportLogger.debugEnabled)
    {
      ReportLogger.log("Prepareing SQL:");
      ReportLogger.log("=====================SQL=====================");
      ReportLogger.log(sqlDescription);
      if(ReportLogger.traceEnabled)
      {
        ReportLogger.log("              ================               ");
        ReportLogger.log(ro);
      }
      ReportLogger.log("=====================SQL=====================");
    }
    if(ReportLogger.debugEnabled)
      ReportLogger.log("Datasource coding:"+sourceCharset+" ->"+sourceEncoding);
    // For type 3 the method stops after preparing the SQL: no connection is opened, no records
    // load, and the executed flag stays true.
    if(this.isRecordOutput()==false)
    {
      if(ReportLogger.debugEnabled)
      ReportLogger.log("successful to run,already output data.");
      return;
    }
    if(dbFac==null)
      throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");
    // The connection name alone is tried first, then the data source name together with the
    // connection name.
    con=dbFac.getConnection(connectionName);
    if(con==null)
    con=dbFac.getConnection(this.dataSourceName,connectionName);
    if(con==null)
    throw new Exception("Can not get database connection!");
    sqlExecutor.connection=con;
    DatabaseMetaData dbmeta=con.getMetaData();
    // The lowercased product name is matched by substring in a fixed order, so "PostgreSQL" hits
    // "postgres". Any name that matches nothing uses the SQL Server path.
    String dbType=dbmeta.getDatabaseProductName().toLowerCase();
    ResultSet currResult=null;
    if(ReportLogger.traceEnabled)
    ReportLogger.log("Prepareing operate database:"+dbType);
    if(dbType.indexOf("oracle")!=-1)
        currResult=sqlExecutor.executeOracle();
    else if(dbType.indexOf("postgres")!=-1)
           currResult=sqlExecutor.executePostgres();
    else if(dbType.indexOf("interbase")!=-1)
           currResult=sqlExecutor.executeInterbase();
    else if(dbType.indexOf("sql server")!=-1)
           currResult=sqlExecutor.executeSqlServer();
    else if(dbType.indexOf("mysql")!=-1)
           currResult=sqlExecutor.executeMysql();
    else if(dbType.indexOf("db2")!=-1)
           currResult=sqlExecutor.executeDb2();
    else if(dbType.indexOf("sybase")!=-1)
           currResult=sqlExecutor.executeSybase();
      else
         currResult=sqlExecutor.executeSqlServer();
      try
      {
        if(ReportLogger.debugEnabled)
           ReportLogger.log("Successful to run,prepareing output data.");
            //加载数据
        loadRecords(currResult);
        if(ReportLogger.debugEnabled)
           ReportLogger.log("Successful to output data.");
      }
      catch(Exception ex)
      {
         throw new Exception(ex.getMessage());
      }
    // On success the executor is closed and the connection is passed to both freeConnection forms,
    // matching both getConnection forms.
    sqlExecutor.close();
    dbFac.freeConnection(this.connectionName,con);
    dbFac.freeConnection(this.dataSourceName,this.connectionName,con);
  }
  catch(Exception ex)
  {
    // Clears the flag so a later call can retry, releases the executor and connection where they
    // exist, and rethrows only the message.
    sqlExecuted=false;
    if(sqlExecutor!=null)
       sqlExecutor.close();
     if(dbFac!=null)
     {
       dbFac.freeConnection(this.connectionName,con);
       dbFac.freeConnection(this.dataSourceName,this.connectionName,con);
     }
     throw new Exception(ex.getMessage());
    }

   }
   /**
    * 转换字段为XML格式
    * @return StringBuffer
    * @throws Exception
    */
   private StringBuffer FieldstoXml()throws Exception
   {
     // Each field's XML goes on its own line in HashMap iteration order, which is unspecified; an
     // entry that is not a field gives a blank line.
     StringBuffer buf =new StringBuffer("<METADATA><FIELDS>\n");
     Iterator ite=fields.values().iterator();
     Object obj=null;
     String fieldDesc="";
     while(ite.hasNext())
     {
      obj=ite.next();
      if(obj instanceof DataSourceFieldFace)
        fieldDesc=((DataSourceFieldFace)obj).toXml();
      else
        fieldDesc="";
      buf.append(fieldDesc);
      buf.append("\n");
    }
    buf.append("</FIELDS><PARAMS/></METADATA>");
    buf.append("\n");
    return buf;
  }
  /**
   * 转换数据记录为XML格式
   * @param os OutputStream
   * @throws Exception
   */
 private  void RecordstoXml(OutputStream os)throws Exception
  {
    // An empty or missing configured charset falls back to GB2312 for the byte encoding.
    String charset=ReportInitPathFactory.xmlCharset;
    if(charset==null||charset.length()<=0)
      charset="GB2312";
    // Each record's XML is written as soon as it is produced, with no separator, between ROWDATA
    // tags.
    String pbufStr="<ROWDATA>";
     os.write(pbufStr.getBytes(charset));

    Iterator ite=records.iterator();
    String recordDesc="";
    Object obj=null;
    if(ReportLogger.traceEnabled)
      ReportLogger.log("==========Out Data Begin=============");
    while(ite.hasNext())
    {
      obj=ite.next();
      if(obj instanceof DataSourceRecordFace)
        recordDesc=((DataSourceRecordFace)obj).toXml();
      else
        recordDesc="";
      pbufStr=recordDesc;
      os.write(pbufStr.getBytes(charset));
      if(ReportLogger.traceEnabled)
        ReportLogger.log(pbufStr);
    }
    if(ReportLogger.traceEnabled)
      ReportLogger.log("==========Out Data   End=============");
    pbufStr="</ROWDATA>";
    os.write(pbufStr.getBytes(charset));
  }
  /**
   * 转换数据为XML格式,直接输出
   * @param os OutputStream
   * @return boolean
   * @throws Exception
   */
 public   boolean SourceDataToXml(OutputStream os)throws Exception
  {
    // Type 3 writes nothing and returns false. In load mode 2 the buffered XML is written, or
    // nothing if there is none, and true is returned.
    if(this.isRecordOutput()==false)
      return false;
    String charset=ReportInitPathFactory.xmlCharset;
    if(charset==null||charset.length()<=0)
      charset="GB2312";
    if(loadMode==2)
    {
      if(xmlBuffer!=null)
      {
          os.write(xmlBuffer.toString().getBytes(charset));
      }
      return true;
    }
  // The declaration names the same charset used to turn every part into bytes, so the header and
  // the content agree.
  xmlBuffer=new StringBuffer("<?xml version=\"1.0\" encoding=\""+charset+"\" standalone=\"yes\"?>"+"<DATAPACKET Version=\"2.0\">\n");
  StringBuffer buf =new StringBuffer("");
    //字段
    buf.append(FieldstoXml().toString());

    buf.append("\n");
    xmlBuffer.append(buf);
    os.write(xmlBuffer.toString().getBytes(charset));
    // The buffer is emptied so that only the closing DATAPACKET tag is written after the rows;
    // afterwards it holds just that tag.
    xmlBuffer=new StringBuffer("");
    RecordstoXml(os);
    xmlBuffer.append("</DATAPACKET>");
    os.write(xmlBuffer.toString().getBytes(charset));
    if(ReportLogger.debugEnabled)
      ReportLogger.log("Successful to output data to :OutputStream");
    return true;
  }
  /**
   * 转换数据为XML格式
   * @return StringBuffer
   */
 public StringBuffer SourceToXml()
  {
     String charset=ReportInitPathFactory.xmlCharset;
    if(charset==null||charset.length()<=0)
      charset="GB2312";
    // Builds a DataSource element with the source name, the instance name from its fallback, the
    // type and the parent name, then SourceDesc and MastSource children.
    StringBuffer bufs=new StringBuffer("<DataSource SourceName=\"");
    bufs.append(this.sourceName);
    bufs.append("\" SourceInstanceName=\"");
    bufs.append(this.getSourceInstanceName());
    bufs.append("\" Type=\"");
    bufs.append(this.type);
    bufs.append("\" ParentSourceName=\"");
    bufs.append(this.parentSourceName);
    bufs.append("\" >");

    bufs.append("<SourceDesc>");
    BASE64Encoder encoder =new BASE64Encoder();
    String sqlStr=this.sqlString;
    if(sqlStr==null)
       sqlStr="";
    // When records are output the raw SQL is encoded; for type 3 the executor's description is
    // encoded instead, falling back to the raw SQL, which also fills sqlDescription.
    if(this.isRecordOutput())
       sqlStr=encoder.encodeBuffer(sqlStr.getBytes());
     else
     {
       if(sqlDescription==null)
          sqlDescription=sqlStr;
       sqlStr=encoder.encodeBuffer(sqlDescription.getBytes());
     }
     bufs.append(sqlStr);
     bufs.append("</SourceDesc>");
     bufs.append("<MastSource MastSourceName=\"");
     bufs.append(mastSourceName);
     bufs.append("\" MastIndexName=\"");
    bufs.append(mastIndexName);
    bufs.append("\" DetailIndexName=\"");
    bufs.append(this.detailIndexName);
    bufs.append("\" />");
     bufs.append("</DataSource>");
    return bufs;
  }
  /**
   * 是否执行SQL
   * @return boolean
   */
  public boolean isExecSQL()
  {
    return this.sqlExecuted;
  }
  /**
   * 设置是否已经执行SQL
   * @param exec boolean
   */
  public void setExecSQL(boolean exec)
  {
    sqlExecuted=exec;
  }
  public String toString()
  {
    // Lowercasing is stored back into sourceName, so after the first call SourceToXml and
    // getSourceInstanceName also see the lowercase name.
    if( sourceName!=null&& sourceName.length()>0)
      sourceName= sourceName.toLowerCase();
    return sourceName;
  }
  /**
   * 获得数据集处理扩展
   * @return DataSourceUserExpand
   */
  public DataSourceUserExpand getDataSourceExpandClass()
  {
     return this.dataSourceExpand;
  }
  /**
   * 设置数据集处理类
   * @param value DataSourceUserExpand
   */
  public void setDataSourceExpandClass(DataSourceUserExpand value)
  {
     this.dataSourceExpand=value;
  }
  /**
   * 设置扩展类
   * @param exName String
   */
  public void setExpandClass(String exName)
  {
    // One instance may fill both extension roles; any failure, including a null or unknown class
    // name, leaves both extensions as they were.
    if(ReportLogger.traceEnabled)
    ReportLogger.log("Seting datasource or record expend:"+exName);
    Class exCl=null;
    Object obj=null;
    try{
        exCl=Class.forName(exName);
        obj=exCl.newInstance();
        if(obj instanceof DataSourceUserExpand)
           this.dataSourceExpand=(DataSourceUserExpand)obj;
        if(obj instanceof ReportRecordChange)
           recordExpand=(ReportRecordChange)obj;
    }catch(Exception ex)
    { }
  }
  /**
   * 设置记录变更类
   * @param re ReportRecordChange
   */
  public void setRecordExpand(ReportRecordChange re)
  {
     recordExpand=re;
  }
  /**
   * 获得记录变更类
   * @return ReportRecordChange
   */
  public ReportRecordChange getRecordExpand()
  {
     return recordExpand;
  }
  /**
   * 设置字符集
   * @param source String
   * @param encode String
   * @param mode int
   */
  public void setChartsetEncode(String source,String encode,int mode)
  {
    // Mode 1 sets the pair used when converting loaded values, mode 2 the pair given to the query
    // executor; other modes are ignored.
    if(mode==1)
      {
        this.sourceCharset=source;
        this.sourceEncoding=encode;
      }
    else if(mode==2)
      {
        this.targetCharset=source;
        this.targetEncoding=encode;
      }
  }
  /**
   * 获得属于那个数据库连接
   * @return String
   */
  public String getDatabaseConnectionName()
  {
    return this.connectionName;
  }

  /**
   * Returns the live map, so changes made by callers affect widths and XML output.
   */
  public HashMap getDataSourceFields()
  {
    return fields;
  }

  //超时限制
  public int getDataSourceQueryTimeOut()
  {
     return this.queryTimeOut;
  }
  //设置超时限制
  public void setDataSourceQueryTimeOut(int value)
  {
    // Non-positive values are ignored, so once a timeout is set it cannot return to 0 through this
    // method.
    if(value>0)
      queryTimeOut=value;
  }

  /**
   * Returns the live vector, not a copy.
   */
  public Vector getDataSourceRecords()
  {
     return this.records;
  }
}
