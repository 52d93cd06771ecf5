/*
 * Holds one report data source: field definitions keyed by lower-cased name plus an ordered list
 * of records, filled from a JDBC result set (passed in, or produced by running the configured SQL
 * or procedure through a reflectively loaded connection factory) or from a delimited text stream,
 * or kept as raw XML text. The execSQL flag marks the source as loaded, so execSQL queries at most
 * once until the flag is cleared. Each value added can only widen its field's width to the value's
 * byte length. SourceDataToXml then streams fields and records as an XML data packet, while
 * SourceToXml describes the source itself with its SQL base64-encoded.
 */
package com.calvitro.report.datasource.sql;

import com.calvitro.maxreport.model2.ReportCache;
import com.calvitro.maxreport.model2.DataSourceInfo;
import com.calvitro.maxreport.util.Log;
import com.calvitro.archive.ByteArrayTransform;
import com.calvitro.report.DBConnFace;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.SysReportsParamsFace;
import com.calvitro.report.data.DataSourceFace;
import com.calvitro.report.data.DataSourceFieldFace;
import com.calvitro.report.data.DataSourceRecordFace;
import com.calvitro.report.data.ReportRecordChange;
import com.calvitro.report.util.ReportInitPathFactory;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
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
import sun.misc.CharacterEncoder;

public class SqlDataSource implements DataSourceFace, Serializable
{	
	protected String title=null ;
	/**
	 * Keys are always lower-cased by insertField and by every lookup, so "Name" and "NAME" share
	 * one entry.
	 */
	private HashMap fieldMap=new HashMap();
	/**
	 * Records stay in insertion order, which is the order RecordstoXml writes them.
	 */
	private Vector records=new Vector();
	private String sqlString=null ;
	/**
	 * Raw SQL text taken from ProcedureQuery during execSQL; SourceToXml reports it instead of
	 * sqlString for type 3 sources.
	 */
	private String sqlDesc=null;	
	private String sourceName=null;	
	/**
	 * True once a load has started; load failures clear it, and execSQL returns early while it is
	 * set.
	 */
	private boolean execSQL=false ;
    private SysReportsParamsFace params=null;
    private String sourceInstanceName="";	
    private ReportRecordChange recordChange=null;
	private DataSourceUserExpand dataSourceExpand=null;
	/**
	 * Type 1 runs the SQL as a procedure (isSqlMode) and type 3 suppresses data output
	 * (isOutputEnabled).
	 */
	private int type=0;
	private String parentSourceName=null;
	private String mastSourceName="";
	private String mastIndexName="";
	private String detailIndexName="";
	private DataSourceInfo sourceInfo=null;
	/**
	 * 1 after loadFromResultSet, 2 after loadFromXmlFile; mode 2 makes SourceDataToXml copy
	 * xmlBuffer verbatim instead of serialising records.
	 */
	private int loadMode=0;	
	/**
	 * Set from the cached report state plus 5 when maxReports exists; any nonzero value makes
	 * execSQL throw before a query runs.
	 */
	private int softdogCode=0;
	
	/**
	 * Raw XML text in load mode 2; otherwise a scratch buffer reused by SourceDataToXml.
	 */
	private StringBuffer xmlBuffer=null;
	
	private int state=1;
	
	/**
	 * charsetFrom/charsetTo convert each value read in buildFromResultSet; the alt pair is handed
	 * to ProcedureQuery. Both pairs are set through setChartsetEncode.
	 */
	private String charsetFrom=null;
	private String charsetTo=null;
	private String altCharsetFrom=null;
	private String altCharsetTo=null;
	private ReportCache config=null;
	private String databaseConnectionName="default";
	/**
	 * Zero until setDataSourceQueryTimeOut gets a positive value; passed to ProcedureQuery as its
	 * timeout.
	 */
	private int queryTimeOut=0;
	private String dataSourceId=null;
	
	public SqlDataSource(String sourceId,DataSourceInfo info)
	{
		// A null info returns early, leaving every field at its default and config unset.
		if(info==null)
			return;
		
		dataSourceId=sourceId;
		sourceInfo=info;
		sqlString = info.getSqlString();
		sourceName = info.getSourceName();
		sourceInstanceName=info.getSourceInstanceName();
		// Loads the named hook class reflectively; a missing or unloadable class leaves both hooks
		// null without error.
		this.setExpandClass(info.getExpandClass());
		
		type=info.getType();
		parentSourceName=info.getParentSourceName();
		this.mastSourceName=info.getMastSourceName();
		this.mastIndexName=info.getMastIndexName();
		this.detailIndexName=info.getDetailIndexName();
		this.databaseConnectionName=info.getDatabaseConnectionName();
		
		
		if (Log.isWarnEnabled)
		    Log.logMessage("Initializeing datasource:" + info.getSourceName());
		
		config=ReportCache.getInstance();
		
		if (config.maxReports != null)
		{
		    softdogCode = config.maxReports.getReportState()+5;
		}
	}
	/**
	 * Any existing field with the same lower-cased name is replaced; the name must be non-null or
	 * toLowerCase throws.
	 */
	public void insertField(DataSourceFieldFace field)
	{		
		String fieldName=field.getFieldname();
		
		fieldName = fieldName.toLowerCase();

		DataSourceFieldFace clone = (DataSourceFieldFace)fieldMap.get(fieldName);
		
		if (clone != null)
		    fieldMap.remove(fieldName);
		
		fieldMap.put(fieldName,field);
	}
	/**
	 * With overRide false an existing entry wins and the new field is dropped; with true it
	 * behaves like the one-argument insertField.
	 */
	public void insertField(DataSourceFieldFace field, boolean overRide)
	{
		String fieldName = field.getFieldname();
		
		fieldName = fieldName.toLowerCase();
		
		DataSourceFieldFace clone=(DataSourceFieldFace)fieldMap.get(fieldName);
		
		if (!overRide && (clone != null))
		    return;
		
		if (clone != null)
		    fieldMap.remove(fieldName);
		
		fieldMap.put(fieldName,field);
	}
	/**
	 * Widths only grow: a field at 10 that sees a 14-byte value becomes 14, and a later 6-byte
	 * value leaves it at 14. Names with no field are ignored.
	 */
	private void updateFieldWidth(String fieldName,int width)
	{		
		fieldName = fieldName.toLowerCase();

		DataSourceFieldFace field = (DataSourceFieldFace)fieldMap.get(fieldName);
		
		if (field == null)
		    return;
		
		if (width > field.getFieldwidth())
		    field.setFieldwidth(width);
	}
	/**
	 * Byte length comes from getBytes() in the platform default charset, so a multi-byte character
	 * counts for several units of width. Null values count as empty.
	 */
	private void updateFieldWidths(DataSourceRecordFace record)
	{
		Iterator fnames = fieldMap.keySet().iterator();
		
		String fname = null;
        
		String value = null;
        
		while(fnames.hasNext())
		{
			fname = (String)fnames.next();
			value = record.getFieldValue(fname);
			
			if (value == null)
			    value = "";
			
			this.updateFieldWidth(fname, value.getBytes().length);
		}
		
		return;
	}
	
	/**
	 * Adding a record widens every known field, so fieldMap should be filled before records
	 * arrive.
	 */
	public void insertRecord(DataSourceRecordFace record)
	{
		records.add(record);
		updateFieldWidths(record);
		return ;
	}
	public String getSQLString()
	{
		return sqlString;
	}
	public void setSQLString(String sourceName,String content)
	{
		this.sourceName=sourceName;
		sqlString=content;
	}
	public void setSQLString(String content)
	{
		sqlString=content;
	}
	public void setSourceInstanceName(String name)
	{
		if(name==null)return;
		sourceInstanceName=name;
		 
	}
	/**
	 * Falls back to sourceName when no instance name is set; setSourceInstanceName ignores null,
	 * but "" set by other paths also triggers the fallback.
	 */
	public String getSourceInstanceName()
	{
		if(sourceInstanceName!=null && sourceInstanceName.length()>0)
			return sourceInstanceName;
		else
			return sourceName;
	}
	
	
	/**
	 * Errors are logged, not thrown, and execSQL is cleared; records inserted before the failure
	 * stay in place.
	 */
	public void loadFromResultSet(ResultSet resultSet)
	{
	    if (resultSet == null)
	        return;
	    
		try
		{
			this.loadMode=1;
			execSQL=true;
			buildFromResultSet(resultSet);
		}
		catch(Exception ex)
		{
		    Log.logMessage("Load data error:" + ex);
		    execSQL=false;
		}
	}
	
	
	/**
	 * Any error is only logged; callers learn nothing from a failed load.
	 */
	public void loadFromXmlFile(String fileName)
    {
	    if(fileName==null)return ;
	    
	    FileInputStream in=null;
	    
	    try
	    {
	        in=new FileInputStream(fileName);
	        loadFromXmlFile(in);
	        in.close();
	    }
	    catch (Exception ex)
	    {
	        Log.logMessage("Load data error:" + ex);
	    }
    }
	   
    /**
     * Only buffers text without parsing it; lines are concatenated with no separator, so line
     * breaks are dropped. Closing the reader also closes the given stream.
     */
    public void loadFromXmlFile(InputStream xmlStream) throws Exception
    {
       
        try
        {
            this.loadMode=2;
            execSQL=true;
            
            xmlBuffer=new StringBuffer("");
    	    BufferedReader reader=new BufferedReader(new InputStreamReader(xmlStream));
    	    String rawString =null;
    	    
    	    while((rawString=reader.readLine())!=null)
    	    {
    	    	xmlBuffer.append(rawString);
    	    }
    	    
    	    reader.close();
        }
        catch(Exception ex)
        {
            throw new Exception("Load data error:" + ex);
        }
    }
    public void loadFromTextFile(String fileName, String delim)
	{
	    if(fileName==null)return ;
	    
	    FileInputStream fin=null;
	    
	    try
	    {
	        fin=new FileInputStream(fileName);
	        loadFromTextFile(fin, delim);
	        fin.close();
	    }
	    catch (Exception ex)
	    {
	        ex.printStackTrace();
	        Log.logMessage("Load data error:" + ex);
	    }
	}
    /**
     * Passes this source and the delimiter to TextFileLoader; loadMode is left unchanged, so
     * SourceDataToXml serialises fields and records afterwards.
     */
    public void loadFromTextFile(InputStream textStream,String delim) throws Exception
    {
    	try
	    {	
    	    TextFileLoader loader=new TextFileLoader(delim,this);
	        execSQL=true;
	        
    	    loader.importStream(textStream);	    	    
	    }
	    catch(Exception ex)
	    {
	        throw new Exception("Load data error:" + ex);
	    }
    }
    
    public int getState()
    {
    	return state;
    }
    public void setState(int val)
    {
    	this.state=val;
    }
	/**
	 * Returns null for a null stream and "" if encoding fails; successful output ends with a line
	 * break added by the encoder.
	 */
	private String encodeStreamBase64(java.io.InputStream stream)
	{
	    if(stream==null)return null;
		 
	    java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream();  
		String result="";
		
	    try
	    {
	        CharacterEncoder encoder=new BASE64Encoder();
	        encoder.encodeBuffer(stream,out);
	        result=out.toString();
	    }
	    catch(Exception ex)
	    {
	       
	    }
	    finally
	    {
	        try
	        {
	        	if (out != null)
	        		out.close();
	        	
	        	out = null;	        	
	        }
	        catch (Exception e)
	        {
	            
	        }
	    }
	    return result;
	}
	/**
	 * Works in two passes: column metadata defines one field per column, then each row becomes a
	 * record whose values are normalised, converted and escaped before insertion.
	 */
	private void buildFromResultSet(ResultSet resultSet) throws Exception
	{
		String fieldname=null;
		
		String fieldtype=null;
		int typeNumber=0;
		int disPlaySize=0;
		String value=null;
		
		if (resultSet == null)
		    throw new Exception("Can not get deferent result,check your program please!");
		
		ResultSetMetaData metaData=null;
		try
		{
			metaData = resultSet.getMetaData();
    		for (int i=1;i<=metaData.getColumnCount();i++)
    		{
    			typeNumber = metaData.getColumnType(i);
    			fieldtype = "";
	    		fieldname ="";
		    	fieldname = metaData.getColumnName(i).toLowerCase();
		    	
		    	// The codes are java.sql.Types constants: VARCHAR (12) keeps its display size as
		    	// "String"; DECIMAL, NUMERIC, FLOAT and DOUBLE map to "float"; INTEGER to
		    	// "integer"; the binary kinds and BLOB to "Binary"; DATE, TIME and TIMESTAMP to
		    	// "datetime"; CLOB to "Text"; anything else becomes "string" with a display size.
		    	switch (typeNumber)
		    	{
		    		case 12:
		    			disPlaySize = metaData.getColumnDisplaySize(i);
		    			
		    			// Drivers that report no display size get a width of 40.
		    			if (disPlaySize <= 0)
		    			    disPlaySize = 40;
		    			
		    			this.insertField(new FieldDefinition(fieldname,"String",disPlaySize,null));
		    			break;
		    		case 3:
		    			this.insertField(new FieldDefinition(fieldname,"float",-1,null));
		    			break;
		    		case 2:
		    			insertField(new FieldDefinition(fieldname,"float",-1,null));
		    			break;
		    		case 4:
		    			this.insertField(new FieldDefinition(fieldname,"integer",-1,null));
		    			break;
		    		case 6:
		    			this.insertField(new FieldDefinition(fieldname,"float",-1,null));
		    			break;
		    		case 8:
		    			this.insertField(new FieldDefinition(fieldname,"float",-1,null));
		    			break;
		    		case -3:
		    			this.insertField(new FieldDefinition(fieldname,"Binary",-1,null));
		    			break;
		    		case -4:
		    			this.insertField(new FieldDefinition(fieldname,"Binary",-1,null));
		    			break;
		    		case -2:
		    			this.insertField(new FieldDefinition(fieldname,"Binary",-1,null));
		    			break;
		    		case 91:
		    			this.insertField(new FieldDefinition(fieldname,"datetime",-1,null));
		    			break;
		    		case 92:
		    			this.insertField(new FieldDefinition(fieldname,"datetime",-1,null));
		    			break;
		    		case 93:
		    			this.insertField(new FieldDefinition(fieldname,"datetime",-1,null));
		    			break;
		    		case 2004:
		    			this.insertField(new FieldDefinition(fieldname,"Binary",-1,null));
		    			break;
		    		case 2005:
		    			this.insertField(new FieldDefinition(fieldname,"Text",-1,null));
		    			break;
		    		default :
		    			disPlaySize = metaData.getColumnDisplaySize(i);
		    			
		    			if (disPlaySize <= 0)
		    			    disPlaySize = 40;
		    			
		    			this.insertField(new FieldDefinition(fieldname,"string",disPlaySize,null));
		    			break;
		    	}
    		}
		}
		catch(SQLException sqlEx)
		{
		    // Rethrows with the message only, so the SQL state and vendor code are not kept.
		    throw new SQLException(sqlEx.getMessage());
		}		
		
		int rowCounter=0;
		
		try
		{
			DataSourceRecordFace currentRecord=null;
			
			while(resultSet.next())
			{
			    rowCounter++;
			    
			    // Stop reading once the configured row limit is exceeded
			    int bigRecord = ReportInitPathFactory.RESULTSET_BIG_RECORD;
		    	
			    // A limit of 0 means unlimited. With a limit of 100 the check fires on row 101
			    // before it is read into a record, so exactly 100 records are kept and any later
			    // rows stay unread.
			    if(bigRecord != 0 && bigRecord < rowCounter)
		    	{
			    	Log.logMessage("record num:" + rowCounter + "  RESULTSET_BIG_RECORD=" + bigRecord);
			    	
			    	return ;
			    }
			    
		    	currentRecord= new DataRecord();		    	
		    	
		    	for (int i=1;i<=metaData.getColumnCount();i++)
		    	{
		    		fieldname = metaData.getColumnName(i).toLowerCase();
		    		value=null;
		    		DataSourceFieldFace dsField = (DataSourceFieldFace)fieldMap.get(fieldname);
		    		
		    		if (dsField.getFieldtype().equalsIgnoreCase("bin.hex"))
		    		{
		    			value = this.encodeStreamBase64(resultSet.getBinaryStream(i));
		    			
		    			// Strips the trailing line break the base64 encoder appends, so the stored
		    			// value is pure base64.
		    			if (value.endsWith("\r\n"))
		    			    value = value.substring(0, value.length() - 2);
		    			else if (value.endsWith("\n") || value.endsWith("\r"))
		    			    value = value.substring(0, value.length() - 1);
		    		}
		    		else
		    		{
		    			value = resultSet.getString(i);
		    		}
		    		
		    		try
		    		{
		    			if (dsField != null)
		    			{
		    				// Nulls become "" for string, "0" for integer and float, and a fixed
		    				// date string for every other type, including "String", Binary and
		    				// Text, because the comparisons are only for these three names.
		    				if (value == null)
		    				{
				    			if (dsField.getFieldtype().equalsIgnoreCase("string"))
				    			    value = "";
				    			else if (dsField.getFieldtype().equalsIgnoreCase("integer"))
				    			    value = "0";
				    			else if (dsField.getFieldtype().equalsIgnoreCase("float"))
				    			    value = "0";
				    			else 
				    			    value = "1900-01-01";
		    				}
		    				else if (dsField.getFieldtype().equalsIgnoreCase("datetime") || 
		    						 dsField.getFieldtype().equalsIgnoreCase("date"))
		    				    value = ByteArrayTransform.replace(value, " ", "T");
		    			}
		    		}
		    		catch(Exception ex)
		    		{
		    			// Any failure while normalising leaves an empty value instead of aborting
		    			// the row.
		    			value = "";
		    		}
		    		
		    		// Conversion and escaping happen before the width update, so widths reflect
		    		// the final stored bytes.
		    		value = ByteArrayTransform.CodeTran(value, this.charsetFrom, this.charsetTo);
		    		
		    		value=ByteArrayTransform.escapeValue(value);
		    		
		    		currentRecord.setFieldValue(fieldname,value);
		    		this.updateFieldWidth(fieldname,value.getBytes().length);
		    	}
		    	
		    	// The record-change hook can substitute a different record; widths are then
		    	// recomputed over all fields of whatever record it returns.
		    	if (this.recordChange != null)
		    	{
		    	    this.recordChange.DataEngine=this;
		    	    this.recordChange.setRecord(currentRecord);
		    	    this.recordChange.ChangRecord();
		    	    
		    	    currentRecord = this.recordChange.getRecord();
		    	    this.updateFieldWidths(currentRecord);
		    	}
		    	insertRecord(currentRecord);
		    	
		    	currentRecord=null;
		    }
		}
		catch (Exception ex)
		{
		    throw new SQLException(ex.getMessage());
		}
	}
	// Sources of type 3 return no data to output
	private boolean isOutputEnabled()
	{
		return this.type != 3;
	}
	private boolean isSqlMode()
	{
	    return this.type == 1;
	}
	
	/**
	 * Instantiates the configured factory class by name; any failure yields null, which execSQL
	 * reports as a missing connection factory.
	 */
	private DBConnFace createDbConnFactory()
	{
		String classname =  ReportInitPathFactory.DBCONN_FACTORY_CLASS;
		
		try
		{
			Class sourceClass=Class.forName(classname);
			Object o=sourceClass.newInstance();
			return (DBConnFace)o;
		}
		catch (Exception ex)
		{
		   return null;
		}
	}
	
	/**
	 * Builds the SQL through ProcedureQuery, obtains a connection, picks an execute call by
	 * database product, then loads the result through buildFromResultSet and releases the query
	 * resources and connection.
	 */
	public void execSQL(SysReportsParamsFace procParams) throws Exception
	{
		if (this.sqlString == null || this.sqlString.length() <= 0)
		    throw new Exception("Can not run a empty storage procedure!");

		// A source that already loaded returns without querying again; callers reset with
		// setExecSQL(false) to force a rerun.
		if (execSQL)
		    return;

		DBConnFace sourceFactory = createDbConnFactory();

		this.params = procParams;
		// The flag is set before querying; the catch block clears it so a later call can retry
		// after a failure.
		this.execSQL = true;
		
		ProcedureQuery procQuery = null;
		Connection connection = null;

		try
		{			
			procQuery = new ProcedureQuery();
			
			procQuery.setCharsets(altCharsetFrom, altCharsetTo);
			
			procQuery.procName = this.sqlString;
			procQuery.reportParams = this.params;
			procQuery.queryTimeout=this.queryTimeOut;
			procQuery.paramList=this.sourceInfo;
			procQuery.isProcedure=this.isSqlMode();
			
			// getSql must run before rawSql is read, since the raw text is taken from the same
			// ProcedureQuery.
			String sql = procQuery.getSql();
			sqlDesc=procQuery.rawSql;
			
			if (Log.isWarnEnabled)
			{
				Log.logMessage("Prepareing SQL:");
				Log.logMessage("=====================SQL=====================");
				
				Log.logMessage(this.sqlDesc);
				
				if (Log.isInfoEnabled)
				{
				    Log.logMessage("              ================               ");
				    Log.logMessage(sql);
				}
				Log.logMessage("=====================SQL=====================");
			}

            if (Log.isWarnEnabled)
                Log.logMessage("Datasource coding:" + this.charsetFrom + " ->" + this.charsetTo);
            
			// Type 3 sources stop after building the SQL: no connection is made, no records are
			// loaded, and execSQL stays true.
			if (!isOutputEnabled())
			{
				if (Log.isWarnEnabled)
				    Log.logMessage("successful to run,already output data.");
				    return;
			}
			
			if (sourceFactory == null)			    
			{
			    throw new Exception("There is not active database connect factory,set it in file:sys_report.properties!");
			}
			else if (this.config.maxReports != null)
			{
			    connection = sourceFactory.getConnection(this.databaseConnectionName);

			    // Falls back to the lookup keyed by both data source id and connection name.
			    if (connection == null)
			    {
			        connection = sourceFactory.getConnection(this.dataSourceId,this.databaseConnectionName);
			    }
			}

			if (connection == null)
			    throw new Exception("Can not get database connection!");

			procQuery.connection = connection;

			DatabaseMetaData dbMetaData = connection.getMetaData();
			String dbType = dbMetaData.getDatabaseProductName().toLowerCase();
			ResultSet resultSet = null;
    		
			if (Log.isInfoEnabled)
				Log.logMessage("Prepareing operate database:" + dbType);
	        // Refuse to query unless the dongle state is valid
	        if (this.softdogCode != 0)
	        {
	            if (this.config.maxReports != null)
	                throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
	                
	            throw new Exception("Softdog check error:check your softdog setting please,can not find softdog!");
	        }
			// Each branch tests a substring of the lower-cased product name and the first match
			// wins; unmatched products use executeWithOutputs.
			if (dbType.indexOf("oracle") != -1)
			{
				resultSet = procQuery.execute();
			}
			else if (dbType.indexOf("postgres") != -1)
			{
				resultSet = procQuery.executeReturningResult();
			}
			else if (dbType.indexOf("interbase") != -1)
			{
				resultSet = procQuery.executeWithInputs();
			}
			else if (dbType.indexOf("sql server") != -1)
			{
				resultSet = procQuery.executeWithOutputs();
			}
			else if (dbType.indexOf("mysql") != -1)
			{
				resultSet = procQuery.executeProcedureOnly();
			}
			else if (dbType.indexOf("db2") != -1)
			{
				resultSet = procQuery.executeProcedureSingle();
			}
			else if (dbType.indexOf("sybase") != -1)
			{
				resultSet = procQuery.executeProcedureDefault();
			}
			else
			{
				resultSet = procQuery.executeWithOutputs();
			}
			
			try
			{
			    if (Log.isWarnEnabled)
			        Log.logMessage("Successful to run,prepareing output data.");
			    
			    buildFromResultSet(resultSet);
			    
		        if (Log.isWarnEnabled)
		            Log.logMessage("Successful to output data.");
			}
			catch(Exception ex)
			{
			    throw new Exception(ex.getMessage());
			}			
   			// On success the query resources are closed and the connection is released through
   			// both freeConnection overloads.
   			procQuery.closeResources();
   			
   			sourceFactory.freeConnection(this.databaseConnectionName,connection);
   			sourceFactory.freeConnection(this.dataSourceId,this.databaseConnectionName,connection);
   			
   			return ;
		}
		catch (Exception ex)
		{
			// On any failure the loaded flag is reset, resources and connection are released, and
			// only the message is rethrown, dropping the original exception type and stack.
			execSQL=false;
			
			if (procQuery != null)
			    procQuery.closeResources();
			
			if (sourceFactory != null)
			{
	   			sourceFactory.freeConnection(this.databaseConnectionName,connection);
	   			sourceFactory.freeConnection(this.dataSourceId,this.databaseConnectionName,connection);
			}
			
   			throw new Exception(ex.getMessage());
		}
	}
	
	/**
	 * Writes one line per map value in HashMap iteration order, which is not insertion order;
	 * non-field values yield blank lines.
	 */
	private StringBuffer FieldstoXml() throws Exception
	{		
		StringBuffer xml=new StringBuffer("<METADATA><FIELDS>\n");
		
		DataSourceFieldFace field = null;
		String value=null;
		Iterator fields=fieldMap.values().iterator();
		Object o=null;
		while(fields.hasNext())
		{
		    o=fields.next();
		    
		    if(o instanceof DataSourceFieldFace)
		    {
		        field=(DataSourceFieldFace)o;
		        value=field.toXml();
		    }
		    else
		        value="";
		    xml.append(value);
		    xml.append("\n");
		}
		xml.append("</FIELDS><PARAMS/></METADATA>");
		xml.append("\n");
		return xml;
	}
	
	/**
	 * Streams each record's own XML straight to out inside ROWDATA, encoding with XML_ENCODING or
	 * GB2312 when unset, and logs every record when info logging is on.
	 */
	private void RecordstoXml(OutputStream out) throws Exception
	{
		String charsetEncode= ReportInitPathFactory.XML_ENCODING;
		
		if(charsetEncode==null||charsetEncode.length()<=0)
			charsetEncode="GB2312";		

		String record = "<ROWDATA>";
		
		out.write(record.getBytes(charsetEncode));

		Iterator iterator= records.iterator();
		record="";		
		Object o=null;
		if (Log.isInfoEnabled)
			Log.logMessage("==========Out Data Begin=============");
		while(iterator.hasNext())
		{
		    o=iterator.next();
		    
		    if(o instanceof DataSourceRecordFace)
		    {
		        DataSourceRecordFace sourceRecord = (DataSourceRecordFace)o;
		        record=sourceRecord.toXml();
		    }
		    else
		        record="";
			
			out.write(record.getBytes(charsetEncode));
			if (Log.isInfoEnabled)
				Log.logMessage(record);
		}
		if (Log.isInfoEnabled)
			Log.logMessage("==========Out Data   End=============");
		record = "</ROWDATA>";
		out.write(record.getBytes(charsetEncode));
	}
	/**
	 * Returns false without writing for type 3 sources. Otherwise it writes the XML declaration,
	 * DATAPACKET opening and field metadata, then the rows, then the closing tag, all in one
	 * encoding that matches the declared one.
	 */
	public boolean SourceDataToXml(OutputStream out) throws Exception
	{	    
	    if (!isOutputEnabled())
            return false;
	    
		String charsetEncode= ReportInitPathFactory.XML_ENCODING;
		
		if(charsetEncode==null||charsetEncode.length()<=0)
			charsetEncode="GB2312";
		
		if(this.loadMode==2)
		{
		    if(xmlBuffer!=null)
		    {
		        out.write(xmlBuffer.toString().getBytes(charsetEncode));
			}
		    // In load mode 2 the buffered text is written as is, or nothing when no XML was
		    // loaded, and the result is still true.
		    return true;
		}
		
		xmlBuffer=new StringBuffer("<?xml version=\"1.0\" encoding=\"" + charsetEncode + "\" standalone=\"yes\"?>");
		xmlBuffer.append("<DATAPACKET Version=\"2.0\">" + "\n");
	
		StringBuffer xml = new StringBuffer("");
		xml.append(FieldstoXml().toString());
		xml.append("\n");
		xmlBuffer.append(xml);
		
		out.write(xmlBuffer.toString().getBytes(charsetEncode));
		xmlBuffer=new StringBuffer("");
		RecordstoXml(out);
		xmlBuffer.append("</DATAPACKET>");
		
		out.write(xmlBuffer.toString().getBytes(charsetEncode));
		
		if (Log.isWarnEnabled)
		    Log.logMessage("Successful to output data to :OutputStream");
		
		return true ;
	}
	
	/**
	 * Builds a description element from the source's names, type and master/detail link; attribute
	 * values are appended unescaped and null values print as "null".
	 */
	public StringBuffer SourceToXml()
	{
		String charsetEncode= ReportInitPathFactory.XML_ENCODING;
		if(charsetEncode==null || charsetEncode.length()<=0)
			charsetEncode="GB2312";
			
		StringBuffer xmlBuffer = new StringBuffer("<DataSource SourceName=\"");
		xmlBuffer.append(this.sourceName);
		xmlBuffer.append("\" ");
		xmlBuffer.append("SourceInstanceName=\"");
		xmlBuffer.append(this.getSourceInstanceName());
		xmlBuffer.append("\" ");
		
		xmlBuffer.append("Type=\"");
		xmlBuffer.append(type);
		xmlBuffer.append("\" ");
		
		xmlBuffer.append("ParentSourceName=\"");
		xmlBuffer.append(parentSourceName);
		xmlBuffer.append("\" ");
		xmlBuffer.append(">");
		
		xmlBuffer.append("<SourceDesc>");
		BASE64Encoder encoder = new BASE64Encoder();
		String value=sqlString;
		if(value==null)
		    value="";
		// Normally the SQL text is base64-encoded; for type 3 the raw SQL captured by execSQL is
		// used, falling back to sqlString, which is then stored in sqlDesc. Bytes come from the
		// platform default charset and the encoder inserts line breaks.
		if (this.isOutputEnabled())
			value = encoder.encodeBuffer(value.getBytes());
		else
		{
			if (this.sqlDesc == null)
				this.sqlDesc = value;
		    value = encoder.encodeBuffer(this.sqlDesc.getBytes());
		}
		xmlBuffer.append(value);
		xmlBuffer.append("</SourceDesc>");
		
		xmlBuffer.append("<MastSource ");
		
		xmlBuffer.append("MastSourceName=\"");
		xmlBuffer.append(this.mastSourceName);
		xmlBuffer.append("\" ");
		
		xmlBuffer.append("MastIndexName=\"");
		xmlBuffer.append(this.mastIndexName);
		xmlBuffer.append("\" ");
		
		xmlBuffer.append("DetailIndexName=\"");
		xmlBuffer.append(this.detailIndexName);
		xmlBuffer.append("\" ");
		
		xmlBuffer.append("/>");
		
		xmlBuffer.append("</DataSource>");
		
		return xmlBuffer;
	}
	
	public boolean isExecSQL()
	{
		return this.execSQL;
	}
	public void setExecSQL(boolean isRun)
	{
		this.execSQL=isRun;;
	}
	/**
	 * Lower-cases sourceName in place, so later calls such as SourceToXml see the changed name; a
	 * null name returns null.
	 */
	public String toString()
	{
		if (this.sourceName != null && this.sourceName.length() > 0)
		    this.sourceName = this.sourceName.toLowerCase();
		
		return this.sourceName;
	}
	public DataSourceUserExpand getDataSourceExpandClass()
	{
		return this.dataSourceExpand ;
	}
	public void setDataSourceExpandClass(DataSourceUserExpand expd)
	{
		this.dataSourceExpand=expd;;
	}
	/**
	 * One class can fill both hooks when it implements both interfaces; a null name or load
	 * failure is swallowed and leaves the hooks unchanged.
	 */
	public void setExpandClass(String in)
	{
		String name = in;
		
		if (Log.isInfoEnabled)
		Log.logMessage("Seting datasource or record expend:" + name);
		
		try
		{
			Class dynamicClass=Class.forName(name);
			Object proxy=dynamicClass.newInstance();
			
			if(proxy instanceof DataSourceUserExpand)
				this.dataSourceExpand=(DataSourceUserExpand)proxy;
			if(proxy instanceof ReportRecordChange)
				this.recordChange=(ReportRecordChange)proxy;
		}
		catch(Exception ex)
		{
		}
	}	
	public void setRecordExpand(ReportRecordChange recordExpend)
	{
		this.recordChange=recordExpend;
	}
	public ReportRecordChange getRecordExpand()
	{
		return this.recordChange;
	}	
	/**
	 * encodeType 1 sets the pair used while reading values, 2 sets the pair passed to
	 * ProcedureQuery; any other value is ignored.
	 */
	public void setChartsetEncode(String from,String to,int encodeType)
	{
		if(encodeType==1)
		{
			this.charsetFrom=from;
			this.charsetTo=to;
		}
		else if(encodeType==2)
		{
			this.altCharsetFrom=from;
			this.altCharsetTo=to;
		}
	}
	public String getDatabaseConnectionName()
	{
	    return this.databaseConnectionName;
	}
    /**
     * Returns the live map, so changes made by callers alter this source's field definitions.
     */
    public HashMap getDataSourceFields()
    {
        return this.fieldMap;
    }
	public int getDataSourceQueryTimeOut()
	{
		return this.queryTimeOut;
	}
	/**
	 * Non-positive values are ignored and keep the previous timeout.
	 */
	public void setDataSourceQueryTimeOut(int time)
	{
		if (time > 0)
		    this.queryTimeOut=time;
	}
	
	/**
	 * Returns the live vector; edits bypass insertRecord and so do not update field widths.
	 */
	public Vector getDataSourceRecords()
	{
		return this.records;
	}
}
