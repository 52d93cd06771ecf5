/*
 * Runs a configured SQL statement or procedure, or reads prepared XML or text input, and keeps the
 * outcome as a lowercase-keyed map of field descriptions plus a list of row records that can be
 * written out as an XML data packet. The constructor copies settings from a DataRow, and execSQL
 * gets a connection from a reflectively created factory, picks an execution style by database
 * product name and hands the result set to fillRecords. The execFinished flag makes execSQL run at
 * most once until reset, and loadMode decides whether SourceDataToXml replays loaded XML or builds
 * the packet from fields and records.
 */
package com.calvitro.dataimport;

import com.calvitro.app.model.DataRow;
import com.calvitro.app.model.SoftdogChecker;
import com.calvitro.app.config.StringUtil;
import com.calvitro.app.log.Logger;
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
import sun.misc.CharacterEncoder;

/**
 * 数据源的sql执行和xml结果输出类，执行sql语句或存储过程，
 * 将结果填充到字段和记录结构中，并输出为xml。
 */
public class SqlDataSource implements DataSourceFace, Serializable {

	// -------------------------------------------
	private HashMap fieldMap = new HashMap(); //放置字段信息数组

	/**
	 * Rows in load order; fillRecords and insertRecord append to it, and RecordstoXml writes it
	 * out in the same order.
	 */
	private Vector records = new Vector(); //放置当前结果数组

	protected String dataName = null; //数据源名称

	private String sqlString = null; //sql字串

	/**
	 * Set from the query object after parameter conversion in execSQL; SourceToXml emits it
	 * instead of sqlString when type is 3.
	 */
	private String executedSql = null; //最后运行结果的sql
	
	private String dataSourceKey = null; //数据源匹配的key

	private String sourceName = null; //数据源名称

	/**
	 * Set before any loading work starts; execSQL returns at once while it is true and clears it
	 * only when execution fails, so callers use setExecSQL(false) to force a rerun.
	 */
	private boolean execFinished = false; //记录是否执行过的标志

	private SysReportsParamsFace reportParams = null; //参数类

	private String sourceInstanceName = ""; //数据源对象名称

	private ReportRecordChange recordChange = null; //记录处理类，用户在转换数据时可以继承它

	private DataSourceUserExpand dataSourceExpand = null; //数据源扩展性接口

	/**
	 * Read as a code by shouldOutputData and isResultSetMode: 3 suppresses data output, and 1
	 * turns on procedure mode for the query.
	 */
	private int type = 0; //数据源的类型

	private String parentSourceName = null; //所属的组名

	private String mastSourceName = ""; //父数据源集合

	private String mastIndexName = ""; //父数据源集合索引

	private String detailIndexName = ""; //从数据源集合索引

	private DataRow sourceConfig = null; //数据源配置

	/**
	 * 2 makes SourceDataToXml write xmlBuffer verbatim; any other value, including 1 and the
	 * initial 0, builds XML from fields and records.
	 */
	private int loadMode = 0; // 载入方式 1:查询结果 2:xml文件
	
	private int recordCount = 0; //当前可见记录数

	/**
	 * Holds the whole file when loadMode is 2; in the other mode SourceDataToXml reuses it as a
	 * scratch buffer for header and footer text.
	 */
	private StringBuffer xmlBuffer = null; //提供给dataset的内容

	/**
	 * Only stored and returned by the accessors here; nothing in this class reads it.
	 */
	private int exportMode = 1;

	/**
	 * This pair is applied to every cell value by StringUtil.CodeTran in fillRecords; it is set
	 * through setChartsetEncode with type 1.
	 */
	private String dataInputCharset = null;

	private String dataOutputCharset = null;

	/**
	 * This pair is passed to ProcedureQuery.setCharsets in execSQL; it is set through
	 * setChartsetEncode with type 2.
	 */
	private String dbInputCharset = null;

	private String dbOutputCharset = null;

	private SoftdogChecker textHelper = null;

	/**
	 * Name passed to the connection factory; kept as "default" unless the DataRow supplies another
	 * value.
	 */
	private String databaseConnectionName = "default";
	
	/**
	 * Passed to the query as its timeout; setDataSourceQueryTimeOut ignores values of zero or
	 * below, so it stays 0 unless a positive value is given.
	 */
	private int queryTimeOut = 0; //sql运行超时时间

	/**
	 * sql文件构造函数
	 * @param datasource
	 */
	public SqlDataSource(String key,DataRow datasource) {
		// A null DataRow leaves every field at its default, with no SQL text and the connection
		// name "default", so a later execSQL fails on the empty SQL check.
		if (datasource == null)
			return;
		dataSourceKey = key;
		sourceConfig = datasource;
		sqlString = datasource.getSqlText();
		sourceName = datasource.getSourceName();
		sourceInstanceName = datasource.getSourceInstanceName();
		// Tries to instantiate the configured class by name; a missing or bad name is swallowed
		// there, so construction still succeeds.
		setExpandClass(datasource.getExpandClassName());

		type = datasource.getType();
		parentSourceName = datasource.getParentSourceName();

		mastSourceName = datasource.getMastSourceName();
		mastIndexName = datasource.getMastIndexName();
		detailIndexName = datasource.getDetailIndexName();
		databaseConnectionName = datasource.getDatabaseConnectionName();

		if (Logger.debugEnabled)
			Logger.log("Initializeing datasource:"
					+ datasource.getSourceName());
		
	}


	/**
	 * 插入字段，覆盖相同字段
	 * @param fieldface
	 */
	public void insertField(DataSourceFieldFace fieldface) {
		String fieldname = fieldface.getFieldname();
		// Keys are lowercased so fillRecords, which lowercases column names, finds the same entry
		// whatever case the caller used.
		fieldname = fieldname.toLowerCase();
		DataSourceFieldFace sourceField = (DataSourceFieldFace) fieldMap
				.get(fieldname);
		// Both branches end with the new field stored under the key; an existing entry is always
		// replaced.
		if (sourceField == null) {
			fieldMap.put(fieldname, fieldface);
		} else {
			fieldMap.remove(fieldname);
			fieldMap.put(fieldname, fieldface);
		}
	}


	/**
	 * 插入字段，可以设置是否允许覆盖相同的字段，
	 * map的key是字段名本身
	 * @param fieldface DataSourceFieldFace
	 * @param override boolean
	 */
	public void insertField(DataSourceFieldFace fieldface, boolean override) {
		String fieldname = fieldface.getFieldname();
		fieldname = fieldname.toLowerCase();
		DataSourceFieldFace sourceField = (DataSourceFieldFace) fieldMap
				.get(fieldname);
		// With override false the first field registered under a name wins and later ones are
		// dropped.
		if (override == false && sourceField != null) //判断不覆盖相同字段键值，而以相同字段键值出现
			return;

		if (sourceField == null) {
			fieldMap.put(fieldname, fieldface);
		} else {
			fieldMap.remove(fieldname);
			fieldMap.put(fieldname, fieldface);
		}
	}


	/**
	 * Widths only grow: a value of 12 bytes against a stored width of 40 changes nothing, while 60
	 * raises it to 60; unknown names are ignored.
	 */
	private void updateFieldWidth(String fieldname, int fieldwidth) {
		fieldname = fieldname.toLowerCase();
		DataSourceFieldFace sourceField = (DataSourceFieldFace) fieldMap
				.get(fieldname);
		if ( (sourceField != null) && (fieldwidth > sourceField.getFieldwidth())) {
			sourceField.setFieldwidth(fieldwidth);
		}
	}

	/**
	 * Rechecks every known field against one record, counting a missing value as zero bytes, which
	 * is needed after a record-change hook may have rewritten values.
	 */
	private void updateFieldWidths(DataSourceRecordFace record) {
		Iterator dfIter = fieldMap.keySet().iterator();
		while (dfIter.hasNext()) {
			String fieldname = (String) dfIter.next();
			String fieldvalue = record.getFieldValue(fieldname);
			if (fieldvalue == null)
				fieldvalue = "";
			// Width is measured in bytes of the platform default charset, so a multibyte character
			// counts more than once.
			updateFieldWidth(fieldname, fieldvalue.getBytes().length);
		}
	}


	/**
	 * 构造字段结构时插入数据记录
	 * @param record
	 */
	public void insertRecord(DataSourceRecordFace record) {
		records.add(record);
		// Appends first, then widens fields, so the stored widths cover every row inserted through
		// this path.
		updateFieldWidths(record);
	}

	/**
	 * 获得sql的运行的文本
	 * @return sqlString
	 */
	public String getSQLString() {
		return sqlString;
	}

	/**
	 * 修改sql的运行的文本
	 * @param name name
	 * @param sqlString sqlString
	 */
	public void setSQLString(String name, String sqlString) {
		this.sourceName = name;
		this.sqlString = sqlString;
	}

	/**
	 * 修改sql的运行的文本
	 * @param sqlString sqlString
	 */
	public void setSQLString(String sqlString) {
		this.sqlString = sqlString;
	}

	/**
	 * 设置数据的运行名称
	 * @param instanceName
	 */
	public void setSourceInstanceName(String instanceName) {
		if (instanceName == null)
			return;
		sourceInstanceName = instanceName;
	}

	/**
	 * 获得当前数据源的运行名称
	 * @return
	 */
	public String getSourceInstanceName() {
		// An empty or null instance name falls back to the source name, so callers always get one
		// of the two.
		if (sourceInstanceName == null || sourceInstanceName.length() <= 0) {
			return sourceName;
		}
		return sourceInstanceName;
	}

	/**
	 * 根据sql查询结果，装载数据结构
	 * @param rs
	 */
	public void loadFromResultSet(ResultSet rs) {
		if (rs == null)
			return;
		try {
			// Mode 1 and the finished flag are set first; the flag is cleared again if filling
			// fails, but fields and rows added before the failure stay in place.
			loadMode = 1;
			execFinished = true;
			fillRecords(rs);
		} catch (Exception e) {
			Logger
					.log("Load data error:" +
									  e);
			execFinished = false;
		}
	}

	/**
	 * 从结果化xml内存文件或者文件加载内存
	 * @param XmlDataFile
	 */
	public void loadFromXmlFile(String XmlDataFile) {
		if (XmlDataFile == null)
			return;
		try {
			// The stream is closed only after a successful load; an exception skips close and is
			// only logged.
			FileInputStream fs = new FileInputStream(XmlDataFile);
			loadFromXmlFile(fs);
			fs.close();
		} catch (Exception e) {
			Logger
					.log("Load data error:" +
									  e);
		}
	}

	/**
	 * 从输入流装载内存文件
	 * @param in
	 * @throws Exception
	 */
	public void loadFromXmlFile(InputStream in) throws Exception {
		try {
			// Both flags are set before reading, so they remain set even if the read throws.
			loadMode = 2;
			execFinished = true;
			xmlBuffer = new StringBuffer("");
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String s = null;
			// readLine drops line breaks, so the buffer holds the document joined into one line; a
			// single-line result still parses as XML.
			while ( (s = br.readLine()) != null) {
				xmlBuffer.append(s);
			}
			br.close();

		} catch (Exception e) {
			throw new Exception("Load data error:" +
								e);
		}

	}

	/**
	 * 装载纯文本到内存构造文件
	 */

	public void loadFromTextFile(String TextDataFile, String dataSourceName) {
		if (TextDataFile == null)
			return;
		try {
			FileInputStream fs = new FileInputStream(TextDataFile);
			loadFromTextFile(fs, dataSourceName);
			fs.close();
		} catch (Exception e) {
				e.printStackTrace();
			Logger
					.log("Load data error:" +
									  e);
		}
	}

	public void loadFromTextFile(InputStream in, String name) throws Exception {
		try {
			// The stream and this source are handed to a TextDataLoader; loadMode is left
			// unchanged, so output follows the field-and-record path.
			TextDataLoader dload = new TextDataLoader(name, this);
			execFinished = true;
			dload.load(in);
		} catch (Exception e) {
			throw new Exception("Load data error:" +
								e);
		}
	}

	public int getExportMode() {
		return exportMode;
	}

	/**
	 * 设置数据源的导出方式
	 * @param mode
	 */
	public void setExportMode(int mode) {
		exportMode = mode;
	}

	// ---------------------------------------------------------------base64编码方法
	/**
	 * 将输入流进行base64编码，返回编码后的字符串
	 * @param in
	 * @return
	 */
	private java.lang.String encodeBase64(InputStream in) {
		// A null stream gives null, while an encoding failure gives the empty string; the encoder
		// breaks its output into lines, which fillRecords trims at the end.
		if (in == null)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String retString = "";
		try {
			sun.misc.CharacterEncoder encoder = new sun.misc.BASE64Encoder();
			encoder.encodeBuffer(in, baos);
			retString = baos.toString();
		} catch (Exception ex) {
		} finally {
			try {
				baos.close();
			} catch (Exception ex) {
			}
		}

		return retString;
	}

	// ---------------------------------------------------------------base64编码方法

	// ---------------------------------------------------------------包含内存操作方法
	/**
	 * 装载数据结果集
	 * @throw SQLException
	 */
	private void fillRecords(ResultSet rs) throws Exception {

		//生成数据表的字段
		if (rs == null) {
			// A null result set here comes from a query that produced nothing; the message is
			// passed up through execSQL's wrapping.
			throw new Exception("Can not get deferent result,check your program please!");
		}
		String fieldName = "";
		String fieldType = "";
		ResultSetMetaData rsmd = null;
		try {
			rsmd = rs.getMetaData();

			// JDBC column indexes start at 1, hence the inclusive loop; each column becomes one
			// field keyed by its lowercased name, and a later duplicate name replaces an earlier
			// one.
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				int columnType = rsmd.getColumnType(i);
				fieldType = "";
				fieldName = "";
				
				//取得列名
				fieldName = rsmd.getColumnName(i).toLowerCase();

				switch (columnType) {
					case Types.LONGVARBINARY:
					case Types.VARBINARY:
					case Types.BINARY:
					case Types.BLOB:
						insertField(new DataSourceField2(fieldName, "Binary",
								-1, null));
						break;
					case Types.LONGVARCHAR:
					case Types.CLOB:
						insertField(new DataSourceField2(fieldName, "Text",
								-1, null));
						break;
					case Types.CHAR:
					case Types.VARCHAR:
						// Display size is doubled for small columns and defaults for unknown
						// sizes: 30 becomes 60, 150 stays 150, and 0 becomes 0 and then 100.
						int fieldWidth1 = rsmd.getColumnDisplaySize(i);
						if (fieldWidth1 <= 100) {
							fieldWidth1 = fieldWidth1 * 2;
						}
						if (fieldWidth1 <= 0) {
							fieldWidth1 = 100;
						}
						insertField(new DataSourceField2(fieldName, "String",
								fieldWidth1, null));
						break;
					case Types.NUMERIC:
						fieldType = "float";
						insertField(new DataSourceField2(fieldName, fieldType,
								-1, null));
						break;
					case Types.DECIMAL:
						insertField(new DataSourceField2(fieldName, "float",
								-1, null));
						break;
					case Types.INTEGER:
						insertField(new DataSourceField2(fieldName, "integer",
								-1, null));
						break;
					case Types.FLOAT:
						insertField(new DataSourceField2(fieldName, "float",
								-1, null));
						break;
					case Types.DOUBLE:
						insertField(new DataSourceField2(fieldName, "float",
								-1, null));
						break;
					case Types.DATE:
						insertField(new DataSourceField2(fieldName, "datetime",
								-1, null));
						break;
					case Types.TIME:
						insertField(new DataSourceField2(fieldName, "datetime",
								-1, null));
						break;
					case Types.TIMESTAMP:
						insertField(new DataSourceField2(fieldName, "datetime",
								-1, null));
						break;

					default:
						// Here the default comes first, so an unknown size of 0 becomes 100 and
						// then doubles to 200, unlike the CHAR and VARCHAR branch.
						int fieldWidth2 = rsmd.getColumnDisplaySize(i);
						if (fieldWidth2 <= 0) {
							fieldWidth2 = 100;
						}
						if (fieldWidth2 <= 100) {
							fieldWidth2 = fieldWidth2 * 2;
						}
						insertField(new DataSourceField2(fieldName, "string",
								fieldWidth2, null));
						break;
				}
			}
		} catch (SQLException se) {
			// Rewrapping keeps only the message; the SQL state and cause are not carried over.
			throw new SQLException(se.getMessage());
		}

		int recordNum = 0;
		try {
			DataSourceRecordFace record = null;
			while (rs.next()) {
				recordNum++;
				// A zero limit means no cap; with a limit of 500, rows 1 to 500 load and the 501st
				// read stops loading without error.
				int limit = ReportInitPathFactory.resultSetBigRecord;
				//超过记录数上限时停止装载
				if (limit != 0 && limit < recordNum) {
					Logger.log(
							"record num:" +
							recordNum +
							"  RESULTSET_BIG_RECORD="
							+ limit);
					return;
				}

				record = new DataSourceRecord2();

				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					fieldName = rsmd.getColumnName(i).toLowerCase();
					String rsFieldValue = null;

					// The field was registered in the metadata pass above under the same
					// lowercased name.
					DataSourceField2 curField = (DataSourceField2) fieldMap.
							get(fieldName);
					// The binary stream is read only when the field reports type bin.hex with
					// subtype Binary; every other field is read as a string.
					if (curField.getFieldtype().equalsIgnoreCase("bin.hex")) {
						if (curField.hasSubtype() &&
							curField.getSubtype().equalsIgnoreCase("Binary")) {
							InputStream value = rs.getBinaryStream(i);

							rsFieldValue = encodeBase64(value);
							// The encoder ends its output with a line break, which is stripped so
							// the stored value has no trailing newline or carriage return.
							if (rsFieldValue.endsWith("\r\n"))
								rsFieldValue = rsFieldValue.substring(0,
										rsFieldValue.length() - 2);
							else if (rsFieldValue.endsWith("\n") ||
									 rsFieldValue.endsWith("\r"))
								rsFieldValue = rsFieldValue.substring(0,
										rsFieldValue.length() - 1);

						} else {
							rsFieldValue = rs.getString(i);
						}
					} else {
						rsFieldValue = rs.getString(i);
					}
					try {
						if (curField != null) {
							// Nulls get a typed default: string gives "", integer and float give
							// "0", and every other type gives "1900-01-01".
							if (rsFieldValue == null) {
								if (curField.getFieldtype().equalsIgnoreCase(
										"string"))
									rsFieldValue = "";
								else if (curField.getFieldtype().
										 equalsIgnoreCase("integer"))
									rsFieldValue = "0";
								else if (curField.getFieldtype().
										 equalsIgnoreCase("float"))
									rsFieldValue = "0";
								else
									rsFieldValue = "1900-01-01";

							} else {
								// Date and datetime text has each space replaced with T, so a date
								// and time separated by a space come out joined by T.
								if (curField.getFieldtype().equalsIgnoreCase(
										"datetime") ||
									curField.getFieldtype().equalsIgnoreCase(
											"date")) {
									rsFieldValue = StringUtil.
												   replace(
											rsFieldValue, " ", "T");

								}

							}

						}

					} catch (Exception e) {
							// Any failure in the defaulting step leaves an empty string rather
							// than aborting the row.
							rsFieldValue = "";
					}

					//代码转换
					rsFieldValue = StringUtil.CodeTran(rsFieldValue,
							dataInputCharset, dataOutputCharset);
					// The width update after formatting measures the final stored text, not the
					// raw column value.
					rsFieldValue = StringUtil.
								   formatValue(rsFieldValue);
					record.setFieldValue(fieldName, rsFieldValue);
					updateFieldWidth(fieldName, rsFieldValue.getBytes().length);

				}
				if (recordChange != null) {
					// The hook gets this source and the built record, then its returned record
					// replaces the original, so it may swap in a new object; widths are recomputed
					// because its values may be longer.
					recordChange.DataEngine = this;
					recordChange.setRecord(record);
					recordChange.ChangRecord();
					record = recordChange.getRecord();

					//更新Field的宽度
					updateFieldWidths(record);

				}

				//装载记录
				insertRecord(record);

			}
		} catch (Exception se) {
			// Any failure, including a runtime one from a hook, surfaces as an SQLException with
			// only the original message.
			throw new SQLException(se.getMessage());
		}
	}

	/**
	 * 判断是否输出
	 * @return boolean
	 */
	private boolean shouldOutputData() {
		// Type 3 suppresses data output; execSQL then stops before connecting and SourceDataToXml
		// writes nothing.
		if (type == 3) {
			return false;
		}
		return true;

	}


	/**
	 * 判断sql运行方式
	 * @return
	 */
	private boolean isResultSetMode() {

		if (type == 1) {
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------包含sql执行的方法

	/**
	 * 创建配置的数据库连接工厂，失败时返回null
	 * @return DBConnFace
	 */
	private DBConnFace createDbConnFactory() {
		// The class name comes from global configuration and needs a public no-argument
		// constructor; any reflection failure yields null, which execSQL reports later.
		String dbconnClass = ReportInitPathFactory.dbConnFactoryClass;
		try {
			Class connFactoryClass = Class.forName(dbconnClass);
			Object factory = connFactoryClass.newInstance();
			return (DBConnFace) factory;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * 根据sql语句生成执行结果，更新数据结构
	 * @param params
	 * @throws Exception
	 */
	public void execSQL(SysReportsParamsFace params) throws Exception {
		// The SQL check comes before the finished check, so empty SQL throws even on a source that
		// already ran.
		if (sqlString == null || sqlString.length() <= 0) {
			throw new Exception("Can not run a empty storage procedure!");
		}
		if (execFinished)
			return;

		DBConnFace connFactory = createDbConnFactory();
		this.reportParams = params;

		ProcedureQuery query = null;
		Connection con = null;
		// Set before running so a repeat call returns early; the catch block clears it so a failed
		// run can be retried.
		execFinished = true;
		try {
			query = new ProcedureQuery();
			query.setCharsets(dbInputCharset, dbOutputCharset);
			query.sqlText = sqlString;
			query.params = reportParams;
			query.queryTimeout = queryTimeOut;
			query.paramCursor = sourceConfig;

			// Only type 1 enables procedure mode.
			query.procedureMode = isResultSetMode();

			// Conversion fills lastSql, which is kept in executedSql before any connection is
			// made, so SourceToXml can show it even when no data is produced.
			String bh = query.getConvertedSql();
			executedSql = query.lastSql;
			ResultSet rs = null;
			if (Logger.debugEnabled) {
				Logger
						.log("Prepareing SQL:");
				Logger
						.log("=====================SQL=====================");
				Logger
						.log(executedSql);
				if (Logger.traceEnabled) {
					Logger.log("              ================               ");
					Logger
							.log(bh);

				}
				Logger
						.log("=====================SQL=====================");
			}

			if (Logger.debugEnabled) {
				Logger
						.log("Datasource coding:" +
										  dataInputCharset + " ->" +
										  dataOutputCharset);
			}

			// This return happens before a connection is requested, so there is nothing to free on
			// this path.
			if (shouldOutputData() == false) {
				if (Logger.debugEnabled) {
					Logger.log("successful to run,already output data.");
				}
				return;
			}

			if (connFactory == null) {
				throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");
			}
			// Lookup goes by connection name first, then by data source key together with that
			// name.
			con = connFactory.getConnection(databaseConnectionName); //从指定的类中请求数据库链接串
			
			if (con == null) //没有通过名称找到数据库连接串
			{
				con = connFactory.getConnection(dataSourceKey, databaseConnectionName); //通过数据源名称寻找数据库链接串
			}
			if (con == null) {
				throw new Exception(
						"Can not get database connection!"); //没有找到表示报错退出
			}
			query.connection = con;
			DatabaseMetaData dmd = con.getMetaData();

			//从链接串中取得数据库的类型
			String dataBaseType = dmd.getDatabaseProductName().toLowerCase();


			if (Logger.traceEnabled) {
				Logger
						.log("Prepareing operate database:" +
										  dataBaseType);
			}

			// Checks run in this order and the first match wins; an unmatched product uses the
			// same call style as SQL Server.
			if (dataBaseType.indexOf("oracle") != -1) {

				rs = query.executeQuery();
			} else if (dataBaseType.indexOf("postgres") != -1) {
				rs = query.executeFunction();

			} else if (dataBaseType.indexOf("interbase") != -1) {
				rs = query.executeProcedure();

			} else if (dataBaseType.indexOf("sql server") != -1) {

				rs = query.executeCall();
			} else if (dataBaseType.indexOf("mysql") != -1) {

				rs = query.executeQueryCall();
			} else if (dataBaseType.indexOf("db2") != -1) {

				rs = query.executeBatch();
			} else if (dataBaseType.indexOf("sybase") != -1) {

				rs = query.executeStatement();
			} else {

				rs = query.executeCall();
			}
			try {
				if (Logger.debugEnabled) {
					Logger.log("Successful to run,prepareing output data.");
				}
				fillRecords(rs);
				if (Logger.debugEnabled) {
					Logger.log("Successful to output data.");
				}
			} catch (Exception ex) {
				throw new Exception(ex.getMessage());
			}
			// Both release forms are called because the connection may have come from either
			// lookup.
			query.close();
			connFactory.freeConnection(databaseConnectionName, con);
			connFactory.freeConnection(dataSourceKey, databaseConnectionName, con);

		} catch (Exception e) {
			// Clearing the flag lets a later call run again; query and connection are released
			// before the message is rethrown.
			execFinished = false;

			if (query != null)
				query.close();

			if (connFactory != null) {
				connFactory.freeConnection(databaseConnectionName, con);
				connFactory.freeConnection(dataSourceKey, databaseConnectionName, con);
			}

			throw new Exception(e.getMessage());
		}
	}

	// ---------------------------------------------------------------输出到文件
	/**
	 * 输出数据源原始信息
	 * @return StringBuffer
	 * @throws Exception
	 */
	private StringBuffer FieldstoXml() throws Exception {
		// Fields come out in HashMap iteration order, which need not match the query's column
		// order.
		StringBuffer output = new StringBuffer("<METADATA><FIELDS>\n");
		Iterator dfIter = fieldMap.values().iterator();
		Object curData = null;

		String curOutput = "";
		while (dfIter.hasNext()) {
			curData = dfIter.next();
			if (curData instanceof DataSourceFieldFace) {
				curOutput = ( (DataSourceFieldFace) curData).toXml();
			} else {
				curOutput = "";
			}
			output.append(curOutput);
			output.append("\n");
		}
		output.append("</FIELDS><PARAMS/></METADATA>");
		output.append("\n");
		return output;
	}

	/**
	 * 输出数据源数据记录
	 * @throws Exception
	 */
	private void RecordstoXml(OutputStream output) throws Exception {

		// An unset charset falls back to GB2312; the same rule appears in SourceDataToXml so
		// header and rows share one encoding.
		String charset = ReportInitPathFactory.
						 dataCharset; //数据编码方式

		if (charset == null || charset.length() <= 0)
			charset = "GB2312";

		String curOutput = "<ROWDATA>";
		output.write(curOutput.getBytes(charset));

		Iterator dfIter = records.iterator();

		curOutput = "";
		Object curData = null;
		if (Logger.traceEnabled) {
			Logger
					.log("==========Out Data Begin=============");
		}
		while (dfIter.hasNext()) {
			curData = dfIter.next();
			// Entries that are not records produce no output but are still counted as iterated.
			if (curData instanceof DataSourceRecordFace) {
				curOutput = ( (DataSourceRecordFace) curData).toXml();
			} else {
				curOutput = "";
			}
			String str=curOutput;
			output.write(curOutput.getBytes(charset));

			if (Logger.traceEnabled) {
				Logger
						.log(str);
			}

		}
		if (Logger.traceEnabled) {
			Logger
					.log("==========Out Data   End=============");
		}
		curOutput = "</ROWDATA>";
		output.write(curOutput.getBytes(charset));
	}

	/**
	 * 将数据源输出成xml
	 * @param output
	 * @throws Exception
	 */
	public boolean SourceDataToXml(OutputStream output) throws Exception {
		if (shouldOutputData() == false) {
			return false;
		}

		String charset = ReportInitPathFactory.
						 dataCharset; //数据编码方式

		if (charset == null || charset.length() <= 0)
			charset = "GB2312";

		// A loaded XML file is written back unchanged; a null buffer writes nothing but still
		// reports success.
		if (loadMode == 2) {
			//直接输出文档数据
			if (xmlBuffer != null) {
				output.write(xmlBuffer.toString().getBytes(charset));
			}

			return true;
		}

		// The declared encoding matches the charset used for the bytes, so a reader decodes them
		// consistently.
		xmlBuffer = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"" + charset +
				"\" standalone=\"yes\"?>");

		xmlBuffer.append("<DATAPACKET Version=\"2.0\">" + "\n");

		StringBuffer metaData = new StringBuffer("");
		metaData.append(FieldstoXml().toString());
		metaData.append("\n");
		xmlBuffer.append(metaData);

		//直接输出文档数据
		output.write(xmlBuffer.toString().getBytes(charset));

		// The buffer is reset so the closing tag is written alone after RecordstoXml.
		xmlBuffer = new StringBuffer("");

		RecordstoXml(output);

		xmlBuffer.append("</DATAPACKET>");
		output.write(xmlBuffer.toString().getBytes(charset));
		if (Logger.debugEnabled)
			Logger
					.log("Successful to output data to :OutputStream");

		return true;
	}

	/**
	 * 输出数据源原始sql（base64编码处理）
	 * @return
	 */
	public StringBuffer SourceToXml() {
		String charset = ReportInitPathFactory.
						 dataCharset; //数据编码方式

		if (charset == null || charset.length() <= 0)
			charset = "GB2312";

		StringBuffer sb = new StringBuffer("<DataSource SourceName=\"");
		sb.append(sourceName);
		sb.append("\" SourceInstanceName=\"");
		sb.append(getSourceInstanceName());
		sb.append("\" Type=\"");
		sb.append(type);
		sb.append("\" ParentSourceName=\"");
		sb.append(parentSourceName);
		sb.append("\" >");

		sb.append("<SourceDesc>");

		BASE64Encoder Encoder = new BASE64Encoder();
		String sqlStr = sqlString;
		if (sqlStr == null)
			sqlStr = "";
		// Sources that output data show their configured SQL; type 3 shows the converted SQL from
		// the last run, or the raw text if none ran.
		if (shouldOutputData())
			sqlStr = Encoder.encodeBuffer(sqlStr.getBytes()); //此处需要提供编码类型
		else {
			if (executedSql == null)
				executedSql = sqlStr;

			sqlStr = Encoder.encodeBuffer(executedSql.getBytes()); //此处需要提供编码类型

		}

		sb.append(sqlStr);
		sb.append("</SourceDesc>");
		sb.append("<MastSource MastSourceName=\"");
		sb.append(mastSourceName);
		sb.append("\" MastIndexName=\"");
		sb.append(mastIndexName);
		sb.append("\" DetailIndexName=\"");
		sb.append(detailIndexName);
		sb.append("\" />");
		sb.append("</DataSource>");

		return sb;

	}

	/**
	 * 取得sql文件是否运行过的标志
	 * @return
	 */
	public boolean isExecSQL() {
		return execFinished;
	}

	/**
	 * 设置数据源是否执行的标志
	 * @param isExec
	 */
	public void setExecSQL(boolean isExec) {
		execFinished = isExec;
	}

	/**
	 * 返回sql的键值
	 */
	public String toString() {
		if (sourceName != null && sourceName.length() > 0) {
			// The lowercase form is written back into the field, so later callers of
			// getSourceInstanceName and SourceToXml also see it lowercased.
			sourceName = sourceName.toLowerCase();
		}

		return sourceName;
	}

	/**
	 * 取得数据源扩展性接口
	 * @return
	 */
	public DataSourceUserExpand getDataSourceExpandClass() {
		return this.dataSourceExpand;
	}

	/**
	 * 设置数据源的扩展性接口
	 * @param expand
	 */
	public void setDataSourceExpandClass(DataSourceUserExpand expand) {
		this.dataSourceExpand = expand;
	}

	public void setExpandClass(String className) {
		if (Logger.traceEnabled) {
			Logger
					.log("Seting datasource or record expend:" +
									  className);
		}
		try {
			// One instance can fill both slots if it implements both interfaces; any failure,
			// including a null name, keeps the previous values.
			Class expandClass = Class.forName(className);
			Object classInstance = expandClass.newInstance();
			if (classInstance instanceof DataSourceUserExpand) {
				this.dataSourceExpand = (DataSourceUserExpand) classInstance;
			}
			if (classInstance instanceof ReportRecordChange) {
				this.recordChange = (ReportRecordChange) classInstance;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * 设置数据源的记录ReportRecordChange代码转换类
	 * @param changeclass
	 */
	public void setRecordExpand(ReportRecordChange changeclass) {
		this.recordChange = changeclass;
	}

	/**
	 * 取得对应数据源的内容处理类
	 * @return
	 */
	public ReportRecordChange getRecordExpand() {
		return this.recordChange;
	}

	/**
	 * 设置源编码和目标编码格式，如果设置为1，
	 * 那么参数为数据的源编码格式和目标编码格式；
	 * 如果设置为2，那么参数为数据库的源编码格式和目标编码格式
	 * @param dataCoder
	 * @param targetCharset
	 * @param type
	 */
	public void setChartsetEncode(String dataCoder, String targetCharset,
								  int type) {
		// Type 1 sets the charsets used on cell values, type 2 those given to the query; any other
		// type changes nothing.
		if (type == 1) {
			dataInputCharset = dataCoder;
			dataOutputCharset = targetCharset;
		} else if (type == 2) {
			dbInputCharset = dataCoder;
			dbOutputCharset = targetCharset;
		}
	}

	/**
	 * 取得当前数据源的数据库操作池代号
	 * @return
	 */
	public String getDatabaseConnectionName() {
		return this.databaseConnectionName;

	}
	/**
	 * 让图表和模板引擎方便取得数据
	 * @return
	 */
	public HashMap getDataSourceFields() {
		// The live map is returned, so changes by the caller affect later output.
		return fieldMap;
	}

	public int getDataSourceQueryTimeOut() {
		return this.queryTimeOut;
	}

	public void setDataSourceQueryTimeOut(int value) {
		// Zero or negative values are ignored, leaving the previous timeout in place.
		if (value > 0)
		this.queryTimeOut = value;
	}

	public Vector getDataSourceRecords() {
		// The live vector is returned, so changes by the caller change what RecordstoXml writes.
		return records;
	}

	
}
