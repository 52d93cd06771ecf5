package com.calvitro.datasource;

import com.calvitro.tokenizer.QuotedTokenEnumerator;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.data.DataSourceFieldFace;
import com.calvitro.report.data.DataSourceRecordFace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads separated text whose first line names the columns. Each column becomes a String field of
 * width 20, and each later line becomes one record.
 */
public class TextFileLoader {

	private String separator = null;
	private DataSourceFace DataEngine = null;

	/**
	 * 
	 * @param sep String
	 * @param amd DataSourceFace
	 */
	public TextFileLoader(String sep, DataSourceFace amd) {
		super();
		separator = sep;
		DataEngine = amd;
	}

	/**
	 * 
	 * @param path String
	 * @throws Exception
	 */
	public void loadFile(String path) throws Exception {
		File fe = new File(path);
		FileInputStream ins = new FileInputStream(fe);
		loadStream(ins);
		ins.close();
	}

	/**
	 * 
	 * @param ins InputStream
	 * @throws Exception
	 */
	public void loadStream(InputStream ins) throws Exception {

		// to read from the stream
		BufferedReader br = new BufferedReader(new InputStreamReader(ins));
		int fieldsQ = 0;
		QuotedTokenEnumerator qt = null;
		String rec = null;
		rec = br.readLine(); // read the header record
		qt = new QuotedTokenEnumerator(rec, separator);
		fieldsQ = qt.countTokens(); // to know how many columns are
		List fields = new ArrayList();
		for (int col = 0; col < fieldsQ; col++) {
			rec = qt.nextToken();
			// create the field
			DataSourceFieldFace fd = new FieldDescriptor(rec, "String", 20, null);
			// insert the field in the datasource
			DataEngine.insertField(fd, false);
			fields.add(rec);
		}

		String line = "";
		while ((line = br.readLine()) != null) {
			qt = new QuotedTokenEnumerator(line, separator);
			// Short lines get one separator per missing column. For example, 5 header columns and
			// a line of 3 tokens gets 2 separators appended.
			int diff = fieldsQ - qt.countTokens();
			String endrec = "";
			while (diff > 0) {
				endrec = endrec.concat(separator);
				diff--;
			}

			line = line.concat(endrec);

			qt = new QuotedTokenEnumerator(line, separator);
			// create the record
			DataSourceRecordFace recic = new RecordData();
			Object[] zarray = fields.toArray();
			int i = 0;
			// Tokens beyond the header's column count are ignored.
			while (qt.hasMoreElements() && i < zarray.length) {
				recic.setFieldValue((String) zarray[i], qt.nextToken());
				i++;
			}
			// insert
			DataEngine.insertRecord(recic);
		}

		br.close();
	}

}
