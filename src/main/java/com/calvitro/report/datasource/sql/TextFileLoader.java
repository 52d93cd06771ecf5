/*
 * Loads delimited text into a data source. The first line gives the field names, and each name is
 * registered as a String field of length 20. Every later line becomes one record, with its values
 * matched to those names by position. importFile opens the file and hands the stream to
 * importStream, which does all the parsing.
 */
package com.calvitro.report.datasource.sql;

import com.calvitro.archive.CsvFields;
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
 * 将txt文本文件内容加载进数据表
 */
public class TextFileLoader{

    /**
     * Separator used for every CsvFields parse, both the header and each data line.
     */
    private String delimiter = null;

    private DataSourceFace DataEngine = null;

    /**
     * 构造函数
     *
     * @param delimiter  域分隔符
     * @param DataEngine 另存为数据库的DataEngine
     */
    public TextFileLoader(String delimiter,DataSourceFace DataEngine) {
        this.delimiter = delimiter;
        this.DataEngine = DataEngine;

    }

    /**
     * 将csv文本文件信息导入到dataengine表中，文本文件的第一行为表的字段名
     *
     * @param fileName csv文本文件的全路径名
     * @exception Exception
     */
    public void importFile(String fileName) throws Exception {
        File file = new File(fileName);
        FileInputStream fish = new FileInputStream(file);
        this.importStream(fish);
        fish.close();
    }

    /**
     * 将csv文本文件输入流信息导入到dataengine表中，文本文件的第一行为表的字段名
     *
     * @param inputStream csv输入流
     * @exception Exception
     */
    public void importStream(InputStream inputStream) throws Exception {
        BufferedReader reader =  new BufferedReader(new InputStreamReader(inputStream));
        int fieldNum = 0;
        CsvFields csv = null;
        // The header line; its field count fixes fieldNum for every data line.
        String oneLine = reader.readLine();
        csv = new CsvFields(oneLine,delimiter);
        fieldNum = csv.countFields();
        List fieldList = new ArrayList();
        for(int i=0;i<fieldNum;i++){

            String fieldName = csv.nextField();

            // Every header name becomes a String field of length 20, whatever the column holds.
            DataSourceFieldFace field = new DataSourceField(fieldName,"String",20,null);

            this.DataEngine.insertField(field, false);

            fieldList.add(fieldName);
        }
        while((oneLine = reader.readLine())!=null){
            csv = new CsvFields(oneLine,delimiter);
            // 字段数不足时用分隔符补齐
            int tmp = fieldNum - csv.countFields();
            String ss="";
            while(tmp > 0){
                ss += delimiter;
                fieldList.add("");
                tmp--;
            }
            oneLine += ss;
            // Reparse the padded line so value positions line up with the header names.
            csv = new CsvFields(oneLine,delimiter);
            DataSourceRecordFace rec = new DataSourceRecord();
            int FieldIdx = 0;
            Object[] fields = fieldList.toArray();
            // Stopping at fieldNum drops any values beyond the header's column count.
            while(csv.hasMoreElements() && FieldIdx < fieldNum){
                String value = csv.nextField();
                rec.setFieldValue((String)fields[FieldIdx],value);
                FieldIdx++;
            }

            this.DataEngine.insertRecord(rec);
        }
        // Closing the reader also closes the wrapped input stream.
        reader.close();
    }

}
