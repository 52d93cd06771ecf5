/*
 * Runs a report's data query over JDBC, either as SQL text with its named parameters filled in or
 * as a stored procedure or function call built from the parameter list. In SQL mode, resolveSql
 * must run first: it fills in parameters, applies any charset conversion and leaves the text in
 * currentSql, which executeStatementQuery then runs on a new Statement. In procedure mode, the
 * call methods walk paramIterator twice, once to build a JDBC escape string with one "?" per
 * parameter and once to bind inputs and register outputs, then return a ResultSet. The statement
 * objects and result set stay in fields so closeResources can close them afterwards.
 */
package com.calvitro.datasource.impl;

import com.calvitro.licensing.core.ByteHelper;
import com.calvitro.licensing.core.AppConfig;
import com.calvitro.maxreport.logging.Logger;
import com.calvitro.maxreport.projects.ParamIterator;
import com.calvitro.report.SysReportsParamsFace;

import java.io.FileOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

// Parameter types from ParamIterator: 1 = in, 2 = in/out, 3 = out, 4 = return value
public class ProcedureCaller {

	/**
	 * Source of parameter values; when null, getParamValue leaves each name as ":name" in the
	 * text.
	 */
	protected SysReportsParamsFace	paramsFace=null;

	/**
	 * Parameter list that every procedure-mode call walks; it must be non-null whenever procedure
	 * is true.
	 */
	protected ParamIterator	    	paramIterator=null;

	protected Connection 	        connection = null;
	/**
	 * SQL text in SQL mode, or the procedure name in procedure mode; callFunction also reads an
	 * optional ";n" suffix from it.
	 */
	protected String 		        sql = null;
	protected boolean 		        procedure = false;
	
	/**
	 * Timeout in seconds; values of 0 or less leave the driver's default in place.
	 */
	protected int					queryTimeout = 0;
	
	private CallableStatement		callableStatement = null;
	private Statement 				statement = null;
	private ResultSet 				resultSet = null;
	/**
	 * Text that executeStatementQuery runs, set only by resolveSql.
	 */
	private String 					currentSql = null;
	/**
	 * Substituted SQL captured before charset conversion.
	 */
	public String 					resolvedSql = null;
	/**
	 * Charset names set through setCodeConversion and used by resolveSql.
	 */
	private String 					sourceCode  = null; 
	private String 					targetCode  = null; 

	/**
	 * Returns "" for null or empty input and otherwise replaces each CR and LF byte with a space.
	 * If the charset name is rejected, it falls back to the platform default for both encoding and
	 * decoding.
	 */
	private String toSingleLine(String str, String code)
	{
		if(str==null || str.length()<=0)
			return "";
	    byte[] bs = null;
	    try { bs = str.getBytes(code); } catch(Exception e){ bs = str.getBytes(); } 
	    for(int i=0; i<bs.length; i++)
	    {
	    	if(bs[i] == '\r') bs[i] = ' ';
	    	if(bs[i] == '\n') bs[i] = ' ';
	    }
	    String resultstr = null;
	    try{ resultstr = new String(bs, code); } catch(Exception e) { resultstr = new String(bs); }
	    return resultstr;
	}

	protected String resolveSql()
	{
		
		System.out.println    ("===========" + sql);
	    // The procedure call is built later from sql itself, so there is no text to resolve here.
	    if (procedure) currentSql = ""; 
	    else currentSql = resolveBracketParams(sql);
	    System.out.println    ("===resolveParamSQLString========" + currentSql);
	    resolvedSql = currentSql;

	    // Both charsets set means a full conversion; only a target means the default-encoded bytes
	    // are re-read as the target charset; only a source means no conversion at all.
	    if(sourceCode != null && targetCode != null )
	    	currentSql = ByteHelper.CodeTran( currentSql, sourceCode, targetCode);
	    else if( sourceCode == null && targetCode != null && currentSql != null && currentSql.length() > 0 )
	    {
	    	try
	    	{
		    	if (Logger.debug) Logger.log("sql only ToCode:"+targetCode);
	    		// If the target name is rejected, the empty catch keeps the unconverted text.
	    		currentSql = new String(currentSql.getBytes(), targetCode);
	    	}
	    	catch(Exception eee)
	    	{
	    	}
	    }
		System.out.println    ("===========" + currentSql);
		return currentSql;
	}

	/**
	 * Errors from setting the timeout are only logged. Errors from executing are printed and
	 * rethrown, while an error from getResultSet is printed and gives null.
	 */
	private ResultSet executeStatementQuery() throws Exception
	{
	    statement = connection.createStatement();
	    try{
	    	if(queryTimeout > 0)
	    		statement.setQueryTimeout(queryTimeout);
	    	if (Logger.debug) Logger.log("set QueryTimeout:"+queryTimeout+" seconds");
	    }
	    catch(Exception eqt){
	    	Logger.log("set QueryTimeout error:"+eqt);
	    }

        try{
        	// workPath is joined without a separator, so it must already end with one. The file is
        	// overwritten on each call.
        	String outFile=AppConfig.workPath+"maxsql.sql";
			System.out.println    ("===outFile====:"+outFile);

        	// Any failure writing the copy is swallowed so the query still runs.
        	FileOutputStream fstream = new FileOutputStream(outFile);
        	fstream.write(currentSql.getBytes());
    		fstream.close();
        	
        }catch(Exception ex){

        }

	    try
	    {

			System.out.println    ("=====start do SQL:"+currentSql);
	    	// The returned set is ignored; the same set is fetched again through getResultSet
	    	// below.
	    	statement.executeQuery(currentSql);
			System.out.println    ("=====sucess do SQL:"+currentSql);
	    }
	    catch(Exception throwe)
	    {
			System.out.println    ("=====do sql error :"+throwe.getMessage());
	    	throwe.printStackTrace();
	    	throw throwe;
	    }
	    
		System.out.println    ("=====getResultSet:");
	    try
	    {
		    resultSet = statement.getResultSet();
			System.out.println    ("=====sucesses getResultSet:"+resultSet);
	    	return resultSet ;
	    }catch(Exception e1){
			System.out.println    ("=====getResultSet Error:");
	    	e1.printStackTrace();
	    }
	    return null;
	}

	/**
	 * Chooses the procedure path or the plain SQL path from the procedure flag.
	 */
	protected ResultSet executeQuery() throws Exception
	{
		if (procedure) return callProcedure();
		else return executeStatementQuery();
	}

	/**
	 * Any type-4 parameter switches to the "{? = call ...}" form. Example: types 1, 3, 4 give "{?
	 * = call name (?,?) }", since type 4 adds no "?".
	 */
	private ResultSet callProcedure() throws Exception
	{
		int 	re = 1; //返回值索引
	    int 	type = -10; //过程返回值类型
		String	ps = null;
	    boolean incp = true; 
	    int paramType = -1;
	    paramIterator.first();
	    while(!paramIterator.isEnd())
	    {
	        paramType = paramIterator.getParamType();
	        if(paramType == 4)
	        	incp = false;
	        else
	        {
	        	if (ps == null) ps = "?";
	        	else ps = ps + ",?";
	        }
	        paramIterator.next();
	    }
	    if(ps == null) ps = "";
	    //获取存储过程调用语句
	    String sspsql = null;
	    if (incp) //不含返回值参数
	        sspsql = "{call " + sql + " (" + ps + ") }"; 
	    else //含返回值参数
	        sspsql = "{? = call " + sql + " (" + ps + ") }"; 
	    //创建存储过程调用语句对象
	    callableStatement = connection.prepareCall(sspsql); 
	    
	    try
	    {	    	
	    	if(queryTimeout > 0)
	    		callableStatement.setQueryTimeout(queryTimeout);
	    	if (Logger.debug) Logger.log("set QueryTimeout:"+queryTimeout+" seconds");
	    }
	    catch(Exception throwe)
	    {
	    	Logger.log("set QueryTimeout error.");
	    }
	    
	    // Every parameter, type 4 included, takes the next index in iterator order. The leading
	    // "?" therefore lines up with the return parameter only when that parameter comes first.
	    int index = 1;
		String pname = null;
		String pvalue = null;
	    paramIterator.first();
	    while(!paramIterator.isEnd())
	    {
	    	pname  = paramIterator.getParamName();
	    	pvalue = paramIterator.getParamValue();
	        paramType = paramIterator.getParamType();
	        if(paramType != 1) //排除输入参数
	        {
	            if (paramIterator.isReturnParam()) //返回值参数
	            {
	                // The return slot is registered with the type code held in type; plain outputs
	                // use VARCHAR.
	                callableStatement.registerOutParameter(index,type); 
	                re = index;
	            }
	            else //输出参数
	            {
	                callableStatement.registerOutParameter(index,java.sql.Types.VARCHAR);
	            }
	        }

	        if (paramType == 1 || paramType == 2)
	        {//传入参数
	        	// Names with this prefix carry their literal value; any other name is looked up
	        	// through getParamValue.
	        	if (pname.startsWith("YD_ProcedureParamValue_"))
	        		callableStatement.setString(index,pvalue);
	        	else
	        		callableStatement.setString(index,getParamValue(pname));
	        }
		    index = index + 1;
	        paramIterator.next();
	    }

		callableStatement.execute();
		// re stays 1 when no parameter reports isReturnParam. The output at that index must come
		// back as a result set, or the cast fails.
		resultSet = (ResultSet)callableStatement.getObject(re);

		return resultSet;
	}

	/**
	 * In procedure mode, this entry point and the single, update and batch variants all end in
	 * callFunction.
	 */
	protected ResultSet executeStoredProcedure() throws Exception
	{
		if (procedure) return callStoredProcedure();
		else return executeStatementQuery();
	}

	private ResultSet callStoredProcedure() throws Exception
	{
		return callFunction();
	}

	protected ResultSet executeProcedureSingle() throws Exception
	{
		if (procedure) return callProcedureSingle();
		else return executeStatementQuery();
	}

	private ResultSet callProcedureSingle() throws Exception
	{
		return callFunction();
	}

	protected ResultSet executeFunction() throws Exception
	{
		if (procedure) return callFunction();
		else return executeStatementQuery();
	}

	/**
	 * The return-value form is chosen by digits after the first ';' in sql. For example, "fn;0"
	 * gives incp false and "fn;1" keeps the plain call. A missing or unparsable suffix, or a ';'
	 * at position 0, also keeps the plain call.
	 */
	private ResultSet callFunction() throws Exception
	{
	    boolean incp = true; 
	    
	    int idx = sql.indexOf(";");
	    if(idx > 0)
	    {
	    	String v = sql.substring(idx+1);
	        try{incp = (Integer.parseInt(v)>0);}catch(Exception ee){}
	        
	    }
	    
	    int paramType = -1;
		String ps = null;
	    paramIterator.first();
	    while(!paramIterator.isEnd())
	    {
	        paramType = paramIterator.getParamType();
	        if(paramType != 4) 
	        {
	        	if(ps == null) ps = "?";
	        	else ps = ps + ",?";
	        }
	        paramIterator.next();
	    }
	    if (ps == null) ps = "";

	    //获取存储过程调用语句
	    String sspsql = null;
	    if (incp) //不含返回值参数
	    {
		    // A reference comparison works here only because ps was set to the same "" literal
		    // above. With no placeholders this yields "{call name }" with no parentheses.
		    if(ps == "")
	    	  sspsql = "{call " + sql + " }"; 
		    else
	    	  sspsql = "{call " + sql + " (" + ps + ") }"; 
	    }
	    else //含返回值参数
	        sspsql = "{? = call " + sql + " (" + ps + ") }"; 
	    
	    //创建存储过程调用语句对象
	    callableStatement = connection.prepareCall(sspsql); 
	    
	    try
	    {	    	
	    	if(queryTimeout > 0)
	    		callableStatement.setQueryTimeout(queryTimeout);
	    	if (Logger.debug) Logger.log("set QueryTimeout:"+queryTimeout+" seconds");
	    }
	    catch(Exception throwe)
	    {
	    	Logger.log("set QueryTimeout error.");
	    }
	    
		String pname = null;
		String pvalue = null;
	    paramIterator.first();
	    int index = 1;
	    // The return placeholder takes index 1, so the parameters bind from index 2.
	    if (!incp) callableStatement.registerOutParameter(index++, java.sql.Types.VARCHAR);
	    while(!paramIterator.isEnd())
	    {
	    	pname  = paramIterator.getParamName();
	    	pvalue = paramIterator.getParamValue();
	        paramType = paramIterator.getParamType();
	        if(paramType==2 || paramType==3)
	        	callableStatement.registerOutParameter(index,java.sql.Types.VARCHAR);

	        if (paramType == 1 || paramType == 2)
	        {//传入参数
	        	if (pname.startsWith("YD_ProcedureParamValue_"))
	        		callableStatement.setString(index,pvalue);
	        	else
	        		callableStatement.setString(index,getParamValue(pname));
	        }
	        // Type-4 parameters consume no index, matching the fact that they added no "?".
	        if(paramType>=1 && paramType<=3) index = index + 1; 
	        paramIterator.next();
	    }

		boolean isResult = callableStatement.execute();
		// If no result set comes first, the loop skips update counts with getMoreResults until a
		// set appears or getUpdateCount reports -1. When none appears, the method returns null.
		if (isResult){
		    resultSet = callableStatement.getResultSet();

		}else{
			do{
			    resultSet = callableStatement.getResultSet();
			    if(resultSet != null) break;
			    if(callableStatement.getMoreResults()) continue;				
			    if(callableStatement.getUpdateCount()==-1) break;
			}while(true);
		}

		return resultSet;
	}

	protected ResultSet executeUpdateProcedure() throws Exception
	{
		if (procedure) return callUpdateProcedure();
		else return executeStatementQuery();
	}

	private ResultSet callUpdateProcedure() throws Exception
	{
		return callFunction();
	}

	protected ResultSet executeBatchProcedure() throws Exception
	{
		if (procedure) return callBatchProcedure();
		else return executeStatementQuery();
	}

	private ResultSet callBatchProcedure() throws Exception
	{
		return callFunction();
	}

	protected ResultSet executeProcedureResult() throws Exception
	{
		if (procedure) return callProcedureResult();
		else return executeStatementQuery();
	}

	private ResultSet callProcedureResult() throws Exception
	{
		// incp is never changed, so this method always uses the plain "{call name (...) }" form,
		// even with empty parentheses.
		boolean incp = true; 
		String ps = null;
	    int paramType = -1;
	    paramIterator.first();
	    while(!paramIterator.isEnd())
	    {
	        paramType = paramIterator.getParamType();
	        if(paramType != 4) 
	        {
	        	if (ps == null) ps = "?";
	        	else ps = ps + ",?";
	        }
	        paramIterator.next();
	    }
	    if (ps == null) ps = "";
	    //获取存储过程调用语句
	    String sspsql = null;
	    if(incp) //不含返回值参数
	        sspsql = "{call " + sql + " (" + ps + ") }"; 
	    else //含返回值参数
	        sspsql = "{? = call " + sql + " (" + ps + ") }"; 
	    //创建存储过程调用语句对象
	    callableStatement = connection.prepareCall(sspsql); 
	    try
	    {
	    	if(queryTimeout > 0)
	    		callableStatement.setQueryTimeout(queryTimeout);
	    	if (Logger.debug) Logger.log("set QueryTimeout:"+queryTimeout+" seconds");
	    }
	    catch(Exception throwe)
	    {
	    	Logger.log("set QueryTimeout error.");
	    }
	    
	    int index = 1;
		String pname = null;
		String pvalue = null;
	    paramIterator.first();
	    while(!paramIterator.isEnd())
	    {
	    	pname  = paramIterator.getParamName();
	    	pvalue = paramIterator.getParamValue();
	        paramType = paramIterator.getParamType();
	        if(paramType==2 || paramType==3)
	        	callableStatement.registerOutParameter(index, java.sql.Types.VARCHAR);

	        if (paramType == 1 || paramType == 2)
	        {//传入参数
	        	if (pname.startsWith("YD_ProcedureParamValue_"))
	        		callableStatement.setString(index,pvalue);
	        	else
	        		callableStatement.setString(index,getParamValue(pname));
	        }

	        if(paramType>=1 && paramType<=3) index = index + 1; 
	        paramIterator.next();
	    }

		// When execute reports no result set, the method returns whatever resultSet already held,
		// which is null unless an earlier call set it.
		if (callableStatement.execute())
			resultSet = callableStatement.getResultSet();
		return resultSet;
	}

	/**
	 * All three closes share one try, so an exception stops the rest. The fields keep their
	 * references afterwards.
	 */
	protected void closeResources()
	{
	    try
	    {
		    if(resultSet != null) resultSet.close();
		    if (callableStatement != null) callableStatement.close();
		    if (statement != null) statement.close();
	    } catch(Exception e) { }
	}

	/**
	 * Each "[@ ... @]" section is kept only if every parameter inside it has a value. Example:
	 * "where 1=1 [@ and id=:id @]" with no value for id becomes "where 1=1 ", while id=5 gives
	 * "where 1=1   and id=5  " once the markers are turned into spaces. Any names outside the
	 * sections are then filled in, with NULL used where a value is missing.
	 */
	private String resolveBracketParams(String sql_sent)
	{
	    String s = sql_sent;
	    //取存储过程调用语句中的参数替换语句段
		int ps = s.indexOf("[@"); 
		int pe = s.indexOf("@]");
		if (ps ==-1 || pe==-1) //没有参数替换语句段
			return resolveNamedParamsNullable(sql_sent);

        StringBuffer sb = new StringBuffer("");

		String ns = null; //参数替换语句段
		while(ps != -1 && pe != -1)
		{
			ns = s.substring(0,ps); 
			sb.append(ns);
			// The section keeps its markers here; they are blanked after the loop.
			ns = s.substring(ps,pe+2); 
			ns = resolveNamedParams(ns);
			if (ns !=null) sb.append(ns);
			s = s.substring(pe+2);
			ps = s.indexOf("[@");
			pe = s.indexOf("@]");
		}
		sb.append(s);
    	String resultstr = sb.toString();
    	resultstr = ByteHelper.replace(resultstr,"[@"," ");
    	resultstr = ByteHelper.replace(resultstr,"@]"," ");
	    
    	resultstr = resolveNamedParamsNullable(resultstr);
	    
		return resultstr;
	}

	/**
	 * prec is appended before each value and once after the loop, so it carries the text between
	 * names and then the trailing text. A single missing value makes the whole result null.
	 */
	private String resolveNamedParams(String sql_sent1)
	{
        StringBuffer sb = new StringBuffer("");
        StringBuffer sql_sent = new StringBuffer(sql_sent1);
        StringBuffer prec = new StringBuffer();
        String name = null;
        while ( (name = ByteHelper.nextParamName(sql_sent,prec)) != null)
        {
            sb.append(prec);
            name = getParamValue(name);
            if (name == null) return null;
            else sb.append(name);
        }
        sb.append(prec);

        return sb.toString();
	}

	private String resolveNamedParamsNullable(String sql_sent1)
	{
		System.out.println    ("======2======" + sql_sent1);
        StringBuffer sb = new StringBuffer("");
        StringBuffer sql_sent = new StringBuffer(sql_sent1);
        StringBuffer prec = new StringBuffer();
        String name = null;
        while ( (name = ByteHelper.nextParamName(sql_sent,prec)) != null)
        {
            sb.append(prec);
            name = getParamValue(name);
            // A missing value becomes the SQL literal NULL instead of dropping the text.
            if (name == null) name = "NULL";
            sb.append(name);
    		System.out.println    ("===========X="+sb.toString());
        }
        sb.append(prec);
		System.out.println    ("===========X="+sb.toString());

        return sb.toString();
	}

	/**
	 * Without paramsFace, the name comes back as ":name", so the placeholder text is kept.
	 * Otherwise the result is paramsFace's value, and a null there tells the callers to drop the
	 * section or use NULL.
	 */
	private String getParamValue(String sname)
	{
	    // sname 为参数名称
	    String p = ":" + sname;
	    if (paramsFace==null) return p;
	    //得到参数值
	    String pv = paramsFace.getParamValue(sname,true);
	    return pv;
	}

	protected void setCodeConversion(String source, String target)
	{
		sourceCode = source; 
		targetCode = target; 
	}
	
}
