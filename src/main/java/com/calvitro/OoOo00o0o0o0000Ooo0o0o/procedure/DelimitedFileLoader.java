/*
 * Loads delimited text into a report data source. The first line names the columns, and each name
 * is registered as a "String" field of width 20. Every later line becomes one record whose values
 * are keyed by those names. loadFile opens a file and hands its stream to loadStream, which reads
 * it to the end and closes its reader.
 */
package com.calvitro.OoOo00o0o0o0000Ooo0o0o.procedure;

import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.CsvTokenizer;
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

public class DelimitedFileLoader
{
  /**
   * Separator given to every CsvTokenizer, and also appended to short rows as padding.
   */
  private String delimiter = null;
  private DataSourceFace DataEngine = null;

  public DelimitedFileLoader(String delimiter, DataSourceFace dataEngine) {
    this.delimiter = delimiter;
    this.DataEngine = dataEngine;
  }
  public void loadFile(String path) throws Exception {
    File file = new File(path);
    FileInputStream fileInput = new FileInputStream(file);

    loadStream(fileInput);

    fileInput.close();
  }

  public void loadStream(InputStream input) throws Exception
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(input));

    int columnCount = 0;
    CsvTokenizer tokenizer = null;
    String headerLine = reader.readLine();
    tokenizer = new CsvTokenizer(headerLine, this.delimiter);

    columnCount = tokenizer.countTokens();

    List columnNames = new ArrayList();

    // The first line holds the column names
    for (int column = 0; column < columnCount; column++) {
      String columnName = tokenizer.nextToken();
      DataSourceFieldFace field = new DataSourceField(columnName, "String", 20, null);
      this.DataEngine.insertField(field, false);
      columnNames.add(columnName);
    }

    String line = "";
    // Column names in header order; the token at position i of a row is stored under names[i].
    Object[] names = columnNames.toArray();
    while ((line = reader.readLine()) != null) {
      tokenizer = new CsvTokenizer(line, this.delimiter);
      int expected = columnCount;
      String padding = "";
      // Rows with fewer values than columns are padded with empty values
      for (int missing = expected - tokenizer.countTokens(); missing > 0; missing--) {
        padding = padding + this.delimiter;
      }
      line = line + padding;

      // The line is tokenized again because the first tokenizer was built on the unpadded text.
      tokenizer = new CsvTokenizer(line, this.delimiter);
      DataSourceRecordFace record = new DataSourceRecord();
      int index = 0;
      while (tokenizer.hasMoreElements()) {
        record.setFieldValue((String)names[index], tokenizer.nextToken());

        index++;
      }

      this.DataEngine.insertRecord(record);
    }

    reader.close();
  }
}
