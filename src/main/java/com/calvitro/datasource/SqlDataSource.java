/*
 * Holds one report data source: a field map keyed by lower-cased name and a list of records. They
 * are filled either by running the configured SQL through a connection factory and a
 * QueryExecutor, or by loading an external ResultSet, XML stream or delimited text. execSQL builds
 * the SQL, picks an execute method by database product name, and hands the result set to
 * readResultSet. readResultSet derives field descriptors from column metadata, converts each
 * value, lets an optional record-change hook rewrite each record, and widens field display widths.
 * SourceDataToXml then writes a DATAPACKET document with METADATA and ROWDATA parts, and
 * SourceToXml describes the source itself with Base64-encoded SQL. execSQLFlag is shared by the
 * loaders and execSQL so the query is skipped once data is present; failures in execSQL and
 * loadFromResultSet clear it again.
 */
package com.calvitro.datasource;

import com.calvitro.report.datasource.ReportStateManager;
import com.calvitro.report.datasource.ReportSourceAdapter;
import com.calvitro.maxreport.log.Logger;
import com.calvitro.tokenizer.ByteHelper;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import sun.misc.BASE64Encoder;

/**
 * 数据源
 */
public class SqlDataSource implements DataSourceFace, Serializable {
	protected String sourceLabel = null;
	// 存储字段的HashMap
	private HashMap fieldMap = new HashMap();
	// 存储数据的集合
	private Vector records = new Vector();
	// SQL命令存储变量
	private String sqlString = null;
	// 全局实际的SQL语句字符串
	// 执行参数化处理过程后返回的SQL字符串
	private String preparedSql = null;
	// 数据源的名称
	private String sourceName = null;
	// SQL命令是否已经执行过的标志，如果已经执行，则不再重复执行SQL语句
	private boolean execSQLFlag = false;
	// 保存报表参数类的引用变量
	private SysReportsParamsFace params = null;
	// 数据源实例的名称
	private String sourceInstanceName = "";
	
	
	// 记录发生变化的接口
	// 用来处理数据源中的每一性记录
	private ReportRecordChange recordChange = null;
	// 数据源扩展的处理接口
	private DataSourceUserExpand dataSourceExpand = null;
	// 当前数据源的类型(为3时不输出数据)
	private int sourceType = 0;
	// 父数据源的名称
	private String parentSourceName = null;
	// 主数据源的关联信息
	private String mastSourceName = "";
	/**
	 * Like mastSourceName, these come from the definition and are only written back as attributes
	 * of the MastSource element in SourceToXml.
	 */
	private String mastIndexName = "";
	private String detailIndexName = "";
	// 当前数据源的定义信息
	private ReportSourceAdapter definition = null;
	// 是否从外部数据源调入
	// 1:从外部数据结果集中导入 2:从外部Xml格式文件导入
	private int loadKind = 0;
	// 当前数据源的字段数
	private int fieldCount = 0;
	// Xml缓冲区
	private StringBuffer xmlBuffer = null;
	// 生成报表时数据输出的类型
	private int outputFormat = 1;
	// 字符转换
	private String charsetEncode = null;
	// 字符转换到
	private String charsetEncodeTo = null;
	// 数据库字符编码转换标志
	private String dbCharsetEncode = null;
	// 数据库字符编码转换到
	private String dbCharsetEncodeTo = null;
	// 配置参数类的引用变量
	private ReportStateManager config = null;
	
	
	// 当前数据源在报表配置中使用的数据库连接池名称
	private String databaseConnectionName = "default";
	// DataSource查询超时设置
	private int queryTimeOut = 0;
	//数据源的名称
	private String datasourceName = null;
	/**
	 * 构造函数
	 * 获取对应定义的SQL字符串对象
	 * @param em 数据源的名称
	 * @param ds 数据源的定义接口
	 */
	public SqlDataSource(String em, ReportSourceAdapter ds) {
		// With a null definition every field keeps its default, so sqlString stays null and a
		// later execSQL throws on the empty-SQL check.
		if (ds == null)
			return;
		
		this.datasourceName = em;
		this.definition = ds;
		this.sqlString = ds.getDecodedSourceDesc();
		this.sourceName = ds.getLowerSourceName();
		this.sourceInstanceName = ds.getSourceInstanceName();
		// The hook class is loaded by name; any failure is swallowed, so the source still works
		// without a record-change or expand hook.
		this.setExpandClass(ds.getExpandClass());
		// sourceType 3 turns data output off (isOutputEnabled), and 1 switches the executor into
		// procedure mode (isFromResultSet).
		this.sourceType = ds.getType2();
		this.parentSourceName = ds.getParentSourceName();
		this.mastSourceName = ds.getMastSourceName2();
		this.mastIndexName = ds.getMastIndexName2();
		this.detailIndexName = ds.getDetailIndexName2();
		this.databaseConnectionName = ds.getUseDatabase();
		if (Logger.debugEnabled)
			Logger.log("Initializeing datasource:"
					+ ds.getLowerSourceName());
	}

	/**
	 * 插入一个字段
	 * 同时以设置字段的些状态
	 * @param field 字段的引用变量
	 */
	public void insertField(DataSourceFieldFace field) {
		// Keys are lower-cased so lookups from readResultSet and updateFieldWidths, which also
		// lower-case, match whatever the column case; inserting "NAME" after "name" replaces the
		// first descriptor.
		String fKey = field.getFieldname();
		// 将指定的关键字改成小写
		fKey = fKey.toLowerCase();
		DataSourceFieldFace oldField = (DataSourceFieldFace) fieldMap
				.get(fKey);
		if (oldField != null)
			fieldMap.remove(fKey);
		fieldMap.put(fKey, field);
	}

	/**
	 * 插入一个字段
	 * @param field 字段描述对象
	 * @param iscover 是否覆盖当前存在字段标记
	 */
	public void insertField(DataSourceFieldFace field, boolean iscover) {
		String fKey = field.getFieldname();
		// 将指定的关键字改成小写
		fKey = fKey.toLowerCase();
		DataSourceFieldFace oldField = (DataSourceFieldFace) fieldMap
				.get(fKey);
		// 不需要覆盖原有的字段
		if (!iscover && oldField != null)
			return;
		if (oldField != null)
			fieldMap.remove(fKey);
		fieldMap.put(fKey, field);
	}

	/**
	 * 更新字段的显示宽度
	 * @param key 字段的关键字
	 * @param fw 字段的显示宽度
	 */
	private void updateFieldWidth(String key, int fw) {
		// 将指定的关键字改成小写
		key = key.toLowerCase();
		// Width only ever grows and is measured in bytes of the platform default charset: a width
		// of 20 becomes 35 for a 35-byte value but stays 20 for a 10-byte one; unknown keys are
		// ignored.
		DataSourceFieldFace field = (DataSourceFieldFace) fieldMap.get(key);
		if (field == null)
			return;
		if (fw > field.getFieldwidth())
			field.setFieldwidth(fw);
	}

	/**
	 * 更新字段信息列表中的显示宽度
	 * @param record 从结果集中读出的数据记录对象
	 */
	private void updateFieldWidths(DataSourceRecordFace record) {
		// 定义FieldsName的游标
		Iterator iter = null;
		// Only keys already in the field map are measured, and a missing value counts as zero
		// bytes, so it never widens a field.
		iter = fieldMap.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String val = record.getFieldValue(key);
			if (val == null)
				val = "";
			// 更新字段的显示宽度
			updateFieldWidth(key, val.getBytes().length);
		}
	}

	/**
	 * 追加一个数据
	 * @param record 被添加的数据对象
	 */
	public void insertRecord(DataSourceRecordFace record) {
		// Records keep insertion order, which is the order RecordstoXml writes them out.
		this.records.add(record);
		// 更新字段的显示宽度
		updateFieldWidths(record);
	}

	public String getSQLString() {
		return this.sqlString;
	}

	/**
	 * 设置数据源名称和SQL字符串
	 * @param loadSource 数据源名称
	 * @param newSql SQL字符串
	 */
	public void setSQLString(String loadSource, String newSql) {
		this.sourceName = loadSource;
		this.sqlString = newSql;
	}

	/**
	 * 直接设置当前对象中定义SQL字符串
	 * @param sql SQL字符串
	 */
	public void setSQLString(String sql) {
		this.sqlString = sql;
	}

	/**
	 * 设置数据源的名称
	 * @param sn 数据源名字
	 */
	public void setSourceInstanceName(String sn) {
		if (sn == null)
			return;
		this.sourceInstanceName = sn;
	}

	/**
	 * 返回数据源实例名称
	 * @return 返回数据源实例名称
	 */
	public String getSourceInstanceName() {
		// An empty or null instance name falls back to the source name.
		if (this.sourceInstanceName != null
				&& this.sourceInstanceName.length() > 0)
			return this.sourceInstanceName;
		else
			return this.sourceName;
	}

	/**
	 * 从外部数据结果集中调入
	 * @param rs 数据结果集
	 */
	public void loadFromResultSet(ResultSet rs) {
		if (rs == null)
			return;
		try {
			// The flag is set before reading so a later execSQL call does not query again; on
			// failure it is cleared, but records read before the error stay in the list.
			this.loadKind = 1;
			// 设置已经执行过，防止再次执行
			this.execSQLFlag = true;
			// 读结果数据
			readResultSet(rs);
		} catch (Exception e) {
			Logger.log("Load data error:" + e);
			this.execSQLFlag = false;
		}
	}

	/**
	 * 从Xml文件中读取数据源转换数据
	 * @param path Xml文件路径
	 */
	public void loadFromXmlFile(String path) {
		if (path == null)
			return;
		try {
			FileInputStream fileIn = new FileInputStream(path);
			loadFromXmlFile(fileIn);
			fileIn.close();
		} catch (Exception e) {
			Logger.log("Load data error:" + e);
		}
	}

	/**
	 * 从Xml文件的输入流中读取数据源转换数据
	 * @param in Xml文件流
	 */
	public void loadFromXmlFile(InputStream in) throws Exception {
		try {
			// XML is kept as raw text: lines are joined without line breaks, and SourceDataToXml
			// writes this buffer verbatim when loadKind is 2, leaving fields and records
			// untouched.
			this.loadKind = 2;
			// 设置已经执行过，防止再次执行
			this.execSQLFlag = true;
			this.xmlBuffer = new StringBuffer("");
			// The stream is decoded with the configured XML charset, defaulting to GB2312, the
			// same charset used when the buffer is written back.
			String coding = ReportInitPathFactory.xmlEncode;
			if (coding == null || coding.length() <= 0)
				coding = "GB2312";
			BufferedReader rin = new BufferedReader(new InputStreamReader(in, coding));

			String line = null;
			while ((line = rin.readLine()) != null) {
				this.xmlBuffer.append(line);
			}
			rin.close();
		} catch (Exception e) {
			throw new Exception("Load data error:" + e);
		}
	}

	/**
	 * 从分隔格式的文本文件中读取数据源转换数据
	 * @param path 文本文件路径
	 * @param recordSeperator 分隔符
	 */
	public void loadFromTextFile(String path, String recordSeperator) {
		if (path == null)
			return;
		try {
			FileInputStream fileIn = new FileInputStream(path);
			loadFromTextFile(fileIn, recordSeperator);
			fileIn.close();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.log("Load data error:" + e);
		}
	}

	/**
	 * 从分隔格式的文本文件中读取数据源转换数据
	 * @param in 文本文件流
	 * @param recordSeperator 分隔符
	 */
	public void loadFromTextFile(InputStream in, String recordSeperator)
			throws Exception {
		try {
			// TextFileLoader receives this instance; the flag is set first so execSQL will not
			// also run the SQL, and loadKind is left as it is, so output goes through the field
			// and record XML path.
			TextFileLoader textLoder = new TextFileLoader(recordSeperator, this);
			this.execSQLFlag = true;
			textLoder.loadStream(in);
		} catch (Exception e) {
			throw new Exception("Load data error:" + e);
		}
	}

	/**
	 * 返回生成报表时数据输出的类型
	 * @return 生成报表时数据输出的类型
	 */
	public int getOutputFormat() {
		return outputFormat;
	}

	/**
	 * 设置生成报表时，数据输出的类型
	 * @param type 生成报表时数据输出的类型
	 */
	public void setOutputFormat(int type) {
		this.outputFormat = type;
	}

	/**
	 * 将输入流转换成BASE64编码
	 * @param uin 输入流参数
	 */
	private String encodeStreamBase64(InputStream uin) {
		if (uin == null)
			return null;
		// A null stream gives null and any encoding error gives an empty string; encodeBuffer
		// breaks the output into lines ending with a newline, which readResultSet trims at the
		// end.
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		String sRet = "";
		try {
			BASE64Encoder enc = new BASE64Encoder();
			enc.encodeBuffer(uin, ret);
			sRet = ret.toString();
		} catch (Exception e) {
		} finally {
			try {
				ret.close();
			} catch (Exception e) {
			}
		}
		return sRet;
	}

	/**
	 * 将输入字符串转换成BASE64编码
	 * @param ins 输入字符串
	 */
	private String encodeStringBase64(String ins) {
		if (ins == null)
			return null;
		String sRet = "";
		try {
			// Text is encoded as bytes in the XML charset; if that charset name is not supported
			// the catch encodes with the platform default instead.
			String eCode = ReportInitPathFactory.xmlEncode;
			if (eCode == null || eCode.length() <= 0)
				eCode = "GB2312";
			BASE64Encoder enc = new BASE64Encoder();
			String encodeText = ins;
			sRet = enc.encodeBuffer(encodeText.getBytes(eCode));
		} catch (Exception e) {
			BASE64Encoder enc = new BASE64Encoder();
			sRet = enc.encodeBuffer(ins.getBytes());
		}
		return sRet;
	}

	/**
	 * 将输入字符流转换成BASE64编码
	 * @param uin 输入流参数
	 */
	private String encodeReaderBase64(Reader uin) {
		if (uin == null)
			return null;
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		String sRet = "";
		try {
			String eCode = ReportInitPathFactory.xmlEncode;
			if (eCode == null || eCode.length() <= 0)
				eCode = "GB2312";
			BufferedReader iIn = new BufferedReader(uin);
			// Each line is re-terminated with "\n", so CRLF input becomes LF and the last line
			// always ends with a newline before Base64 encoding.
			String tRecord = "";
			for (tRecord = iIn.readLine(); tRecord != null; tRecord = iIn
					.readLine()) {
				tRecord = tRecord + "\n";
				try {
					ret.write(tRecord.getBytes(eCode));
				} catch (Exception e) {
					ret.write(tRecord.getBytes());
				}
			}
			ByteArrayInputStream uIn = new ByteArrayInputStream(ret
					.toByteArray());
			// A fresh buffer holds the Base64 output so it does not follow the raw bytes; if an
			// error happens before this point the raw bytes collected so far are returned as text.
			ret = new ByteArrayOutputStream();
			BASE64Encoder enc = new BASE64Encoder();
			enc.encodeBuffer(uIn, ret);
			sRet = ret.toString();
		} catch (Exception e) {
			sRet = ret.toString();
		}
		return sRet;
	}

	/**
	 * 读数据结果集的数据到当前对象中
	 * @param rs 数据结果集
	 */
	private void readResultSet(ResultSet rs) throws Exception {
		if (rs == null)
			throw new Exception(
					"Can not get deferent result,check your program please!");
		ResultSetMetaData rsm = null;
		try {
			// First pass: every column gets a descriptor, replacing any field of the same
			// lower-cased name; the second pass below reads the rows.
			rsm = rs.getMetaData();
			for (int i = 1; i <= rsm.getColumnCount(); i++) {
				int nType = rsm.getColumnType(i);
				String fieldName = "";
				String fieldType = "";
				String s = "";
				fieldName = rsm.getColumnName(i);
				fieldName = fieldName.toLowerCase();
				switch (nType) {
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
					// Sizes up to 100 are doubled before the zero check: 30 becomes 60, 0 stays 0
					// and then becomes 100, and 250 is kept as is.
					int nWidth = rsm.getColumnDisplaySize(i);
					if (nWidth <= 100)
						nWidth = nWidth * 2;
					if (nWidth <= 0)
						nWidth = 100;
					// Type names differ in case ("String" here, "string" in the default case), but
					// later checks use equalsIgnoreCase, so both get the empty-string default.
					insertField(new FieldDescriptor(fieldName, "String",
							nWidth, null));
					break;
				case java.sql.Types.INTEGER:
					fieldType = "integer";
					// Width -1 for non-text types is only a starting value; updateFieldWidth
					// raises it to the byte length of the values actually read.
					insertField(new FieldDescriptor(fieldName, fieldType, -1,
							null));
					break;
				case java.sql.Types.DECIMAL:
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DOUBLE:
				case java.sql.Types.FLOAT:
					fieldType = "float";
					insertField(new FieldDescriptor(fieldName, fieldType, -1,
							null));
					break;
				case java.sql.Types.TIME:
				case java.sql.Types.TIMESTAMP:
				case java.sql.Types.DATE:
					insertField(new FieldDescriptor(fieldName, "datetime", -1,
							null));
					break;
				case java.sql.Types.LONGVARCHAR:
					insertField(new FieldDescriptor(fieldName, "Text", -1, null));
					break;
				case java.sql.Types.BINARY:
				case java.sql.Types.VARBINARY:
				case java.sql.Types.LONGVARBINARY:
				case java.sql.Types.BLOB:
					insertField(new FieldDescriptor(fieldName, "Binary", -1,
							null));
					break;
				case java.sql.Types.CLOB:
					insertField(new FieldDescriptor(fieldName, "Clob", -1, null));
					break;
				default:
					// Here the zero check runs first: a display size of 0 becomes 100 and then
					// 200, while 40 becomes 80.
					int nWidth2 = rsm.getColumnDisplaySize(i);
					if (nWidth2 <= 0)
						nWidth2 = 100;
					if (nWidth2 <= 100)
						nWidth2 = nWidth2 * 2;
					insertField(new FieldDescriptor(fieldName, "string",
							nWidth2, null));
					break;
				}
			}
		} catch (SQLException e) {
			throw new SQLException(e.getMessage());
		}
		int nRecordCount = 0;
		try {
			DataSourceRecordFace record = null;
			while (rs.next()) {
				// 递增记录数
				nRecordCount++;
				// A non-zero resultSetBigRecord caps the rows kept: with a limit of 1000 the
				// 1001st row triggers the log and a normal return, leaving 1000 records and no
				// error.
				int resultSetCount = ReportInitPathFactory.resultSetBigRecord;
				if (resultSetCount != 0 && resultSetCount < nRecordCount) {
					Logger.log("record num:" + nRecordCount
							+ "  RESULTSET_BIG_RECORD=" + resultSetCount);
					return;
				}
				// 建立数据类实例对象
				record = new RecordData();
				for (int i = 1; i <= rsm.getColumnCount(); i++) {
					String fieldName = rsm.getColumnName(i);
					fieldName = fieldName.toLowerCase();
					String fieldValue = null;
					// 通过字段属性的名称来读到对应的值
					FieldDescriptor field = (FieldDescriptor) this.fieldMap
							.get(fieldName);
					// For fields typed bin.hex, content is Base64-encoded by the descriptor's kind
					// (binary stream, text string or CLOB reader); every other field is read with
					// getString.
					if (field.getFieldtype().equalsIgnoreCase("bin.hex")) {
						if (field.isBinary()) {
							InputStream iStr = rs.getBinaryStream(i);
							fieldValue = encodeStreamBase64(iStr);
						} else if (field.isText()) {
							fieldValue = rs.getString(i);
							fieldValue = ByteHelper.CodeTran(fieldValue,
									charsetEncode, charsetEncodeTo);
							if (fieldValue == null)
								fieldValue = "";
							fieldValue = encodeStringBase64(fieldValue);
						} else if (field.isClob()) {
							java.sql.Clob clob = rs.getClob(i);
							Reader iStr = clob == null ? null : clob.getCharacterStream();
							fieldValue = encodeReaderBase64(iStr);
							if (fieldValue == null)
								fieldValue = "";
						}
						// Only one trailing line break from the encoder is dropped, so "QUJD\r\n"
						// becomes "QUJD"; inner line breaks in longer output remain.
						if (fieldValue != null && fieldValue.length() > 2) {
							if (fieldValue.endsWith("\r\n")) {
								fieldValue = fieldValue.substring(0, fieldValue
										.length() - 2);
							} else if (fieldValue.endsWith("\n")
									|| fieldValue.endsWith("\r")) {
								fieldValue = fieldValue.substring(0, fieldValue
										.length() - 1);
							}
						}
					} else {
						fieldValue = rs.getString(i);
					}
					try {
						if (field != null) {
							// Null string values become "" and null integer or float values become
							// "0"; other types stay null and are skipped below, so the record has
							// no entry for them.
							if (fieldValue == null) {
								if (field.getFieldtype().equalsIgnoreCase(
										"string"))
									fieldValue = "";
								else if (field.getFieldtype().equalsIgnoreCase(
										"integer"))
									fieldValue = "0";
								else if (field.getFieldtype().equalsIgnoreCase(
										"float"))
									fieldValue = "0";
							} else {
								// 日期时间类型需要转换成XML的描述形式
								if (field.getFieldtype().equalsIgnoreCase(
										"datetime")
										|| field.getFieldtype()
												.equalsIgnoreCase("date")) {
									// Every space is replaced by T, turning a "date time" value
									// into the XML "dateTtime" form.
									fieldValue = ByteHelper.replaceAllOccurrences(
											fieldValue, " ", "T");
								}
							}
						}
					} catch (Exception e) {
						// Any error while applying these defaults stores an empty string instead
						// of failing the row.
						fieldValue = "";
					}
					// This charset pair is set by setChartsetEncode with dbNum 1 and applies to
					// every value, after any Base64 step.
					fieldValue = ByteHelper.CodeTran(fieldValue, charsetEncode,
							charsetEncodeTo);
					if (fieldValue != null) {
						record.setFieldValue(fieldName, fieldValue);
						// 更新字段的显示宽度
						updateFieldWidth(fieldName, fieldValue.getBytes().length);
					}
				}
				// 如果实现了记录变化的接口，则要执行一下接口方法
				if (this.recordChange != null) {
					// The hook is given this source, then the record; the record it returns
					// replaces the original, and widths are recomputed because the hook may change
					// values.
					this.recordChange.DataEngine = this;
					this.recordChange.setRecord(record);
					this.recordChange.ChangRecord();
					record = this.recordChange.getRecord();
					// 更新字段的显示宽度
					updateFieldWidths(record);
				}
				// 存入数据源
				this.insertRecord(record);
			}
		} catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * 是否要输出数据到报表数据源中
	 * @return true:输出数据 false:不输出数据
	 */
	private boolean isOutputEnabled() {
		return this.sourceType != 3;
	}

	/**
	 * 是否存储过程调用(数据源类型为1)
	 * @return true:存储过程调用 false:不是
	 */
	private boolean isFromResultSet() {
		return this.sourceType == 1;
	}

	/**
	 * 创建DBConnFace具体处理类
	 * @return DBConnFace具体处理类
	 */
	private DBConnFace createConnFace() {
		// 从配置文件中创建处理类
		String provClassName = ReportInitPathFactory.dbConnFaceClassName;
		try {
			// The factory class name comes from ReportInitPathFactory; any failure yields null,
			// which execSQL only reports once it actually needs a connection.
			Class prClass = Class.forName(provClassName);
			Object o = prClass.newInstance();
			return (DBConnFace) o;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * 获取当前数据源对应的SQL对象
	 * 并执行此SQL具备输出的数据
	 * @param rparams 报表参数的引用变量
	 */
	public void execSQL(SysReportsParamsFace rparams) throws Exception {
		// The empty-SQL check comes before the flag check, so a source loaded from a result set
		// but without SQL still throws here.
		if (this.sqlString == null || this.sqlString.length() <= 0)
			throw new Exception("Can not run a empty storage procedure!");
		// 如果当前SQL命令已经执行，则直接退出
		if (this.execSQLFlag)
			return;
		DBConnFace connFace = createConnFace();
		// 获取报表参数对象的引用变量
		this.params = rparams;
		// 将当前数据源的执行标志设为True
		this.execSQLFlag = true;
		Connection connection = null;
		QueryExecutor executor = null;
		try {
			// 设置执行数据库返回结果集的执行类
			executor = new QueryExecutor();
			// 设置转化编码
			executor.setCodeTranslation(this.dbCharsetEncode,
					this.dbCharsetEncodeTo);
			executor.command = this.sqlString;
			executor.reportParams = this.params;
			executor.queryTimeout = this.queryTimeOut;
			executor.paramList = this.definition;
			executor.procedureMode = this.isFromResultSet();
			// 构造可执行的SQL语句
			String conSql = executor.buildSql();
			this.preparedSql = executor.originalSql;
			if (Logger.debugEnabled) {
				Logger.log("Prepareing SQL:");
				Logger
						.log("=====================SQL=====================");
				Logger.log(this.preparedSql);
				if (Logger.traceEnabled) {
					Logger
							.log("              ================               ");
					Logger.log(conSql);
				}
				Logger.log("=====================SQL=====================");
			}
			if (Logger.debugEnabled)
				Logger.log("Datasource coding:" + this.charsetEncode + " ->"
						+ this.charsetEncodeTo);
			// 不需要输出数据时，不从数据库执行查询
			if (!this.isOutputEnabled()) {
				if (Logger.debugEnabled)
					Logger.log("successful to run,already output data.");
				return;
			}
			if (connFace == null) {
				throw new Exception(
						"There is not active database connect factory,set it in file:sys_report.properties!");
			}
			// 获取数据源对应的数据库连接池
			connection = connFace.getConnection(this.databaseConnectionName);
			if (connection == null) {
				connection = connFace.getConnection(this.datasourceName,this.databaseConnectionName);
			}
			if (connection == null) {
				throw new Exception("Can not get database connection!");
			}
			executor.connection = connection;
			// 获取数据库产品名称
			DatabaseMetaData dbm = connection.getMetaData();
			String conName = dbm.getDatabaseProductName().toLowerCase();
			ResultSet rs = null;
			// 根据不同的数据库调用不同的执行方法
			if (Logger.traceEnabled)
				Logger.log("Prepareing operate database:" + conName);
			// The execute method is chosen by the first matching substring of the lower-cased
			// product name, in this order; unrecognised products use executeGenericCall like SQL
			// Server.
			if (conName.indexOf("oracle") != -1) {
				rs = executor.executeQuery();
			} else if (conName.indexOf("postgres") != -1) {
				rs = executor.executeStoredProc();
			} else if (conName.indexOf("interbase") != -1) {
				rs = executor.executeStoredFunc();
			} else if (conName.indexOf("sql server") != -1) {
				rs = executor.executeGenericCall();
			} else if (conName.indexOf("mysql") != -1) {
				rs = executor.executeProcWithOutput();
			} else if (conName.indexOf("db2") != -1) {
				rs = executor.executeProcNoResult();
			} else if (conName.indexOf("sybase") != -1) {
				rs = executor.executeOutputProc();
			} else {
				// 默认调用此方法
				rs = executor.executeGenericCall();
			}
			// 对读取结果集的操作进行单独的异常捕获
			try {
				if (Logger.debugEnabled)
					Logger.log("Successful to run,prepareing output data.");
				// 获取数据集
				readResultSet(rs);
				if (Logger.debugEnabled)
					Logger.log("Successful to output data.");
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
			// 关闭JDBC资源
			executor.closeResources();
			// 释放数据库连接
			connFace.freeConnection(this.databaseConnectionName, connection);
			connFace.freeConnection(this.datasourceName, this.databaseConnectionName, connection);
		} catch (Exception e) {
			// 执行失败时重置执行标志并释放资源
			this.execSQLFlag = false;
			if (executor != null) {
				executor.closeResources();
			}
			if (connFace != null) {
				connFace.freeConnection(this.databaseConnectionName, connection);
				connFace.freeConnection(this.datasourceName,this.databaseConnectionName, connection);
			}
			// 直接发送错误
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * 转换FieldsName到XML缓冲区
	 * @return 转换FieldsName到XML缓冲区
	 */
	private StringBuffer FieldstoXml() throws Exception {
		// 构造元描述信息同时要符合XML规范
		StringBuffer fields = new StringBuffer("<METADATA><FIELDS>\n");
		Iterator iter = null;
		// Fields come out in HashMap iteration order, not column order; a non-descriptor value
		// yields an empty line, and PARAMS is always empty.
		iter = this.fieldMap.values().iterator();
		String fieldDef = "";
		Object valObj = null;
		while (iter.hasNext()) {
			valObj = iter.next();
			// 判断对象的类型
			if (valObj instanceof DataSourceFieldFace)
				fieldDef = ((DataSourceFieldFace) valObj).toXml();
			else
				fieldDef = "";
			fields.append(fieldDef);
			fields.append("\n");
		}
		fields.append("</FIELDS><PARAMS/></METADATA>");
		fields.append("\n");
		return fields;
	}

	/**
	 * 将记录数据转换成XML并写到输出流
	 * @param os OutputStream类
	 */
	private void RecordstoXml(OutputStream os) throws Exception {
		// 构造Data:序列元素建立过程
		String s = "<ROWDATA>";
		// Each record's toXml output is encoded and written straight to the stream rather than
		// buffered, in insertion order.
		String coding = ReportInitPathFactory.xmlEncode;
		if (coding == null || coding.length() <= 0)
			coding = "GB2312";
		os.write(s.getBytes(coding));
		Iterator recIter = this.records.iterator();
		String valHex = "";
		Object valObj = null;
		DataSourceRecordFace iRec = null;
		// 调试模式时记录下输出的数据情况
		if (Logger.traceEnabled)
			Logger.log("==========Out Data Begin=============");
		while (recIter.hasNext()) {
			valObj = recIter.next();
			if (valObj instanceof DataSourceRecordFace) {
				iRec = (DataSourceRecordFace) valObj;
				// 转换到XML数据源，并直接写到输出流
				valHex = iRec.toXml();
			} else {
				valHex = "";
			}
			s = valHex;
			// 直接写完XML的格式数据
			os.write(s.getBytes(coding));
			if (Logger.traceEnabled)
				Logger.log(s);
		}
		if (Logger.traceEnabled)
			Logger.log("==========Out Data   End=============");
		// 数据输出模块的结束符
		s = "</ROWDATA>";
		os.write(s.getBytes(coding));
	}

	/**
	 * 输出源数据
	 * @param os OutputStream类
	 * @return true:输出数据 false:不输出
	 */
	public boolean SourceDataToXml(OutputStream os) throws Exception {
		// Type 3 sources write nothing and return false; an XML-loaded source writes its buffer as
		// is, or nothing if the buffer is null, and returns true.
		if (!this.isOutputEnabled())
			return false;
		String coding = ReportInitPathFactory.xmlEncode;
		if (coding == null || coding.length() <= 0)
			coding = "GB2312";
		// 如果是从外部的数据流装入，则直接取外部的数据XML即可
		if (this.loadKind == 2) {
			// 直接将调入的XML数据写到输出流
			if (this.xmlBuffer != null)
				os.write(this.xmlBuffer.toString().getBytes(coding));
			return true;
		}
		// Xml文本标准文件编码格式
		this.xmlBuffer = new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"" + coding
						+ "\" standalone=\"yes\"?>"
						+ "<DATAPACKET Version=\"2.0\">\n");
		StringBuffer fieldBuf = new StringBuffer("");
		// 将字段序列转化为XML数据源
		fieldBuf.append(this.FieldstoXml().toString());
		fieldBuf.append("\n");
		xmlBuffer.append(fieldBuf);
		// 首先输出Field部分，再输出记录数据部分
		os.write(this.xmlBuffer.toString().getBytes(coding));
		this.xmlBuffer = new StringBuffer("");
		this.RecordstoXml(os);
		xmlBuffer.append("</DATAPACKET>");
		// 最后输出尾部标志
		os.write(this.xmlBuffer.toString().getBytes(coding));
		if (Logger.debugEnabled)
			Logger.log("Successful to output data to :OutputStream");
		return true;
	}

	/**
	 * 转换成XML格式字符串
	 * @return 数据源定义的XML描述
	 */
	public StringBuffer SourceToXml() {
		String coding = ReportInitPathFactory.xmlEncode;
		if (coding == null || coding.length() <= 0)
			coding = "GB2312";
		// Attribute values are appended without escaping, and a null parent name is written as the
		// text "null" by StringBuffer.append.
		StringBuffer ret = new StringBuffer("<DataSource SourceName=\"");
		ret.append(this.sourceName);
		ret.append("\" SourceInstanceName=\"");
		ret.append(this.getSourceInstanceName());
		ret.append("\" Type=\"");
		ret.append(this.sourceType);
		ret.append("\" ParentSourceName=\"");
		ret.append(this.parentSourceName);
		ret.append("\" ");
		ret.append(">");
		ret.append("<SourceDesc>");
		String mSQL = "";
		BASE64Encoder encoder = new BASE64Encoder();
		mSQL = this.sqlString;
		if (mSQL == null)
			mSQL = "";
		// With output enabled the raw sqlString is encoded; otherwise the prepared SQL is used,
		// falling back to the raw SQL if execSQL never built it; bytes use the platform default
		// charset.
		if (this.isOutputEnabled()) {
			mSQL = encoder.encodeBuffer(mSQL.getBytes());
		} else {
			// 获取实际转化的SQL字符串
			if (this.preparedSql == null)
				this.preparedSql = mSQL;
			mSQL = encoder.encodeBuffer(this.preparedSql.getBytes());
		}
		ret.append(mSQL);
		ret.append("</SourceDesc>");
		// 写下主细数据源以及关联字段信息
		ret.append("<MastSource MastSourceName=\"");
		ret.append(this.mastSourceName);
		ret.append("\" MastIndexName=\"");
		ret.append(this.mastIndexName);
		ret.append("\" DetailIndexName=\"");
		ret.append(this.detailIndexName);
		ret.append("\" />");
		ret.append("</DataSource>");
		return ret;
	}

	/**
	 * 指定当前SQL命令是否已经执行过
	 * @return true:已经执行过 false:没有执行
	 */
	public boolean isExecSQL() {
		return execSQLFlag;
	}

	/**
	 * 重新设置是否执行过Sql语句
	 * @param t true:已经执行过 false:没有执行
	 */
	public void setExecSQL(boolean t) {
		this.execSQLFlag = t;
	}

	/**
	 * 输出此数据源的名称
	 */
	public String toString() {
		// Lower-cases sourceName in place, so the field stays changed after the call; a null name
		// is returned as null.
		if (this.sourceName != null && this.sourceName.length() > 0) {
			this.sourceName = this.sourceName.toLowerCase();
		}
		return this.sourceName;
	}

	/**
	 * 返回数据源扩展类
	 * @return DataSourceUserExpand
	 */
	public DataSourceUserExpand getDataSourceExpandClass() {
		return dataSourceExpand;
	}

	/**
	 * 设置数据源扩展类
	 * @param dataSourceExpend DataSourceUserExpand
	 */
	public void setDataSourceExpandClass(DataSourceUserExpand dataSourceExpend) {
		this.dataSourceExpand = dataSourceExpend;
	}

	/**
	 * 设置记录移动扩展类的方法的处理
	 * @param classLoader 扩展类的类名
	 */
	public void setExpandClass(String classLoader) {
		if (Logger.traceEnabled)
			Logger.log("Seting datasource or record expend:" + classLoader);
		try {
			// 从给定类名称中创建对应类的实例
			Class c = Class.forName(classLoader);
			Object obj = c.newInstance();
			if (obj instanceof DataSourceUserExpand) {
				this.dataSourceExpand = (DataSourceUserExpand) obj;
			}
			if (obj instanceof ReportRecordChange) {
				this.recordChange = (ReportRecordChange) obj;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 设置记录移动扩展类的方法
	 * @param recordExpand 记录移动接口
	 */
	public void setRecordExpand(ReportRecordChange recordExpand) {
		this.recordChange = recordExpand;
	}

	/**
	 * 返回记录移动的接口
	 * @return 记录移动的接口
	 */
	public ReportRecordChange getRecordExpand() {
		return this.recordChange;
	}

	/**
	 * 设置编码转换
	 * @param coding 源编码格式(String)
	 * @param coding2 目标编码格式(String)
	 * @param dbNum 编码转换的类型(1或2)
	 */
	public void setChartsetEncode(String coding, String coding2, int dbNum) {
		// dbNum=1表示读取数据值时的编码转换
		if (dbNum == 1) {
			// Pair 1 converts each value read in readResultSet; pair 2 is passed to the
			// QueryExecutor; any other dbNum is ignored.
			this.charsetEncode = coding;
			// 需要转换到的目标编码的编码格式
			this.charsetEncodeTo = coding2;
		} else if (dbNum == 2) {
			// 执行数据库查询时使用的编码转换
			this.dbCharsetEncode = coding;
			this.dbCharsetEncodeTo = coding2;
		}
	}

	public String getDatabaseConnectionName() {
		return this.databaseConnectionName;
	}

	/**
	 * 返回存储字段描述的集合
	 * HashMap对象
	 * @return 字段描述的集合
	 */
	public HashMap getDataSourceFields() {
		// Returns the live map, so changes made by callers show up in the XML output.
		return fieldMap;
	}

	public int getDataSourceQueryTimeOut() {
		return queryTimeOut;
	}

	/**
	 * 设置执行SQL的超时时间
	 * @param queryTimeOut 超时时间(当值小于等于0时不设置超时时间)
	 */
	public void setDataSourceQueryTimeOut(int queryTimeOut) {
		// Non-positive values are ignored and keep the previous timeout; the default 0 is passed
		// to the executor as is.
		if (queryTimeOut > 0)
			this.queryTimeOut = queryTimeOut;
	}

	/**
	 * 返回存储数据的集合
	 * Vector对象
	 * @return 数据的集合
	 */
	public Vector getDataSourceRecords() {
		// Returns the live Vector that RecordstoXml iterates, not a copy.
		return records;
	}
	
}
