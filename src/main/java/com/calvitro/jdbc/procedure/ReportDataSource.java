/*
 * Holds one report data source: its SQL or procedure text, a map of field descriptors keyed by
 * lowercased name, and a list of records, and writes them out as a DATAPACKET XML stream plus a
 * descriptor element. Data arrives by one of several paths: execSQL prepares the statement with
 * ProcedureQuery, gets a connection from a factory class loaded by name, and hands the ResultSet
 * to fillRecords, while loadFromResultSet, loadFromXmlFile and loadFromTextFile fill it from other
 * inputs. fillRecords builds descriptors from column metadata, converts each row's values, runs an
 * optional record-change hook, and widens each field to the longest byte length seen. The executed
 * flag stops execSQL from running again until it is cleared, and loadMode decides whether
 * SourceDataToXml replays a raw XML buffer or writes fields and records.
 */
package com.calvitro.jdbc.procedure;

import com.calvitro.report.model.ProcedureParams;
import com.calvitro.report.model.ReportStateManager;
import com.calvitro.report.log.MessageLog;
import com.calvitro.csvtokens.ByteScrambler;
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
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import sun.misc.BASE64Encoder;

/**
 * 内部数据源业务类 1、建立数据字段、记录
 * 2、	解析数据获得的字段、记录等
 * 3、	输出数据明细生成DataPacket文档串 <br>
 * 4、	获取当前数据源的关联关系
 * 
 */

public class ReportDataSource implements DataSourceFace, java.io.Serializable
{
	protected String tableName = null;

	/**
	 * Keys are lowercased field names, so lookups ignore case; inserting a same-named field
	 * replaces the earlier descriptor.
	 */
	private HashMap fieldMap = new HashMap(); // 字段串

	/**
	 * Records stay in insertion order, and RecordstoXml writes them in that order.
	 */
	private Vector records = new Vector(); // 记录串

	private String sqlString = null;
	
	/*
	 * 执行数据后返回的SQL,包含完整参数
	 */
	private String executedSql = null;

	private String sourceName = null;

	/**
	 * Set true by execSQL and the load methods before work begins; execSQL returns at once while
	 * it is true, and failures in execSQL and loadFromResultSet set it back to false so a later
	 * call can run again.
	 */
	private boolean executed = false; //是否已经执行

	private SysReportsParamsFace sysReportsParams = null;

	/**
	 * Left empty, getSourceInstanceName falls back to sourceName.
	 */
	private String sourceInstanceName = ""; // 数据源实例名

	/**
	 * Filled by setExpandClass when the named class implements ReportRecordChange; fillRecords
	 * then passes every row through it.
	 */
	private ReportRecordChange recordExpand = null; // 记录变动处理接口扩展类

	//用户扩展类
	private DataSourceUserExpand dataSourceExpandClass = null;

	/**
	 * Compared with 3 in shouldOutputData and with 1 in isQueryType; the constructor copies it
	 * from ProcedureParams.
	 */
	private int dataSourceType = 0;

	private String parentSourceName = null;

	//进行绑定的数据源
	private String mastSourceName = "";
	//上属数据源的索引名
	private String mastIndexName = "";
	//本数据源的关联索引名
	private String detailIndexName = "";

	/*
	 * 执行存储过程所有的参数结构
	 */
	private ProcedureParams params = null;

	/**
	 * Stays 0 until a load method runs: 1 after loadFromResultSet, 2 after loadFromXmlFile; only
	 * mode 2 changes what SourceDataToXml writes.
	 */
	private int loadMode = 0; //载入模式

	private int bufferSize = 0; //缓存大小

	/**
	 * In load mode 2 it holds the whole XML read from the input; otherwise SourceDataToXml reuses
	 * it as scratch space for the header and the trailer.
	 */
	private StringBuffer xmlBuffer = null;

	private int outputMode = 1;

	/*
	 * 输出字符集
	 */
	private String clientCharset = null;

	/**
	 * Paired with clientCharset and passed to ByteScrambler.CodeTran for each value fillRecords
	 * stores.
	 */
	private String clientEncoding = null;

	/*
	 * 数据库字符集
	 */
	private String dbCharset = null;

	/**
	 * Paired with dbCharset and handed to ProcedureQuery.setCode before the SQL is prepared.
	 */
	private String dbEncoding = null;

	private ReportStateManager dataCache = null;
	
	/*
	 * 缺省数据库连接名称
	 */
	private String databaseConnectionName="default";
	
	/*
	 * 数据源触发执行语句的超时时间
	 */
	private int dataSourceQueryTimeOut=0;
	/*
	 * 一旦默认指定的连接通道不能使用时的备附连接名称
	 */
	private String fallbackConnectionName = null;
	
	/**
	 * With a null ppm the constructor returns at once, leaving every field at its default,
	 * including a null sqlString, so execSQL would then throw for an empty procedure.
	 */
	public ReportDataSource(String fallbackConnectionName,ProcedureParams ppm)
	{
		if (ppm == null)
		{
			return;
		}
		this.fallbackConnectionName = fallbackConnectionName;
		params = ppm;
		this.sqlString = params.getSqlString();
		this.sourceName = params.getSourceName();
		this.sourceInstanceName = params.getSourceInstanceName();
		// The expand class is loaded by name; if loading fails, both hooks stay null and no error
		// is raised.
		setExpandClass(params.getExpandClass());

		this.dataSourceType = params.getDataSourceType();
		this.parentSourceName = params.getParentSourceName();

		this.mastSourceName = params.getMastSourceName();
		this.mastIndexName = params.getMastIndexName();
		this.detailIndexName = params.getDetailIndexName();
		
		// Replaces the "default" name with the value from the params; execSQL asks for this
		// connection first and uses the fallback name only if that returns null.
		this.databaseConnectionName=params.getDatabaseConnectionName();
		
		if(MessageLog.twoBitsSet)MessageLog.log("Initializeing datasource:" + ppm.getSourceName());
	}

	/**
	 * Lowercasing the key makes the name case-insensitive: inserting "Name" and then "NAME" leaves
	 * only the second descriptor, under key "name". The descriptor's own name is kept as given.
	 */
	public void insertField(DataSourceFieldFace vField)
	{
		String tempFieldname = vField.getFieldname();

		tempFieldname = tempFieldname.toLowerCase();

		DataSourceFieldFace tempDataSourceFieldFace = (DataSourceFieldFace) fieldMap.get(tempFieldname);
		if (tempDataSourceFieldFace != null)
		{
			fieldMap.remove(tempFieldname);
		}

		fieldMap.put(tempFieldname, vField);
	}

	/**
	 * 设置存字段
	 * 
	 * @param vField
	 *            给定字段
	 * @param vIfForce
	 *            是否强行覆盖已经的同名字段
	 */
	public void insertField(DataSourceFieldFace vField, boolean vIfForce)
	{
		String tempFieldname = vField.getFieldname();

		tempFieldname = tempFieldname.toLowerCase();

		DataSourceFieldFace tempDataSourceFieldFace = (DataSourceFieldFace) fieldMap.get(tempFieldname);
		// With vIfForce false an existing field of the same lowercased name wins and the new one
		// is dropped; with true this behaves like the one-argument insertField.
		if ((!vIfForce) && (tempDataSourceFieldFace != null))
		{
			return;
		}
		if (tempDataSourceFieldFace != null)
		{
			fieldMap.remove(tempFieldname);
		}

		fieldMap.put(tempFieldname, vField);
	}

	/**
	 * Widths only grow, and an unknown field name is ignored. Example: width 10, new length 12
	 * gives 12; a later length of 8 leaves it at 12.
	 */
	private void updateFieldWidth(String vFieldName, int vNewWidth)
	{
		vFieldName = vFieldName.toLowerCase();
		DataSourceFieldFace tempDataSourceFieldFace = (DataSourceFieldFace) fieldMap.get(vFieldName);

		if (tempDataSourceFieldFace != null)
		{
			if (vNewWidth > tempDataSourceFieldFace.getFieldwidth())
			{
				tempDataSourceFieldFace.setFieldwidth(vNewWidth);
			}
		}
	}

	
	/**
	 * Walks every known field, not only those set on the record; a missing value counts as length
	 * 0, so it never shrinks a width. Lengths are bytes in the platform default charset, so a
	 * multi-byte character counts more than once.
	 */
	private void updateFieldWidths(DataSourceRecordFace newrecord)
	{
		Iterator it = fieldMap.keySet().iterator();
		while (it.hasNext())
		{
			String fieldName = (String) it.next();
			String fieldValue=newrecord.getFieldValue(fieldName);
			
			if (fieldValue== null)
			{
				fieldValue = "";
			}
			this.updateFieldWidth(fieldName, fieldValue.getBytes().length);
		}
	}

	/**
	 * Appends without any duplicate check, then widens fields to fit this record's values.
	 */
	public void insertRecord(DataSourceRecordFace vDataSourceRecordFace)
	{
		records.add(vDataSourceRecordFace);

		//整个下来，计算字段的维宽
		updateFieldWidths(vDataSourceRecordFace);
	}

	public String getSQLString()
	{
		return this.sqlString;
	}

	/**
	 * Renames the source as well as replacing its statement.
	 */
	public void setSQLString(String vSourceName, String vSQLString)
	{
		this.sourceName = vSourceName;
		this.sqlString = vSQLString;
	}

	public void setSQLString(String vSQLString)
	{
		this.sqlString = vSQLString;
	}

	public void setSourceInstanceName(String vValue)
	{
		if (vValue == null)
		{
			return;
		}
		this.sourceInstanceName = vValue;
	}

	public String getSourceInstanceName()
	{
		// A null or empty instance name falls back to sourceName, which may itself be null.
		if ((this.sourceInstanceName == null) || (this.sourceInstanceName.length() <= 0))
		{
			return this.sourceName;
		} else
		{
			return this.sourceInstanceName;
		}
	}

	/**
	 * 从JDBC的结果集装载
	 */
	public void loadFromResultSet(java.sql.ResultSet vRS)
	{
		if (vRS == null)
		{
			return;
		}
		try
		{
			// The mode and flag are set before reading; if fillRecords throws, executed goes back
			// to false, but records already inserted stay in the list.
			loadMode = 1;

			executed = true;

			fillRecords(vRS);
		} catch (Exception ex)
		{
			MessageLog.log("Load data error:" + ex);
			executed = false;
		}
	}

	public void loadFromXmlFile(String vXmlFileName)
	{
		// Failures, including a missing file, are only logged, so the caller sees no error.
		if (vXmlFileName == null)
		{
			return;
		}
		try
		{
			FileInputStream tempFis = new FileInputStream(vXmlFileName);

			loadFromXmlFile(tempFis);
			tempFis.close();
		} catch (Exception ex)
		{
			MessageLog.log("Load data error:" + ex);
		}
	}

	/**
	 * 从XML文档装载
	 */
	public void loadFromXmlFile(InputStream vFis) throws Exception
	{
		try
		{
			// The text is kept as is and not parsed into fieldMap or records. readLine drops line
			// terminators, so lines are joined with nothing between them, and bytes are decoded
			// with the platform default charset.
			loadMode = 2;

			executed = true;

			xmlBuffer = new StringBuffer("");

			BufferedReader reader = new BufferedReader(new InputStreamReader(vFis));

			String line = null;
			while ((line = reader.readLine()) != null)
			{
				xmlBuffer.append(line);
			}
			reader.close();
		} catch (Exception ex)
		{
			throw new Exception("Load data error:" + ex);
		}
	}

	/**
	 * 用文本文件装载数据
	 */
	public void loadFromTextFile(String vTextFileName, String vSplit)
	{
		if (vTextFileName == null)
		{
			// As with the XML file variant, failures are printed and logged but not passed on to
			// the caller.
			return;
		}

		try
		{
			FileInputStream tempFis = new FileInputStream(vTextFileName);

			loadFromTextFile(tempFis, vSplit);

			tempFis.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
			MessageLog.log("Load data error:" + ex);
		}
	}

	/**
	 * 用文本文件装载数据
	 */
	public void loadFromTextFile(InputStream vFis, String vSplit) throws Exception
	{
		try
		{
			// TextFileLoader receives this data source and does all parsing; executed is set
			// before loading and stays true even if loadStream throws.
			TextFileLoader tempTextFileLoader = new TextFileLoader(vSplit, this);

			executed = true;

			tempTextFileLoader.loadStream(vFis);
		} catch (Exception ex)
		{
			throw new Exception("Load data error:" + ex);
		}
	}

	public int getOutputMode()
	{
		return this.outputMode;
	}

	public void setOutputMode(int vOutputMode)
	{
		this.outputMode = vOutputMode;
	}

	private String encodeBase64(InputStream vInputStream)
	{
		// Returns null only for a null stream; an encoding error is swallowed and yields an empty
		// string. The encoder's output ends with a line break, which fillRecords trims.
		if (vInputStream == null)
		{
			return null;
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		String tempString = "";
		try
		{
			BASE64Encoder tempB64 = new BASE64Encoder();

			tempB64.encodeBuffer(vInputStream, bo);

			tempString = bo.toString();
		} catch (Exception ex)
		{

		} finally
		{
			try
			{
				bo.close();
			} catch (Exception ex)
			{

			}
		}
		return tempString;
	}

	private void fillRecords(java.sql.ResultSet vRS) throws Exception
	{
		// Works in two passes over the same metadata: first it defines the fields, then it reads
		// rows into records.
		if (vRS == null)
		{
			throw new Exception("Can not get deferent result,check your program please!");
		}

		java.sql.ResultSetMetaData tempRsmd = null;

		try
		{
			tempRsmd = vRS.getMetaData();

			// 建立字段集
 
			int fieldsZie=tempRsmd.getColumnCount();
			 
			for (int i = 1; i <= fieldsZie; i++)
			{
				int tempDatatype;
				String tempFieldType = "";
				String tempFieldname = "";
				
				// JDBC types map to type names: INTEGER to "integer"; FLOAT, DECIMAL, DOUBLE and
				// NUMERIC to "float"; VARCHAR to "String" with its display size; TIMESTAMP, TIME
				// and DATE to "datetime"; CLOB to "Text"; the four binary kinds to "Binary";
				// anything else to "string" with width 4. A repeated column name keeps the last
				// column's descriptor, because insertField replaces it.
				tempDatatype = tempRsmd.getColumnType(i);
				tempFieldname = tempRsmd.getColumnName(i); // 字段名
				tempFieldname = tempFieldname.toLowerCase();

				// 字段类型
				switch (tempDatatype)
				{
				case java.sql.Types.INTEGER:
					tempFieldType = "integer";
					insertField(new FieldDescriptor(tempFieldname, tempFieldType, -1, null));
					break;
				case java.sql.Types.FLOAT:
				case java.sql.Types.DECIMAL:
				case java.sql.Types.DOUBLE:
				case java.sql.Types.NUMERIC:
					tempFieldType = "float";
					insertField(new FieldDescriptor(tempFieldname, tempFieldType, -1, null));
					break;
				case java.sql.Types.VARCHAR:
					tempFieldType = "String";

					// A display size of zero or less becomes 40.
					int ifiledwidth = tempRsmd.getColumnDisplaySize(i);
					if(ifiledwidth<=0){ifiledwidth=40;}
					insertField(new FieldDescriptor(tempFieldname, tempFieldType, ifiledwidth, null));
					break;
				case java.sql.Types.TIMESTAMP:
				case java.sql.Types.TIME:
				case java.sql.Types.DATE:
					tempFieldType = "datetime";
					insertField(new FieldDescriptor(tempFieldname, tempFieldType, -1, null));
					break;
				case java.sql.Types.CLOB: //2005
					insertField(new FieldDescriptor(tempFieldname, "Text", -1, null));
					break;
				case java.sql.Types.BLOB: //2004
				case java.sql.Types.BINARY: //-2
				case java.sql.Types.LONGVARBINARY: //-4
				case java.sql.Types.VARBINARY: //-3
					tempFieldType = "Binary"; //数据编码
					insertField(new FieldDescriptor(tempFieldname, tempFieldType, -1, null));
					break;
				default:
					tempFieldType = "string";
					insertField(new FieldDescriptor(tempFieldname, tempFieldType, 4, null));
					break;
				}
			}

		} catch (SQLException ex)
		{
			// Only the message is carried into the new SQLException; the original SQL state and
			// cause are dropped.
			throw new java.sql.SQLException(ex.getMessage());
		}

		// 填充记录

		try
		{
			int recordCount = 0;
			DataSourceRecordFace tempDataRecord = null;
			while (vRS.next())
			{
				recordCount++;
				// A limit of 0 means no limit; otherwise the loop stops once the count passes it.
				// Example: limit 100, the 101st row raises recordCount to 101, which is over 100,
				// so exactly 100 records are kept.
				int BigSize = ReportInitPathFactory.resultSetBigRecord;
				if (BigSize != 0)
				{
					if (BigSize < recordCount)
					{
						MessageLog.log("record num:" + recordCount + "  RESULTSET_BIG_RECORD=" + BigSize);
						break;
					}
				}

				tempDataRecord = new DataRecord();

				int fieldsZie=tempRsmd.getColumnCount();
				
				for (int i = 1; i <= fieldsZie; i++)
				{
					// Lowercased the same way as in the first pass, so the fieldMap lookup
					// matches.
					String fieldName = tempRsmd.getColumnName(i);
					fieldName = fieldName.toLowerCase();

					String value = null;

					DataSourceFieldFace dsf = (DataSourceFieldFace) fieldMap.get(fieldName);

					// Only a descriptor whose type reports as "bin.hex" is read through
					// getBinaryStream and Base64 encoded; every other field is read with
					// getString.
					if (dsf.getFieldtype().equalsIgnoreCase("bin.hex"))
					{
						Object stream = vRS.getBinaryStream(i);
						value = encodeBase64((InputStream) stream);

						// Strips one trailing line break the encoder adds: "QUJD\r\n" becomes
						// "QUJD", and a lone "\n" or "\r" is also removed.
						if (value != null && value.endsWith("\r\n"))
						{
							value = value.substring(0, value.length() - 2);
						} else if (value != null && (value.endsWith("\n") || value.endsWith("\r")))
						{
							value = value.substring(0, value.length() - 1);
						}
					} else
					{
						value = vRS.getString(i);
					}

					try
					{
					  if (dsf != null)
						{
						// Nulls become defaults by type name: "string" and "bin.hex" give "",
						// "integer" and "float" give "0", and any type not matched above gets a
						// fixed date string.
						if (value == null)
						{
							
							if (dsf.getFieldtype().equalsIgnoreCase("string"))
							{
								value = "";
							}
							else if (dsf.getFieldtype().equalsIgnoreCase("integer"))
							{
								value = "0";
							}
							else if (dsf.getFieldtype().equalsIgnoreCase("float"))
							{
									value = "0";
							}
							else if (dsf.getFieldtype().equalsIgnoreCase("bin.hex"))
							{
									value = "";
							}
							else
							{
									value = "1900-01-01";
							}
						} else
						{
							//如果是日期字段，将空格变成T
							if (dsf.getFieldtype().equalsIgnoreCase("datetime")||dsf.getFieldtype().equalsIgnoreCase("date"))
							{
								value = ByteScrambler.replace(value, " ", "T");
						    }
						}
					  }					
					} catch (Exception ex)
					{
						// Any exception while choosing a default leaves the value empty.
						value = "";
					}
					//编码转换
					value = ByteScrambler.CodeTran(value, clientCharset, clientEncoding);
				   
					value = ByteScrambler.normalizeValue(value);
					
					tempDataRecord.setFieldValue(fieldName, value);

					// Width is measured after conversion and normalization, so it matches the text
					// actually stored.
					updateFieldWidth(fieldName, value.getBytes().length);
				}

				//用户自定义变动处理
				if (this.recordExpand != null)
				{
					// The hook gets this data source and the row; whatever record it returns
					// replaces the row, and widths are refreshed because the hook may have added
					// or lengthened values.
					recordExpand.DataEngine = this;
					recordExpand.setRecord(tempDataRecord);
					recordExpand.ChangRecord();
					//取回处理后的记录
					tempDataRecord = recordExpand.getRecord();
					//再刷新一次字段
					updateFieldWidths(tempDataRecord);
				}

				// insertRecord widens fields once more for the final record.
				insertRecord(tempDataRecord);

			}

		} catch (Exception ex)
		{
			// Any failure, including a SQLException from the driver, is rewrapped with its message
			// only; records inserted before it remain.
			throw new java.sql.SQLException(ex.getMessage());
		}

	}
	
	/*
	 * 数据源类型不是3时需要输出数据
	 */
	private boolean shouldOutputData(){
		// For type 3, execSQL returns after preparing the SQL without getting a connection,
		// SourceDataToXml writes nothing, and SourceToXml emits executedSql instead of sqlString.
		if(this.dataSourceType == 3)
		{
			return false;
		}
		else
		{
			return true;		
		}
	}
	
	/*
	 * 是查询
	 */
	private boolean isQueryType(){
		// Type 1 is passed to ProcedureQuery as isFunction.
		if(this.dataSourceType == 1)
		{
			return true;
		}
		else
		{
			return false;		
		}
	}
	
	/**
	 * The class name comes from ReportInitPathFactory.dbConnFactoryClass and is created through
	 * its no-argument constructor; any failure yields null, which execSQL reports only when it
	 * needs a connection.
	 */
	private DBConnFace createConnFactory(){ 
		try
		{
		  Class cls = Class.forName(ReportInitPathFactory.dbConnFactoryClass);
		  Object obj = cls.newInstance();
		  return (DBConnFace)obj;		
		}
		catch(Exception ee){
			return null;
		}		
	}

	/**
	 * 运行存储过程,初始化本对象
	 *  1、获得运行SQL
	 *  2、获得连接
	 *  3、填充数据
	 *  4、关闭游标
	 *  5、关闭连接
	 */
	public void execSQL(SysReportsParamsFace vShareParams) throws Exception
	{
		// The empty check comes before the executed check, so a blank sqlString throws even on a
		// source already marked executed.
		if((sqlString == null) || (sqlString.length() <= 0))
		{
			throw new Exception("Can not run a empty storage procedure!");
		}
		//如果已经执行
		if(executed)
		{
			return;
		}
		//读取数据库连接工厂类
		DBConnFace connFactory=createConnFactory();
		
		sysReportsParams = vShareParams;		
		// The flag is set before any work, so a repeated call returns early; the catch below
		// clears it on failure.
		executed = true;
		
		ProcedureQuery pq=null;
		Connection con = null;
		try
		{
			pq = new ProcedureQuery();
			
			pq.setCode(this.dbCharset, this.dbEncoding);
			
			pq.sqlText = sqlString;
			pq.paramsFace = sysReportsParams;
			pq.queryTimeout=this.dataSourceQueryTimeOut;
			pq.params=this.params;
			pq.isFunction = this.isQueryType();
			
			// executedSql is read from pq.processedSql after getSql runs, and holds the statement
			// with its full parameters.
			String tempCallSql=pq.getSql();
			//取数据源执行的语句
			this.executedSql=pq.processedSql;	
			
			if (MessageLog.twoBitsSet)
			{
				MessageLog.log("Prepareing SQL:");
				MessageLog.log("=====================SQL=====================");
				MessageLog.log(this.executedSql);
				if (MessageLog.threeBitsSet)
				{
					MessageLog.log("              ================               ");
					MessageLog.log(tempCallSql);
				}
				MessageLog.log("=====================SQL=====================");
			}
		
			if (MessageLog.twoBitsSet)
			{
				MessageLog.log("Datasource coding:" + this.clientCharset + " ->" + this.clientEncoding);
			}

			if (this.shouldOutputData() == false)
			{
				if (MessageLog.twoBitsSet)MessageLog.log("successful to run,already output data.");
				return;
			}
			
			if (connFactory==null)
			{
				throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");
			}
			
			// The primary connection name is tried first; the two-argument call adds the fallback
			// name only when that returns null.
			con = connFactory.getConnection(this.databaseConnectionName);
			
			//如果创建不成功,将采用附带的连接名称获得
			if (con==null){
				con=connFactory.getConnection(this.fallbackConnectionName,this.databaseConnectionName);				
			}
			
			if(con==null)
			{
					throw new Exception("Can not get database connection!");
			}
			pq.connection = con;
			java.sql.ResultSet tempRS = null;
			
			//判断数据库连接的类型
				java.sql.DatabaseMetaData dbMetaData=con.getMetaData();
			
				// The product name is lowercased and checked for each substring in the order
				// below; the first match picks the ProcedureQuery call, and a name matching none
				// uses executeProcedureWithOut, the same as "sql server".
				String dbType=dbMetaData.getDatabaseProductName().toLowerCase();

				if (MessageLog.threeBitsSet)
				{
					MessageLog.log("Prepareing operate database:"+dbType);
				}
				
				if (dbType.indexOf("oracle") != -1)
				{
					tempRS = pq.executeQuery();
				} else if (dbType.indexOf("postgres") != -1)
				{
					tempRS = pq.executeFunction();
				} else if (dbType.indexOf("interbase") != -1)
				{
					tempRS = pq.executeStoredProc();
				} else if (dbType.indexOf("sql server") != -1)
				{
					tempRS = pq.executeProcedureWithOut();
				} else if (dbType.indexOf("mysql") != -1)
				{
					tempRS = pq.executeOutCall();
				} else if (dbType.indexOf("db2") != -1)
				{
					tempRS = pq.executeVoidCall();
				} else if (dbType.indexOf("sybase") != -1)
				{
					tempRS = pq.executeCall();
				} else {
					tempRS = pq.executeProcedureWithOut();
				}
			
			if (MessageLog.twoBitsSet)
			{
				MessageLog.log("Successful to run,prepareing output data.");
			}			
			try
			{
				fillRecords(tempRS);

				if (MessageLog.twoBitsSet)
				{
					MessageLog.log("Successful to output data.");
				}
			} catch (Exception ex)
			{
				throw new Exception(ex.getMessage());
			}

			// On success the statement is closed and both release calls are made, one per
			// connection name form.
			pq.close();
			connFactory.freeConnection(this.databaseConnectionName, con);
			connFactory.freeConnection(this.fallbackConnectionName, this.databaseConnectionName, con);
	
		} catch (Exception ex)
		{
			// Clearing executed lets a later call retry; records already added by fillRecords are
			// not removed, so a retry appends to them.
			this.executed = false;
			if (pq!=null)
			{
				pq.close();
			}
			if (connFactory!=null)
			{
				// con may still be null here if the failure came before a connection was obtained.
				connFactory.freeConnection(this.databaseConnectionName, con);
				connFactory.freeConnection(this.fallbackConnectionName, this.databaseConnectionName, con);
			}
			throw new Exception(ex.getMessage());
		}
	}

	/**
	 * Fields come out in HashMap iteration order, which follows no fixed order, each followed by a
	 * newline; a value that is not a DataSourceFieldFace gives an empty line.
	 */
	private StringBuffer FieldstoXml() throws Exception
	{

		StringBuffer tempStringBuffer = new StringBuffer("<METADATA><FIELDS>\n");

		String tempString = "";
		Iterator it = fieldMap.values().iterator();
		Object odata = null;
		while (it.hasNext())
		{
			odata = it.next();
			if (odata instanceof DataSourceFieldFace)
			{
				tempString = ((DataSourceFieldFace) odata).toXml();
			} else
			{
				tempString = "";
			}

			tempStringBuffer.append(tempString);
			tempStringBuffer.append("\n");
		}

		tempStringBuffer.append("</FIELDS><PARAMS/></METADATA>");

		tempStringBuffer.append("\n");

		return tempStringBuffer;
	}

	private void RecordstoXml(OutputStream vStream) throws Exception
	{
		// The same encoding lookup as SourceDataToXml, with GB2312 when none is set, so these
		// bytes match the encoding the header declares.
		String tempEncoder = ReportInitPathFactory.xmlEncoding;
		if (tempEncoder == null || tempEncoder.length() <= 0)
		{
			tempEncoder = "GB2312";
		}

		String svalue = "<ROWDATA>";

		vStream.write(svalue.getBytes(tempEncoder));

		Iterator it = records.iterator();
		String tempString = "";
		Object odata = null;

		if (MessageLog.threeBitsSet)
		{
			MessageLog.log("==========Out Data Begin=============");
		}
		// Records are written back to back with no separator, each logged when threeBitsSet is on.
		while (it.hasNext())
		{
			odata = it.next();
			if (odata instanceof DataSourceRecordFace)
			{
				tempString = ((DataSourceRecordFace) odata).toXml();
			} else
			{
				tempString = "";
			}

			svalue = tempString;
			vStream.write(svalue.getBytes(tempEncoder));
			if (MessageLog.threeBitsSet)
			{
				MessageLog.log(svalue);
			}
		}

		if (MessageLog.threeBitsSet)
		{
			MessageLog.log("==========Out Data   End=============");
		}
		svalue = "</ROWDATA>";

		vStream.write(svalue.getBytes(tempEncoder));
	}

	// 写数据到流中
	public boolean SourceDataToXml(OutputStream vStream) throws Exception
	{
		//如果数据源不需要执行,返回
		if (this.shouldOutputData() == false)
		{
			return false;
		}
		String tempEncoder = ReportInitPathFactory.xmlEncoding;
		if (tempEncoder == null || tempEncoder.length() <= 0)
		{
			tempEncoder = "GB2312";
		}

		// In mode 2 the loaded XML is written verbatim with no header or trailer added, and true
		// is returned even when no buffer exists.
		if (loadMode == 2)
		{
			if (xmlBuffer != null)
			{
				vStream.write(xmlBuffer.toString().getBytes(tempEncoder));
			}

			return true;
		}
		// Otherwise the output is the header with field metadata, then the streamed rows, then the
		// closing DATAPACKET tag.
		xmlBuffer = new StringBuffer(
			"<?xml version=\"1.0\" encoding=\"" + tempEncoder + "\" standalone=\"yes\"?>" + "<DATAPACKET Version=\"2.0\">\n");

		StringBuffer tempSb = new StringBuffer("");

		tempSb.append(this.FieldstoXml().toString());

		tempSb.append("\n");

		xmlBuffer.append(tempSb);

		vStream.write(xmlBuffer.toString().getBytes(tempEncoder));

		// Emptying the buffer here keeps the header from being written a second time with the
		// trailer.
		xmlBuffer = new StringBuffer("");

		this.RecordstoXml(vStream);

		xmlBuffer.append("</DATAPACKET>");

		//这里输出文档尾--------
		vStream.write(xmlBuffer.toString().getBytes(tempEncoder));

		if (MessageLog.twoBitsSet)
		{
			MessageLog.log(new String("Successful to output data to :OutputStream"));
		}

		return true;
	}

	/**
	 * 生成数据源的记录集的格式串
	 */
	public StringBuffer SourceToXml()
	{

		String tempEncoder = ReportInitPathFactory.xmlEncoding;
		if (tempEncoder == null || tempEncoder.length() <= 0)
		{
			tempEncoder = "GB2312";
		}

		// Attribute values are appended raw; a null name or parent name becomes the text "null".
		StringBuffer sb_Dtrow = new StringBuffer("<DataSource SourceName=\"");

		sb_Dtrow.append(this.sourceName);

		sb_Dtrow.append("\" SourceInstanceName=\"");
		sb_Dtrow.append(this.getSourceInstanceName());

		sb_Dtrow.append("\" Type=\"");
		sb_Dtrow.append(this.dataSourceType);

		sb_Dtrow.append("\" ParentSourceName=\"");
		sb_Dtrow.append(this.parentSourceName);
		sb_Dtrow.append("\" >");
		sb_Dtrow.append("<SourceDesc>");
		BASE64Encoder encoder = null;
		encoder = new BASE64Encoder();
		String enstr = sqlString;
		if (enstr == null)
		{
			enstr = "";
		}
		//判断当前数据源是否是执行数据返回,还是直接执行更新
		if (this.shouldOutputData())
		{
			//需要输出数据的,输出原语句
			enstr = encoder.encodeBuffer(enstr.getBytes());
		}
		else
		{
			// For a source that does not output data and was never executed, executedSql is seeded
			// with sqlString, and later calls keep that text.
			if (this.executedSql == null)
			{			
				this.executedSql = enstr;
			}
			//只执行更新的,输出完整后的语句
			enstr = encoder.encodeBuffer(executedSql.getBytes());
		}

		sb_Dtrow.append(enstr);

		sb_Dtrow.append("</SourceDesc>");

		sb_Dtrow.append("<MastSource MastSourceName=\"");
		sb_Dtrow.append(this.mastSourceName);
		sb_Dtrow.append("\" MastIndexName=\"");
		sb_Dtrow.append(this.mastIndexName);
		sb_Dtrow.append("\" DetailIndexName=\"");
		sb_Dtrow.append(this.detailIndexName);
		sb_Dtrow.append("\" />");
		sb_Dtrow.append("</DataSource>");

		return sb_Dtrow;
	}

	/**
	 * 数据源是否已经被初始化
	 */
	public boolean isExecSQL()
	{
		return this.executed;
	}

	public void setExecSQL(boolean vExecuted)
	{
		this.executed = vExecuted;
	}

	public String toString()
	{
		// Lowercases and stores sourceName, so SourceToXml and other later readers see the
		// lowercased name; null or empty is returned unchanged.
		if ((this.sourceName != null) && (sourceName.length() > 0))
		{
			this.sourceName = this.sourceName.toLowerCase();
		}
		return this.sourceName;
	}

	public DataSourceUserExpand getDataSourceExpandClass()
	{
		return this.dataSourceExpandClass;
	}

	public void setDataSourceExpandClass(DataSourceUserExpand value)
	{
		this.dataSourceExpandClass = value;
	}

	public void setExpandClass(String vExpandClass)
	{
		if (MessageLog.threeBitsSet)
		{
			MessageLog.log("Seting datasource or record expend:" + vExpandClass);
		}
		try
		{
			// One instance fills both hooks if it implements both interfaces; any failure,
			// including a null or unknown name, leaves both unchanged.
			Class cls = Class.forName(vExpandClass);
			Object obj = cls.newInstance();
			if (obj instanceof DataSourceUserExpand)
			{
				this.dataSourceExpandClass = (DataSourceUserExpand) obj;
			}
			if (obj instanceof ReportRecordChange)
			{
				this.recordExpand = (ReportRecordChange) obj;
			}
		} catch (Exception ex)
		{
		}
	}

	public void setRecordExpand(ReportRecordChange value)
	{
		this.recordExpand = value;
	}

	public ReportRecordChange getRecordExpand()
	{
		return this.recordExpand;
	}

	/**
	 * @param CharacterSet 字符集类型
	 * @param encode 编码类型
	 * @param Desc 数据前端1,/数据库端2
	 */
	public void setChartsetEncode(String CharacterSet, String encode, int Desc)
	{
		// Desc 1 sets the client pair that fillRecords uses for conversion, and 2 sets the
		// database pair passed to ProcedureQuery; other values are ignored. It must be called
		// before execSQL to have any effect.
		if (Desc == 1)
		{
			this.clientCharset = CharacterSet;
			this.clientEncoding = encode;

		} else if (Desc == 2)
		{
			this.dbCharset = CharacterSet;
			this.dbEncoding = encode;
		}
	}

	public String getDatabaseConnectionName()
	{
		return this.databaseConnectionName;
	}

	/**
	 * @return HashMap
	 */
	public HashMap getDataSourceFields()
	{
		// Returns the live map, so a caller's changes alter later widths and XML output.
		return this.fieldMap;
	}
	/**
	 * @return int
	 */
	public int getDataSourceQueryTimeOut()
	{
		return this.dataSourceQueryTimeOut;
	}
	
	public void setDataSourceQueryTimeOut(int dataSourceQueryTimeOut){
		// Values of zero or less are ignored, so once set, the timeout cannot be reset to 0 here.
		if (dataSourceQueryTimeOut > 0){
			this.dataSourceQueryTimeOut = dataSourceQueryTimeOut;
		}				
	}
	
	/**
	 * @return Vector
	 */
	public Vector getDataSourceRecords()
	{	
		// Returns the live Vector that RecordstoXml writes from.
		return this.records;
	}

}
