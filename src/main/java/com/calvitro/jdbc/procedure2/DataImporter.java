/*
 * Loads delimited text into a DataSourceFace. The first line's tokens become String fields of size
 * 20, and each later line becomes one record inserted into the engine. Lines are split by
 * LineTokenizer using the separator given at construction, and importFile opens the file and hands
 * its stream to importStream.
 */
package com.calvitro.jdbc.procedure2;

import com.calvitro.autorun.model.LineTokenizer;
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


public class DataImporter {
  private String separator = null;
  private DataSourceFace DataEngine = null;
  public DataImporter(String separator,DataSourceFace DataEngine){
    this.separator = separator;
    this.DataEngine = DataEngine;
  }
  public void importFile(String filename)
      throws Exception{
    File f = new File(filename);
    FileInputStream StreamIn = new FileInputStream(f);
    this.importStream(StreamIn);
    StreamIn.close();
  }

  public void importStream(InputStream StreamIn)
      throws Exception{
    BufferedReader buffIn = new BufferedReader(new InputStreamReader(StreamIn));
    String OneLine = "";
    int cols = 0;
    LineTokenizer lt = null;
    // the first line holds the field names
    OneLine = buffIn.readLine();
    lt = new LineTokenizer(OneLine, this.separator);
    cols = lt.countTokens();
    List marks = new ArrayList();
    for (int i = 0; i < cols; i++) {
      String fieldname = lt.nextToken();
      DataSourceFieldFace dff = new DataSourceField(fieldname,
          "String", 20, null);
      DataEngine.insertField(dff,false);
      // Field names are kept in header order in marks, so each later token is matched to its field
      // by position.
      marks.add(fieldname);
    }
    while ( (OneLine = buffIn.readLine()) != null) {
      lt = new LineTokenizer(OneLine, this.separator);
      String curColrow = "";
      // pad rows with fewer columns than the header
      for (int j = cols - lt.countTokens(); j > 0; j--) {
        // Example: with 4 header fields and a 2-token row, this runs twice and appends two
        // separators to the line.
        curColrow = curColrow + this.separator;
        marks.add("");
      }
      OneLine += curColrow;
      // The padded line is tokenized again so the value loop below reads the appended positions
      // too.
      lt = new LineTokenizer(OneLine, this.separator);
      DataSourceRecordFace dsr = new DataSourceRecord();
      Object obs[] = marks.toArray();
      int crr = 0;
      while (lt.hasMoreElements()) {
        String value = lt.nextToken();
        // The token at position crr is stored under the crr-th name taken from obs, the array
        // copied from marks.
        dsr.setFieldValue( (String) obs[crr], value);
        crr++;
      }
      DataEngine.insertRecord(dsr);
    }
    // Closing the BufferedReader also closes the wrapped InputStreamReader and the stream beneath
    // it.
    buffIn.close();
  }
}
