/*
 * Imports a delimited text stream into a data source. The first line supplies the column names,
 * each registered as a String field, and every later line becomes one record keyed by those names
 * in column order. loadFile opens a file and delegates to load, which reads until end of stream
 * and inserts fields before any record.
 */
package com.calvitro.dataimport;

import com.calvitro.app.config.CsvTokenizer;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.data.DataSourceField;
import com.calvitro.report.data.DataSourceFieldFace;
import com.calvitro.report.data.DataSourceRecord;
import com.calvitro.report.data.DataSourceRecordFace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * <p>
 * Title: 非结构化文本数据导入类
 * </p>
 *
 * <p>
 * Des:指定文本文件和分割符，第一行作为字段名，其余各行作为记录导入数据源
 * </p>
 */
public class TextDataLoader {
	//数据分隔符
	private String delimiter = null;
	//数据源实例
	private DataSourceFace DataEngine = null;

	/**
	 *
	 * @param delimiter String //分隔符号
	 * @param DE DataSource //数据源
	 */
	public TextDataLoader(String delimiter, DataSourceFace DE) {
		this.delimiter = delimiter;
		this.DataEngine = DE;
	}

	/**
	 * The stream is closed here only after load returns normally.
	 */
	public void loadFile(String FileName) throws Exception {
		InputStream is;
		File file = new File(FileName);

		is = new FileInputStream(file);
		this.load(is);
		is.close();
	}

	public void load(InputStream is) throws Exception {
		String line;
		DataSourceFieldFace field;
		DataSourceRecordFace record = null;
		int i;
		String ss;
		CsvTokenizer stk = null;
		Object fieldnames[];


		BufferedReader br = new BufferedReader(new InputStreamReader(is));

		//第一行当字段名
		int fieldCount = 0;
		line = br.readLine();

		// The header's token count fixes fieldCount, and every data line is fitted to that count.
		stk = new CsvTokenizer(line, delimiter);
		fieldCount = stk.countTokens();

		List l = new ArrayList();
		for (i = 0; i < fieldCount; i++) {
			ss = stk.nextToken();
			// Every column is declared as a String of size 20, whatever its contents.
			field = new DataSourceField(ss, "String",
										20,
										null);
			DataEngine.insertField(field, false);
			l.add(ss);
		}

		int ix;

		//一行一行读
		line = "";
		while ( (line = br.readLine()) != null) {
			stk = new CsvTokenizer(line, delimiter);

			// 入到数据引擎中

			ix = 0;

			// in case the tokenizer is cutting the last ones because are empty
			// by this way, the number of columns is ok
			ss = "";
			// With three header columns and the line a,b, which yields two tokens, one delimiter
			// is appended, giving a,b, to re-tokenize.
			for (i = fieldCount - stk.countTokens(); i > 0; i--) {
				ss = ss + delimiter;
				l.add("");
			}
			line = line + ss;
			stk = new CsvTokenizer(line, delimiter);

			record = new DataSourceRecord();
			// The name list can grow past fieldCount with empty entries, but the ix bound keeps
			// lookups within the first fieldCount names.
			fieldnames = l.toArray();
			// Tokens beyond fieldCount on a longer line are dropped, so each record gets at most
			// one value per header column.
			while (stk.hasMoreElements() && ix < fieldCount) {

				record.setFieldValue( (String) fieldnames[ix], stk.nextToken());

				ix++;
			}
			DataEngine.insertRecord(record);
		}

		//关闭数据流
		br.close();
	}
}
