/*
 * Loads delimited text into a data source. The first line supplies the field names, and each name
 * is registered as a String field. Every following line becomes one record, with its tokens
 * assigned to those names in order. loadFile opens a file and passes its stream to readStream,
 * which does all the parsing and closes the reader at the end.
 */
package com.calvitro.datasource.impl;

import com.calvitro.licensing.core.DelimitedTokenEnumerator;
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

public class TextFileImporter {

  private String delimiter = null;
  /**
   * Receives the fields and records built by readStream.
   */
  private DataSourceFace DataEngine = null;

  public TextFileImporter(String d, DataSourceFace dataEngine) {
    delimiter = d;
    DataEngine = dataEngine;
  }

  public void loadFile(String fileName)
    throws Exception {
    File file = new File(fileName);
    FileInputStream fis = new FileInputStream(file);
    readStream(fis );
    fis.close();

  }

  public void readStream(InputStream is)
    throws Exception {
    //first read first line open the delimter tokeniser and create necesary
    //fields

    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    DelimitedTokenEnumerator tok = null;

    int fields = 0;

    String d = br.readLine(); //get first line.
    tok = new DelimitedTokenEnumerator(d, delimiter);
    // The number of tokens in the header sets how many fields exist, and each later line is
    // compared against it.
    fields = tok.countTokens();
    List fieldNames = new ArrayList();
    for (int i = 0; i < fields; i++) {
      String currFieldName = tok.nextToken();
      DataSourceFieldFace def = new DataSourceField(currFieldName,
        "String", 20, null);
      // Each header token becomes a String field of width 20, inserted in header order.
      DataEngine.insertField(def, false);
      fieldNames.add(currFieldName);
    }

    String recData = "";
    while ( (recData = br.readLine()) != null) {
        tok = new DelimitedTokenEnumerator(recData, delimiter);
        // With a three-field header and a line of two tokens, the loop below runs once and appends
        // one delimiter.
        String postEnds = "";

        // pad lines with fewer tokens than header fields
        for (int i = fields - tok.countTokens(); i > 0; i--) {
          postEnds += delimiter;
          fieldNames.add("");
        }

        recData += postEnds;
        // The padded line is tokenized again so that the appended delimiters are counted.
        tok = new DelimitedTokenEnumerator(recData, delimiter);
        DataSourceRecordFace rec = new DataSourceRecord();
        Object[] fieldNamesArray = fieldNames.toArray();
        int nameIndx = 0;
        // Stops when either tokens or names run out, so tokens beyond the available names are
        // dropped.
        while (tok.hasMoreElements() && nameIndx < fieldNamesArray.length) {
          rec.setFieldValue( (String) fieldNamesArray[nameIndx++],
            tok.nextToken());
        }
        DataEngine.insertRecord(rec);
    }
    br.close();
  }
}
