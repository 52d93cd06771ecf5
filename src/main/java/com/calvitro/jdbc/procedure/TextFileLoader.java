/*
 * Reads delimited text into a DataSourceFace. The first line supplies the column names, which are
 * registered as string fields of width 20. Each later line becomes one record, inserted in file
 * order. Values are matched to columns by position, and lines with fewer tokens than the header
 * are padded with separators before they are split.
 */
package com.calvitro.jdbc.procedure;

import com.calvitro.csvtokens.DelimitedTokenizer;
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

public class TextFileLoader {
	private String separator = null;
	private DataSourceFace DataEngine = null;

	public TextFileLoader(String sep,DataSourceFace engine) {
		separator = sep;
		DataEngine =engine;
	}

	public void loadFile(String fileName) throws Exception {
		File f = new File(fileName);
		FileInputStream is = new FileInputStream(f);
		loadStream(is);
		// This close follows loadStream, which has already closed its reader and, with it, this
		// stream.
		is.close();
	}

    public void loadStream(InputStream is) throws Exception{
    	// InputStreamReader decodes with the platform default charset.
    	BufferedReader r = new BufferedReader(new InputStreamReader(is));
        int fieldsCount = 0;
        DelimitedTokenizer rst=null;
      	
        // the first line holds the field names
        String line = r.readLine();
        rst = new DelimitedTokenizer(line, separator);
        
    	fieldsCount = rst.countTokens();
    	
    	List fieldList = new ArrayList();
    	String name="";
    	for (int k=0; k<fieldsCount; k++) {
    		name = rst.nextToken();
    		DataSourceFieldFace ds = new DataSourceField(name, "String", 20, null);
    		
    		DataEngine.insertField(ds, false);
    		
        	fieldList.add(name); 
    	}
    	
        while((line = r.readLine())!=null){
            String addSeps = "";
            rst = new DelimitedTokenizer(line, separator);
            // pad short rows with empty values up to the field count
            int diff= fieldsCount-rst.countTokens();
            for(;diff>0;diff--){   
            	// With three columns and a comma separator, the line a,b has one missing token, so
            	// it becomes a,b, before it is split again.
            	addSeps += separator;
            	fieldList.add("");
            }
            line += addSeps;
            rst = new DelimitedTokenizer(line, separator);
            
            DataSourceRecordFace curRow = new DataSourceRecord();
            Object[] flds= fieldList.toArray();
            
            int fldid=0;
            while (rst.hasMoreElements()) {  
            	String strText= rst.nextToken();
            	
            	// The k-th token is stored under the k-th header name.
            	curRow.setFieldValue((String)flds[fldid],strText);

            	fldid++;
            }
            DataEngine.insertRecord(curRow);

        }
        
        r.close();
    }


}// end class
