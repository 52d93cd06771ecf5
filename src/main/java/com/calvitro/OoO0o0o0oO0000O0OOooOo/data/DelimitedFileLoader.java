/*
 * Loads delimited text into a data source. The first line supplies the field names, and each name
 * is registered as a String field of width 20. Every later line becomes one record, with its
 * values assigned to those names by position. loadFile opens a file and hands the stream to
 * loadStream.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.data;

import com.calvitro.OoO0o0o0oO0000O0OOooOo.util.CsvTokenizer;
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

public class DelimitedFileLoader {
	private String delimiter = null;
	private DataSourceFace DataEngine = null;

	public DelimitedFileLoader(String delim, DataSourceFace dataDefn) {
		delimiter = delim;
		DataEngine = dataDefn;
	}

	public void loadFile(String fname) throws Exception {
		File f = new File(fname);
		FileInputStream inputStream = new FileInputStream(f);
		loadStream(inputStream);
		inputStream.close();
	}

	public void loadStream(InputStream inputStream) throws Exception {
		// Decoding uses the platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		int fieldCount = 0;
		CsvTokenizer st = null;
		String tempLine = "", tLine = "";
		tempLine = br.readLine();
		st = new CsvTokenizer(tempLine, delimiter);
		fieldCount = st.countTokens();
		DataSourceFieldFace field = null;
		String fname = "";
		List fieldNames = new ArrayList();
		for (int i = 0; i < fieldCount; i++) {
			fname = st.nextToken();
			field = new DataSourceField(fname, "String", 20, null);
			DataEngine.insertField(field, false);
			fieldNames.add(fname);
		}
		while ((tempLine = br.readLine()) != null) {
			st = new CsvTokenizer(tempLine, delimiter);
			// Holds how many tokens the line is short of the header. For example, a 3-field header
			// and a 1-token line give 2. It is zero or negative when the line has as many tokens
			// as the header or more.
			int actualFieldCount = fieldCount - st.countTokens();
			String delimiters = "";
			// pad lines with fewer tokens than the header with trailing delimiters
			for (int i = actualFieldCount; i > 0; i--) {
				delimiters = delimiters + delimiter;
				fieldNames.add("");
			}
			tLine = tempLine + delimiters;
			st = new CsvTokenizer(tLine, delimiter);
			DataSourceRecordFace record = new DataSourceRecord();
			Object[] names = fieldNames.toArray();
			String fValue = "";
			int i = 0;
			// Values pair with names by index until either the tokens or the names run out.
			while (st.hasMoreElements() && i < names.length) {
				fValue = st.nextToken();
				record.setFieldValue((String) names[i], fValue);
				i++;
			}
			DataEngine.insertRecord(record);
		}
		// Closing the reader also closes the supplied stream, so the close in loadFile comes after
		// it.
		br.close();
	}
}
