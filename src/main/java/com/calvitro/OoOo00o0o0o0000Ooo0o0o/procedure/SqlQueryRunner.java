/*
 * Builds and runs the SQL that supplies report data over a JDBC connection held in fields that
 * callers set beforehand. In direct mode, resolveSql expands the placeholders in procName, may
 * re-encode the text, and stores it for executeQueryDirect to run on a plain Statement. In
 * procedure mode, the execute entry points build a JDBC call escape from the parameter cursor and
 * run it on a CallableStatement. Each of those paths walks the cursor twice: once to count
 * placeholders and once to bind values. The statement and result handles live in shared fields
 * that each run overwrites and that closeResources releases.
 */
package com.calvitro.OoOo00o0o0o0000Ooo0o0o.procedure;

import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.ReportConfig;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.config.StringUtil;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.params.DataSourceInfo;
import com.calvitro.OoOo00o0o0o0000Ooo0o0o.util.Log;
import com.calvitro.report.SysReportsParamsFace;

/**
 * Handles SQL execution for report data retrieval.
 * The execution mode is determined by the isProcedure flag:
 * - false: the resolved SQL is executed directly
 * - true: procName is invoked as a procedure/function call built from the parameter cursor
 */
public class SqlQueryRunner
{
	/**
	 * Source of parameter values, looked up by name in getParamValue; while it is null every name
	 * resolves to ":name" instead.
	 */
	protected SysReportsParamsFace reportParams = null;
    /**
     * Walked with reset, isAtEnd and next; the order of its entries decides the JDBC parameter
     * positions in every call path.
     */
    protected DataSourceInfo paramCursor = null;
	protected java.sql.Connection connection = null;
	/**
	 * In direct mode this is the SQL template that gets expanded; in procedure mode it is the
	 * routine name placed in the call escape, and executeGenericCallImpl also reads an optional
	 * ";n" suffix from it.
	 */
	protected String procName = null;
	protected boolean isProcedure = false;
	/**
	 * Timeout in seconds, applied only when positive, so zero keeps the driver default.
	 */
	protected int queryTimeout = 0;
	
	/**
	 * These handles are kept so closeResources can close them; each execution replaces them, so
	 * closeResources reaches only the most recent ones.
	 */
	private java.sql.CallableStatement callStatement = null;
	private java.sql.Statement statement = null;
    private java.sql.ResultSet resultSet = null;
	/**
	 * Written by resolveSql and read by executeQueryDirect, so resolveSql has to run before a
	 * direct query.
	 */
	private String resolvedSql = null;
	/**
	 * Holds the expanded SQL captured before any encoding step in resolveSql.
	 */
	public String sqlBeforeConvert = null;
	
	/**
	 * Set together by setCodeConversion; which of the two is null chooses the conversion branch in
	 * resolveSql.
	 */
	private String fromCode = null;
	private String toCode = null;
	
	/**
	 * Convert encoding and remove carriage returns and line feeds.
	 */
    private String convertEncodingStripNewlines(String s, String encoding)
    {
        // Null or empty input gives an empty string rather than null.
        if (s == null || s.length() <= 0)
        {
        	return "";
        }
        
        byte[] bytes = null;
        try
        {
        	// An unsupported or null encoding name makes getBytes throw, and the platform default
        	// charset is used instead.
        	bytes = s.getBytes(encoding);
        }
        catch (Exception ex)
        {
        	bytes = s.getBytes();
        }
        
        // CR and LF bytes are overwritten in place, so the byte length never changes; "a\r\nb"
        // becomes "a", two spaces, then "b".
        for (int i = 0; i < bytes.length; i++)
        {
			if (bytes[i] == '\r')
            {
				bytes[i] = ' ';
            }
            if (bytes[i] == '\n')
            {
                bytes[i] = ' ';
            }
        }
        
        String result = null;
        try
        {
        	// Decodes with the same encoding used above, falling back to the platform default if
        	// that fails.
        	result = new String(bytes, encoding);
        }
        catch (Exception ex)
        {
        	result = new String(bytes);
        }
        return result;
    }

	/**
	 * Resolve SQL string parameter placeholders.
	 */
	protected String resolveSql()
	{
		System.out.println("===========" + procName);
		// In procedure mode there is no SQL text, because the call string is built later from the
		// parameter cursor.
		if (isProcedure)
        {
			resolvedSql = "";
        }
		else
        {
			// Bracketed sections are resolved first; with "a[@X@]b", the "[@X@]" section is kept
			// only if all its parameters resolve, otherwise the result is "ab".
			resolvedSql = replaceBracketParams(procName);
        }
		System.out.println("===resolveParamSQLString========" + resolvedSql);
		sqlBeforeConvert = resolvedSql;
		
      // With both codes set, conversion goes through StringUtil.CodeTran; with only toCode set,
      // the branch below runs; with no toCode, the text is left unchanged.
      if (fromCode != null && toCode != null)
      {
    	  resolvedSql = StringUtil.CodeTran(resolvedSql, fromCode, toCode);
      }
      else if (fromCode == null && toCode != null)
      {
   	  	if (resolvedSql != null && resolvedSql.length() > 0)
   	  	{
	        try
	        {
	        	if (Log.bit3Set)
	      	  	{
	        		Log.logMessage("sql only ToCode:" + toCode);
	      	  	}
	        	// Bytes are taken in the platform default charset and decoded as toCode; any
	        	// failure is swallowed and leaves the expanded SQL as it was.
	        	resolvedSql = new String(resolvedSql.getBytes(), toCode);
	        }
	        catch (Exception ex)
	        {
	        }
   	  	}
      }
		System.out.println("===========" + resolvedSql);
		return resolvedSql;
	}
	
	/**
	* Execute SQL query directly (for SELECT/FETCH statements).
     */
	private java.sql.ResultSet executeQueryDirect() throws Exception
    {
		// The Statement is kept in a field so that closeResources can release it after the caller
		// has read the results.
		statement = connection.createStatement();
		try
		{
			// Failures while setting the timeout are only logged, so the query still runs, without
			// a timeout.
			if (queryTimeout > 0)
			{
				statement.setQueryTimeout(queryTimeout);
			}
			if (Log.bit3Set)
	  	  	{
				Log.logMessage("set QueryTimeout:" + queryTimeout + " seconds");
	  	  	}
		}
		catch (Exception e)
		{
			Log.logMessage("set QueryTimeout error:" + e);
		}
		
		// Dump the resolved SQL to a file
		try
        {
        	// The final SQL is written to maxsql.sql under ReportConfig.pathPrefix, overwriting
        	// any earlier copy; write errors are ignored so the query still runs.
        	String file = ReportConfig.pathPrefix + "maxsql.sql";
        	System.out.println("===outFile====:"+file);
        	java.io.FileOutputStream fo = new java.io.FileOutputStream(file);
			fo.write(resolvedSql.getBytes());
			fo.close();
        }
        catch (Exception _ex1)
        {
        }
		try
        {
			System.out.println("=====start do SQL:"+resolvedSql);
			// The ResultSet returned here is not used; the result is fetched again through
			// getResultSet below. Execution errors are printed and then rethrown to the caller.
			statement.executeQuery(resolvedSql);
			System.out.println("=====sucess do SQL:"+resolvedSql);
		}
        catch (Exception e)
		{
			System.out.println("=====do sql error :"+e.getMessage()); 
			e.printStackTrace();
			throw e;
		}
		
		System.out.println("=====getResultSet:");
		try
		{
			// If fetching the result fails, the method returns null instead of throwing, so
			// callers can receive null.
			resultSet = statement.getResultSet();
			
			System.out.println("=====sucesses getResultSet:"+resultSet);
		}
	    catch (Exception ex)
		{
			System.out.println("=====getResultSet Error:"); 
	    	ex.printStackTrace();
	    	return null;
		}
        
	    return this.resultSet;
    }

	/**
	 * Execute SQL query, supporting both direct SQL and stored procedure/function call modes.
	 */
	protected java.sql.ResultSet executeQuery() throws Exception
	{
		// Procedure mode builds a call from the parameter cursor; otherwise the resolved SQL runs
		// directly.
		if (isProcedure)
		{
			return callProcedure();
		}
		else
		{
			return executeQueryDirect();
		}
    }

    /**
     * Call stored procedure with output cursor.
     * Pattern: {call proc (?, ?)} or {? = call proc (?, ?)}
     */
	private java.sql.ResultSet callProcedure() throws Exception
	{
		// driver type code used for the cursor out parameter
		int cursorType = -10;

        // The first pass decides the call shape: any type-4 entry switches to the "? = call" form
        // and adds no placeholder, and every other entry adds one "?". For types [1,4,3] this
        // gives "{? = call p (?,?) }".
        String paramPlaceholders = null;
        boolean isProcedureCall = true;
        int paramType = -1;
        int cursorParamPosition = 1;

        paramCursor.reset();
        while (!paramCursor.isAtEnd())
        {
            paramType = paramCursor.getParamType();
            if (paramType == 4)
            {
            	isProcedureCall = false;
            }
            else if (paramPlaceholders == null)
            {
                paramPlaceholders = "?";
            }
            else
            {
                paramPlaceholders = paramPlaceholders + ",?";
            }
            paramCursor.next();
        }
        if (paramPlaceholders == null)
        {
            paramPlaceholders = "";
        }
        String callTemplate = null;
        if (isProcedureCall)
        {
            callTemplate = "{call " + procName + " (" + paramPlaceholders + ") }";
        }
        else
        {
            callTemplate = "{? = call " + procName + " (" + paramPlaceholders + ") }";
        }

        callStatement = this.connection.prepareCall(callTemplate);

		try
		{
			if (queryTimeout > 0)
			{
				callStatement.setQueryTimeout(queryTimeout);
			}
			if (Log.bit3Set)
	  	  	{
				Log.logMessage("set QueryTimeout:"+ queryTimeout+" seconds");
	  	  	}
		}
		catch (Exception e)
		{
			Log.logMessage("set QueryTimeout error.");
		}

		// Unlike the generic path, the index here advances once for every cursor entry, whatever
		// its type.
		int paramIndex = 1;

        paramCursor.reset();
        while (!paramCursor.isAtEnd())
        {
            String name = paramCursor.getParamName();
            String value = paramCursor.getParamValue();
            paramType = paramCursor.getParamType();

	        // Every entry whose type is not 1 is registered as an output. Entries flagged by
	        // isOutParam use the cursor type code and record their index, and the rest use JDBC
	        // VARCHAR (12).
	        if (paramType != 1)
	        {
	        	if (paramCursor.isOutParam())
	        	{
	        		callStatement.registerOutParameter(paramIndex, cursorType);
	        		cursorParamPosition = paramIndex;
	        	}
	        	else
	        	{
	                callStatement.registerOutParameter(paramIndex, 12);
	        	}
	        }

            // Types 1 and 2 receive inputs. Names starting with YD_ProcedureParamValue_ bind the
            // cursor's own value, and all other names are looked up through getParamValue.
            if (paramType == 1 || paramType == 2)
            {
            	if (name.startsWith("YD_ProcedureParamValue_"))
                {
                    callStatement.setString(paramIndex, value);
                }
                else
                {
                    callStatement.setString(paramIndex, getParamValue(name));
                }
            }
            ++paramIndex;
            paramCursor.next();
        }

        callStatement.execute();

        // The result comes from the last isOutParam position, which stays 1 when no entry is
        // flagged; the value is cast to ResultSet.
        this.resultSet = (java.sql.ResultSet)callStatement.getObject(cursorParamPosition);
        return this.resultSet;
	}
	
	/**
	 * Execute stored procedure, supporting both direct SQL and procedure call modes.
	 */
	protected java.sql.ResultSet executeProcedure() throws Exception
	{
		// In procedure mode this is the same as executeGenericCall, because executeProcedureImpl
		// only delegates to it.
		if (isProcedure)
		{
			return executeProcedureImpl();
		}
		else
		{
			return executeQueryDirect();
		}
	}
	
	/**
	 * Execute stored procedure (delegates to the generic call).
     */
	private java.sql.ResultSet executeProcedureImpl() throws Exception
	{
		// No procedure-specific handling: the ";n" suffix in procName alone picks the call form.
		return executeGenericCallImpl();
	}
	
	/**
	 * Execute database function, supporting both direct SQL and function call modes.
     */
	protected java.sql.ResultSet executeFunction() throws Exception
	{
		// In procedure mode this also ends in executeGenericCallImpl, so it behaves exactly like
		// executeProcedure.
		if (isProcedure)
		{
			return executeFunctionImpl();
		}
		else
		{
			return executeQueryDirect();
		}
    }
	
	/**
	 * Execute database function (delegates to the generic call).
     */
	private java.sql.ResultSet executeFunctionImpl() throws Exception
    {
        return executeGenericCallImpl();
    }
	
	/**
	 * Execute generic call statement, supporting both direct SQL and procedure modes.
     */
	protected java.sql.ResultSet executeGenericCall() throws Exception
	{
		if (isProcedure)
		{
			return executeGenericCallImpl();
		}
		else
		{
			return executeQueryDirect();
		}
    }

	/**
     * Execute generic procedure call, handling both procedure and function patterns.
     * A numeric suffix after ';' in procName selects the pattern (> 0 means procedure).
     */
	private java.sql.ResultSet executeGenericCallImpl() throws Exception
    {
        boolean isProcedureCall = true;

        // A numeric suffix after a ';' that is not in the first position chooses the form. For
        // example "p;0" gives the function form and "p;1" the procedure form, while a non-numeric
        // suffix keeps the procedure form. The whole procName, suffix included, is still placed in
        // the template.
        int semicolonPos = this.procName.indexOf(";");
        if (semicolonPos > 0)
        {
        	String flagValue = this.procName.substring(semicolonPos + 1);
            try
            {
                int flag = Integer.parseInt(flagValue);
                isProcedureCall = flag > 0;
            }
            catch (Exception _ex)
            {
            }
        }

        String paramPlaceholders = null;
        int paramType = -1;

        // One placeholder is added for each entry whose type is not 4.
        this.paramCursor.reset();
        while (!this.paramCursor.isAtEnd())
        {
            paramType = this.paramCursor.getParamType();
            if (paramType != 4)
            {
                if (paramPlaceholders == null)
                {
                    paramPlaceholders = "?";
                }
                else
                {
                    paramPlaceholders = paramPlaceholders + ",?";
                }
            }
            this.paramCursor.next();
        }
        if (paramPlaceholders == null)
        {
            paramPlaceholders = "";
        }

        String callTemplate = null;
        if (isProcedureCall)
        {
            // The only empty value here is the "" literal assigned above, so the identity check
            // matches exactly the no-placeholder case, which produces "{call p }" with no
            // parentheses.
            if (paramPlaceholders == "")
            {
                callTemplate = "{call " + this.procName + " }";
            }
            else
            {
                callTemplate = "{call " + this.procName + " (" + paramPlaceholders + ") }";
            }
        }
        else
        {
            // The function form keeps its parentheses even when the list is empty, giving "{? =
            // call p () }".
            callTemplate = "{? = call " + this.procName + " (" + paramPlaceholders + ") }";
        }

        this.callStatement = this.connection.prepareCall(callTemplate);

		try
		{
			if (this.queryTimeout > 0)
			{
				this.callStatement.setQueryTimeout(this.queryTimeout);
			}
			if (Log.bit3Set)
	  	  	{
				Log.logMessage("set QueryTimeout:"+ this.queryTimeout+" seconds");
	  	  	}
		}
		catch (Exception e)
		{
			Log.logMessage("set QueryTimeout error.");
		}

		int paramIndex = 1;
		// The function's return value takes index 1 as VARCHAR, so cursor entries start binding at
		// 2.
		if (!isProcedureCall)
		{
			this.callStatement.registerOutParameter(paramIndex, 12);
			++paramIndex;
		}

        this.paramCursor.reset();
        while (!this.paramCursor.isAtEnd())
        {
            String name = this.paramCursor.getParamName();
            String value = this.paramCursor.getParamValue();
            paramType = this.paramCursor.getParamType();

            // Types 2 and 3 are registered as VARCHAR outputs, and types 1 and 2 receive input
            // values. Only types 1 to 3 take a position; for types [1,3,2] in function form, the
            // positions are 2, 3 and 4.
            if (paramType == 2 || paramType == 3)
            {
                this.callStatement.registerOutParameter(paramIndex, 12);
            }
            if (paramType == 1 || paramType == 2)
            {
            	if (name.startsWith("YD_ProcedureParamValue_"))
                {
                    this.callStatement.setString(paramIndex, value);
                }
                else
                {
                    this.callStatement.setString(paramIndex, getParamValue(name));
                }
            }
            if (paramType >= 1 && paramType <= 3)
            {
                ++paramIndex;
            }
            this.paramCursor.next();
        }

        // When execute reports no result set, the loop skips update counts. It stops at the first
        // result set, or when getMoreResults is false and the update count is -1, which is the
        // JDBC end of results; resultSet may then be null.
        boolean hasResultSet = this.callStatement.execute();
        if (hasResultSet)
        {
            this.resultSet = this.callStatement.getResultSet();
        }
        else
        {
            // skip update counts until a result set appears or no results remain
            while ((this.resultSet = this.callStatement.getResultSet()) == null &&
            		(this.callStatement.getMoreResults() || this.callStatement.getUpdateCount() != -1))
            {
            }
        }
        return this.resultSet;
	}

	/**
	 * Execute stored call, supporting both direct SQL and procedure call modes.
	 */
	protected java.sql.ResultSet executeStoredCall() throws Exception
	{
		// In procedure mode this also ends in executeGenericCallImpl.
		if (isProcedure)
		{
			return executeStoredCallImpl();
		}
		else
		{
			return executeQueryDirect();
		}
    }

    /**
     * Execute stored call (delegates to the generic call).
     */
	private java.sql.ResultSet executeStoredCallImpl() throws Exception
    {
        return executeGenericCallImpl();
    }

	/**
	 * Execute call, supporting both direct SQL and procedure call modes.
	 */
	protected java.sql.ResultSet executeOutCall() throws Exception
	{
		// In procedure mode this also ends in executeGenericCallImpl.
		if (isProcedure)
		{
			return executeOutCallImpl();
		}
		else
		{
			return executeQueryDirect();
		}
    }

    /**
     * Execute call (delegates to the generic call).
     */
	private java.sql.ResultSet executeOutCallImpl() throws Exception
    {
        return executeGenericCallImpl();
    }

	/**
	 * Execute simple call statement.
     * Pattern: {call proc (?, ?)}
	 */
	protected java.sql.ResultSet executeSimpleCall() throws Exception
	{
		if (isProcedure)
		{
			return executeSimpleCallImpl();
		}
		else
		{
			return executeQueryDirect();
		}
	}
	
	/**
	 * Execute simple call; only a result set returned directly by execute() is read.
     */
	private java.sql.ResultSet executeSimpleCallImpl() throws Exception
	{
        // Counts placeholders like the generic path, one for each entry whose type is not 4, but
        // has no ";n" suffix handling.
        boolean isProcedureCall = true;
        String paramPlaceholders = null;
        int paramType = -1;

        paramCursor.reset();
        while (!paramCursor.isAtEnd())
        {
            paramType = paramCursor.getParamType();
            if (paramType != 4)
            {
                if (paramPlaceholders == null)
                {
                    paramPlaceholders = "?";
                }
                else
                {
                    paramPlaceholders = paramPlaceholders + ",?";
                }
            }
            paramCursor.next();
        }
        if (paramPlaceholders == null)
        {
            paramPlaceholders = "";
        }

        // The template built here is the procedure form, with parentheses even when no
        // placeholders were added.
        String callTemplate = null;
        if (isProcedureCall)
        {
            callTemplate = "{call " + procName + " (" + paramPlaceholders + ") }";
        }
        else
        {
            callTemplate = "{? = call " + procName + " (" + paramPlaceholders + ") }";
        }

        callStatement = connection.prepareCall(callTemplate);

		try
		{
			if (queryTimeout > 0)
			{
				callStatement.setQueryTimeout(queryTimeout);
			}
			if (Log.bit3Set)
	  	  	{
				Log.logMessage("set QueryTimeout:"+ queryTimeout+" seconds");
	  	  	}
		}
		catch (Exception e)
		{
			Log.logMessage("set QueryTimeout error.");
		}

		int paramIndex = 1;

        paramCursor.reset();
        while (!paramCursor.isAtEnd())
        {
            String name = paramCursor.getParamName();
            String value = paramCursor.getParamValue();
            paramType = paramCursor.getParamType();

            // Binding follows the same rules as executeGenericCallImpl: types 2 and 3 are outputs,
            // types 1 and 2 are inputs, and only types 1 to 3 advance the index.
            if (paramType == 2 || paramType == 3)
            {
                callStatement.registerOutParameter(paramIndex, 12);
            }
            if (paramType == 1 || paramType == 2)
            {
            	if (name.startsWith("YD_ProcedureParamValue_"))
                {
                    callStatement.setString(paramIndex, value);
                }
                else
                {
                    callStatement.setString(paramIndex, getParamValue(name));
                }
            }
            if (paramType >= 1 && paramType <= 3)
            {
                ++paramIndex;
            }
            paramCursor.next();
        }

        // resultSet is assigned only when execute reports a result set, so a call that returns an
        // update count first leaves the field as it was before this call.
        if (callStatement.execute())
        {
            resultSet = callStatement.getResultSet();
        }
        return resultSet;
	}
	
	/**
	 * Release database resources.
     */
	protected void closeResources()
    {
        // Closes the result set, then the call statement, then the statement, all in one try. An
        // exception from an earlier close skips the later ones and is swallowed.
        try
        {
            if (resultSet != null)
            {
                resultSet.close();
            }
            if (callStatement != null)
            {
                callStatement.close();
            }
            if (statement != null)
            {
                statement.close();
            }
        }
        catch (Exception e)
        {
        }
    }
	
	/**
	 * Resolve bracket parameters, e.g.: [@Value@].
	 * A bracketed section whose parameters cannot all be resolved is dropped.
	 */
	private String replaceBracketParams(String sqlString)
	{
		String remaining = sqlString;
		// Each start marker is paired with the first end marker found in the text that remains.
		// The text before the pair is copied, and the pair's span is expanded as a unit and
		// dropped when it returns null.
		int startPos = remaining.indexOf("[@");
		int endPos = remaining.indexOf("@]");
		if (startPos != -1 && endPos != -1)
		{
			StringBuffer sb = new StringBuffer("");
			String part = null;
			while (!(startPos == -1 || endPos == -1))
			{
				part = remaining.substring(0, startPos);
				sb.append(part);
				part = remaining.substring(startPos, endPos + 2);
				part = expandParamPlaceholders(part);
				if (part != null)
				{
					sb.append(part);
				}
				remaining = remaining.substring(endPos + 2);
				startPos = remaining.indexOf("[@");
				endPos = remaining.indexOf("@]");
			}
			sb.append(remaining);
			remaining = sb.toString();
			// Unpaired markers are turned into spaces. The whole text then passes through
			// expandParamsLogged, so kept sections are scanned a second time after substitution,
			// and any placeholders outside brackets become NULL if unresolved.
			remaining = StringUtil.replaceAllOccurrences(remaining, "[@", " ");
			remaining = StringUtil.replaceAllOccurrences(remaining, "@]", " ");
			remaining = expandParamsLogged(remaining);
			return remaining;
		}
		else
		{
			// Without at least one start and one end marker, a single expansion pass runs over the
			// whole string.
			return expandParamsLogged(sqlString);
		}
	}
	
	/**
	 * Expand parameter placeholders without logging; returns null if any parameter has no value.
     */
	private String expandParamPlaceholders(String templateLine)
	{
		StringBuffer sb = new StringBuffer("");
		StringBuffer templateBuf = new StringBuffer(templateLine);
		StringBuffer literalsBuf = new StringBuffer();
		String value = null;
		String resolved = null;
		// extractValue is called until it returns null. Each returned name is resolved after
		// appending whatever it left in literalsBuf, and that buffer is appended once more after
		// the last name.
		while ((value = StringUtil.extractValue(templateBuf, literalsBuf)) != null)
		{
			sb.append(literalsBuf);
			resolved = getParamValue(value);
			if (resolved != null)
            {
				sb.append(resolved);
            }
            else
            {
            	// Any unresolved name discards the whole section, which replaceBracketParams then
            	// drops.
            	return null;
            }
		}
		sb.append(literalsBuf);
		return sb.toString();
	}
	
	/**
	 * Expand parameter placeholders and log the result; missing values become NULL.
     */
	private String expandParamsLogged(String templateLine)
	{
		System.out.println("======2======" + templateLine);
		StringBuffer sb = new StringBuffer("");
		StringBuffer templateBuf = new StringBuffer(templateLine);
		StringBuffer literalsBuf = new StringBuffer();
		String value = null;
		String resolved = null;
		while ((value = StringUtil.extractValue(templateBuf, literalsBuf)) != null)
		{
			sb.append(literalsBuf);
			resolved = getParamValue(value);
			if (resolved != null)
            {
				sb.append(resolved);
            }
            else
            {
            	// An unresolved name is written as the SQL literal NULL, so for example "= @x@"
            	// with no value for x becomes "= NULL".
            	sb.append("NULL");
            }
    		System.out.println("===========X=" + sb.toString());
		}
		sb.append(literalsBuf);
		System.out.println("===========X=" + sb.toString());
		return sb.toString();
	}

	/**
     * Get parameter value by name from report parameters.
	 */
	private String getParamValue(String paramName)
	{
		// Without reportParams, a name such as "d" returns ":d", which is never null. With
		// reportParams, the value from getParamValue(name, true) is returned as is and may be
		// null.
		String value = ":" + paramName;
		if (reportParams == null)
        {
			return value;
        }
		value = reportParams.getParamValue(paramName, true);
		return value;
	}

	/**
	 * Set code conversion parameters.
     */
	protected void setCodeConversion(String from, String to)
	{
		// Takes effect only for later calls to resolveSql, which reads these fields while building
		// resolvedSql.
		fromCode = from;
		toCode = to;
	}
}
