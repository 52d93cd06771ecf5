/*
 * Loads delimited text into a DataSourceFace. The first line supplies the column names, and each
 * one is registered as a String field of width 20. Every later line becomes one record that is
 * inserted through the same engine. Lines are split by CsvTokenizer with the delimiter given to
 * the constructor, and short lines are padded with delimiters up to the header's column count.
 * importFile opens a file and passes its stream to importStream, which reads to the end and closes
 * its reader.
 */
package com.calvitro.db.procedure;

import com.calvitro.report.codec.CsvTokenizer;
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

public class TextFileImporter 

{
	
	private String delimiter = null;
	private DataSourceFace DataEngine = null;
	public TextFileImporter(String delimiter,DataSourceFace DataEngine)

	{	  this.delimiter = delimiter;
	      this.DataEngine = DataEngine;
	}
	
	public void importFile(String filename) throws Exception

	{ File file = new File(filename);
	  // importStream closes the reader that wraps this stream before this close runs.
	  FileInputStream in = new FileInputStream(file);
	  this.importStream(in);
	  in.close();
	}
	
	public void importStream(InputStream in) throws Exception

	{ BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	  int numColNames = 0;
	  CsvTokenizer colNames = null;
	  String headline = reader.readLine();
	  colNames = new CsvTokenizer(headline,delimiter);
	  numColNames = colNames.countTokens();
	  List colNameList = new ArrayList(); 
	  for (int i = 0;i < numColNames;i++)

	  {  String colName= colNames.nextToken();
	  	 // Every column is typed String with width 20, whatever the data holds.
	  	 DataSourceFieldFace field = new DataSourceField(colName,"String",20,null);
		 DataEngine.insertField(field,false);
		 colNameList.add(colName);
	  }
	  
	  String line = "";
	  while ((line = reader.readLine()) != null) 
		
		 {
		   // pad missing trailing columns with delimiters
		
		   colNames = new CsvTokenizer(line,delimiter);
		   // The pad count is the header count minus this line's tokens; for example, 4 columns
		   // and 2 tokens append two delimiters, and zero or less appends none.
		   int colAppend = numColNames;
		   String appendLine = "";
		   for (colAppend -= colNames.countTokens();colAppend > 0; colAppend--)
		    	
		   {  appendLine = appendLine +  delimiter;
		   	  colNameList.add("");
		   }
		   
		   line = line + appendLine;
		   colNames = new CsvTokenizer(line,delimiter);
		   
		   // create new record
		    
		   DataSourceRecordFace newRecord = new DataSourceRecord();
		   int cc = 0;
		   Object colField [] = colNameList.toArray();
		   // Values pair with names by position and stop when either runs out, so values beyond
		   // the names are dropped.
		   while (colNames.hasMoreElements() && cc < colField.length) 
		  	 
		    {  newRecord.setFieldValue((String) colField[cc],colNames.nextToken());
		    	cc++;
		    }
		    
		    // insert record
		    
		    DataEngine.insertRecord(newRecord);
		}
	  reader.close();
	}
}
