/*
 * Runs either a converted SQL query or a stored-procedure call on a JDBC connection and returns a
 * ResultSet. For plain SQL, getConvertedSql fills :name parameters from reportParams, drops or
 * keeps optional [@ ... @] segments, may recode the text between charsets, and stores the result
 * in currentSql, which executeStatement then runs. getConvertedSql must therefore run before any
 * execute method when procedureMode is false. In procedureMode, sqlText is the procedure name and
 * paramCursor supplies the parameters, from which a JDBC call escape with ? placeholders is built
 * and bound. The statement and result set are kept in fields so close() can release them.
 */
package com.calvitro.dataimport;

import com.calvitro.app.config.StringUtil;
import com.calvitro.app.model.DataRow;
import com.calvitro.app.log.Logger;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

public class ProcedureQuery {

	/**
	 * Source of parameter values; when null, parameters are left as their ":name" text.
	 */
	protected SysReportsParamsFace reportParams = null;
	/** 参数游标; 参数类型: 1 输入, 2 输入输出, 3 输出, 4 返回值 */
	protected DataRow paramCursor = null;
	/**
	 * Supplied by the caller and never closed here; close() only releases the statements and
	 * result set.
	 */
	protected Connection connection = null;
	/**
	 * Holds the SQL template in statement mode and the procedure name in procedureMode.
	 */
	protected String sqlText = null;
	/**
	 * Chooses, in every public execute method, between a callable statement built from paramCursor
	 * and a plain Statement on currentSql.
	 */
	protected boolean procedureMode = false;
	/**
	 * In seconds; zero or less leaves the driver's timeout untouched.
	 */
	protected int queryTimeout = 0;

	private CallableStatement callStatement = null;
	private Statement statement = null;
	private ResultSet resultSet = null;
	private String currentSql = null;

	/**
	 * Holds the converted SQL before any charset recoding, so it stays readable for logs.
	 */
	public String lastSql = null;

	private String fromCharset = null;
	private String toCharset = null;

	/** 以普通Statement执行转换后的SQL */
	private ResultSet executeStatement() throws Exception { 
		// The statement goes into the field before use so close() can release it even if the query
		// throws.
		statement = connection.createStatement();
		// A failure to set the timeout is only logged, so the query still runs without it.
		try {
			if (queryTimeout > 0) {
				statement.setQueryTimeout(queryTimeout);
			}
			if (Logger.debugEnabled) {
				Logger.debug("set QueryTimeout:" + queryTimeout + " seconds");
			}
		} catch (Exception err) {
			Logger.debug("set QueryTimeout error:" + err);
		}
		statement.executeQuery(currentSql);  
		// The ResultSet is read back through getResultSet and kept in the field for close().
		resultSet = statement.getResultSet();
		return resultSet;
	}

	private String getParamValue(String paramName) {
		// This default keeps the placeholder text unchanged when no report parameters are
		// available.
		String result = ":" + paramName;
		if (reportParams == null) {
			return result;
		}
		result = reportParams.getParamValue(paramName, true);
		return result;
	}

	/** 替换参数, 空值替换为NULL */
	private String resolveParamsLenient(String sql) {
		StringBuffer result = new StringBuffer("");
		StringBuffer sqlBody = new StringBuffer(sql);
		StringBuffer sqlSplit = new StringBuffer();
		String paramName = null;
		String paramValue = null;
		// As used here, each call returns the next parameter name and leaves the text before it in
		// sqlSplit. After the last name, sqlSplit holds the tail, which is appended after the
		// loop.
		while ((paramName = StringUtil.nextParam(sqlBody, sqlSplit)) != null) {
			result.append(sqlSplit); 
			paramValue = getParamValue(paramName);
			// An unresolved parameter becomes the SQL literal NULL, so the statement still parses.
			if (paramValue == null) {
				paramValue = "NULL";
			}
			result.append(paramValue);
		}
		result.append(sqlSplit);
		return result.toString();
	}

	private String resolveParamsStrict(String sql) { 
		StringBuffer result = new StringBuffer("");
		StringBuffer sqlBody = new StringBuffer(sql);
		StringBuffer sqlSplit = new StringBuffer();
		String paramName = null;
		String paramValue = null;
		while ((paramName = StringUtil.nextParam(sqlBody, sqlSplit)) != null) {
			result.append(sqlSplit);
			paramValue = getParamValue(paramName);
			// Any unresolved parameter discards the whole fragment. expandBracketParams relies on
			// this null to drop an optional segment.
			if (paramValue == null) {
				return null;
			}
			result.append(paramValue);
		}
		result.append(sqlSplit);
		return result.toString();
	}

	/** 去掉[@param@] */
	private String expandBracketParams(String sql) {
		String tempSql = sql;
		int posStart = tempSql.indexOf("[@");
		int posEnd = tempSql.indexOf("@]");
		// With no bracket pair, every parameter goes through the lenient pass.
		if ((posStart == -1) || (posEnd == -1)) {
			return resolveParamsLenient(sql);
		}
		StringBuffer result = new StringBuffer("");
		String leftSql = null;
		String paramText = null;
		// For example, "where 1=1 [@ and a=:a @]" becomes "where 1=1 " when a has no value. With a
		// = 'x', the fragment is kept with its markers, and the markers become spaces below.
		while ((posStart != -1) && (posEnd != -1)) {
			leftSql = tempSql.substring(0, posStart);
			result.append(leftSql);  
			paramText = tempSql.substring(posStart, posEnd + 2);
			paramText = resolveParamsStrict(paramText);
			if (paramText != null) {
				result.append(paramText);
			}
			// The search restarts after the closing marker, so each pair is handled once, left to
			// right.
			tempSql = tempSql.substring(posEnd + 2);
			posStart = tempSql.indexOf("[@");
			posEnd = tempSql.indexOf("@]");
		}
		result.append(tempSql);
		String resultStr = result.toString();
		resultStr = StringUtil.replaceAll(resultStr, "[@", " ");
		resultStr = StringUtil.replaceAll(resultStr, "@]", " ");
		// Resolves parameters outside the brackets, turning unresolved ones into NULL.
		resultStr = resolveParamsLenient(resultStr);  
		return resultStr;
	}

	/** 去掉\r\n */
	private String replaceLineBreaks(String paramStr, String charSetName) {
		if ((paramStr == null) || (paramStr.length() <= 0)) {
			return "";
		}
		byte bb[] = null;
		String reStr = null;
		try {
			bb = paramStr.getBytes(charSetName);
		} catch (Exception err) {
			bb = paramStr.getBytes();
		}
		for (int i = 0; i < bb.length; i++) {
			if (bb[i] == 13) {
				bb[i] = 32;
			}
			if (bb[i] == 10) {
				bb[i] = 32;
			}
		}
		try {
			reStr = (new String(bb, charSetName));
		} catch (Exception err) {
			reStr = new String(bb);
		}
		return reStr;
	}

	protected String getConvertedSql() {    
		// In procedureMode the statement text is built later from paramCursor, so nothing is
		// converted here.
		if (procedureMode) {
			/** 存储过程: 使用callable执行 */
			currentSql = "";
		} else {
			currentSql = expandBracketParams(sqlText);
		}
		lastSql = currentSql;
		// With both charsets set, StringUtil.CodeTran recodes the whole text.
		if ((fromCharset != null) && (toCharset != null)) {
			currentSql = StringUtil.CodeTran(currentSql, fromCharset, toCharset);
		} else if ((fromCharset == null) && (toCharset != null)
				&& (currentSql != null) && (currentSql.length() > 0)) {
			try {
				if (Logger.debugEnabled)
					Logger.debug("sql only ToCode:" + toCharset);
				// Encodes with the platform default charset and decodes as toCharset. An
				// unsupported name is ignored and the text is left unchanged.
				currentSql = new String(currentSql.getBytes(), toCharset);
			} catch (Exception err) {
			}
		}
		return currentSql;
	}

	protected ResultSet executeQuery() throws Exception {
		if (procedureMode) {
			return executeProcedureWithParams();
		} else {
			return executeStatement();
		}
	}

	/** 输出参数|cursor */
	private ResultSet executeProcedureWithParams() throws Exception { 
		// Used as the SQL type of the output parameter that will carry the result set.
		int outCursor = -10;

		String paramPlace = null;
		boolean isPlainProcedure = true;
		int paramType = -1;
		int paramIndex = 1;
		int outIndex = 1;

		paramCursor.reset();
		// The first pass only counts placeholders. A type-4 entry adds no ? to the list and
		// switches to the "{? = call}" form instead.
		while (!paramCursor.isEnd()) { 
			paramType = paramCursor.getType();
			if (paramType == 4) {
				isPlainProcedure = false; 
			} else if (paramPlace == null) {
				paramPlace = "?";
			} else {
				paramPlace = paramPlace + ",?";
			}
			paramCursor.moveNext();
		}
		if (paramPlace == null) {
			paramPlace = "";
		}

		String callText = null;
		if (isPlainProcedure) {
			callText = "{call " + sqlText + " (" + paramPlace + ") }";
		} else {
			callText = "{? = call " + sqlText + " (" + paramPlace + ") }";
		}

		callStatement = connection.prepareCall(callText);
		try {
			if (queryTimeout > 0) {
				callStatement.setQueryTimeout(queryTimeout);
			}
			if (Logger.debugEnabled) {
				Logger.debug("set QueryTimeout:" + queryTimeout + " seconds");
			}
		} catch (Exception err) {
			Logger.debug("set QueryTimeout error.");
		}

		String paramName = null;
		String paramValue = null;
		paramCursor.reset();
		while (!paramCursor.isEnd()) {
			paramName = paramCursor.getParamName();
			paramValue = paramCursor.getValue();
			paramType = paramCursor.getType();
			// Every non-input parameter is registered as output. One that isOutParam marks becomes
			// the cursor, and its index is remembered as outIndex.
			if (paramType != 1) {
				if (paramCursor.isOutParam()) {
					callStatement.registerOutParameter(paramIndex, outCursor);
					outIndex = paramIndex;
				} else {
					callStatement.registerOutParameter(paramIndex, Types.VARCHAR);
				}
			}
			if ((paramType == 1) || (paramType == 2)) {
				// Names with this prefix carry their own value in the cursor; all others are
				// looked up through getParamValue.
				if (paramName.startsWith("YD_ProcedureParamValue_")) {
					callStatement.setString(paramIndex, paramValue);
				} else {
					callStatement.setString(paramIndex, getParamValue(paramName));
				}
			}
			paramIndex++;
			paramCursor.moveNext();
		}
		callStatement.execute();
		// Reads the result set from the last cursor output parameter; with none registered, index
		// 1 is read.
		resultSet = (ResultSet) callStatement.getObject(outIndex);
		return resultSet;
	}

	protected ResultSet executeFunction() throws Exception {
		if (procedureMode) {
			return executeFunctionImpl();
		} else {
			return executeStatement();
		}
	}

	/**
	 * Function, procedure, call, update and query-call modes all share executeCallImpl.
	 */
	private ResultSet executeFunctionImpl() throws Exception { 
		return executeCallImpl();
	}

	protected ResultSet executeProcedure() throws Exception {
		if (procedureMode) {
			return executeProcedureImpl();
		} else {
			return executeStatement();
		}
	}

	private ResultSet executeProcedureImpl() throws Exception { 
		return executeCallImpl();
	}

	protected ResultSet executeCall() throws Exception {
		if (procedureMode) {
			return executeCallImpl();
		} else {
			return executeStatement();
		}
	}

	/** 名称中";"后的数字不大于0时按 "{? = call}" 调用 */
	private ResultSet executeCallImpl() throws Exception { 
		boolean isPlainProcedure = true;
		// A suffix after ";" selects the form. "proc;1" parses to 1 > 0 and stays a plain call.
		// "proc;0" gives "{? = call proc;0 (...)}". A non-numeric suffix, or a ";" at position 0,
		// keeps the plain call. The suffix stays in the call text.
		int idx = sqlText.indexOf(";");  
		if (idx > 0) {
			String callType = sqlText.substring(idx + 1);
			try {
				isPlainProcedure = (Integer.parseInt(callType) > 0);
			} catch (Exception err) {
			}
		}
		String callText = null;

		String paramPlace = null;
		int paramType = -1;
		int paramIndex = 1;

		paramCursor.reset();
		while (!paramCursor.isEnd()) {
			paramType = paramCursor.getType();
			// Type-4 entries get no placeholder, so only types 1 to 3 are counted and bound.
			if (paramType != 4) {
				if (paramPlace == null) {
					paramPlace = "?";
				} else {
					paramPlace = paramPlace + ",?";
				}
			}
			paramCursor.moveNext();
		}
		if (paramPlace == null) {
			paramPlace = "";
		}

		/** 存储过程: 使用callable执行 */ 
		if (isPlainProcedure) {
			if (paramPlace == "") {
				callText = "{call " + sqlText + " }";
			} else {
				callText = "{call " + sqlText + " (" + paramPlace + ") }";
			}
		} else {
			callText = "{? = call " + sqlText + " (" + paramPlace + ") }";
			// Slot 1 holds the return value, so the cursor's parameters start at 2.
			paramIndex = 2;
		}

		callStatement = connection.prepareCall(callText);
		if (!isPlainProcedure) {
			callStatement.registerOutParameter(1, Types.VARCHAR);
		}
		try {
			if (queryTimeout > 0) {
				callStatement.setQueryTimeout(queryTimeout);
			}
			if (Logger.debugEnabled) {
				Logger.debug("set QueryTimeout:" + queryTimeout + " seconds");
			}
		} catch (Exception err) {
			Logger.debug("set QueryTimeout error.");
		}

		String paramName = null;
		String paramValue = null;
		paramCursor.reset();
		while (!paramCursor.isEnd()) {
			paramName = paramCursor.getParamName();
			paramValue = paramCursor.getValue();
			paramType = paramCursor.getType();
			if ((paramType == 2) || (paramType == 3)) {
				callStatement.registerOutParameter(paramIndex, Types.VARCHAR);
			}
			if ((paramType == 1) || (paramType == 2)) {
				if (paramName.startsWith("YD_ProcedureParamValue_")) {
					callStatement.setString(paramIndex, paramValue);
				} else {
					callStatement.setString(paramIndex, getParamValue(paramName));
				}
			}
			// Type-4 entries skip the index, keeping it in step with the placeholders counted
			// above.
			if ((paramType >= 1) && (paramType <= 3)) {
				paramIndex++;
			}
			paramCursor.moveNext();
		}
		// A false return means the first result is an update count. The loop then skips update
		// counts until it finds a result set, or until getMoreResults is false and getUpdateCount
		// is -1, which leaves resultSet null.
		if (callStatement.execute()) {
			resultSet = callStatement.getResultSet();
		} else {
			while (true) {
				resultSet = callStatement.getResultSet();
				if (resultSet != null) {
					break;
				}
				if (callStatement.getMoreResults() == false) {
					if (callStatement.getUpdateCount() == -1) {
						break;
					}
				}
			}
		}
		return resultSet;
	}

	protected ResultSet executeUpdate() throws Exception { 
		if (procedureMode) {
			return executeUpdateImpl();
		} else {
			return executeStatement();
		}
	}

	private ResultSet executeUpdateImpl() throws Exception { 
		return executeCallImpl();
	}

	protected ResultSet executeQueryCall() throws Exception {
		if (procedureMode) {
			return executeQueryCallImpl();
		} else {
			return executeStatement();
		}
	}

	private ResultSet executeQueryCallImpl() throws Exception { 
		return executeCallImpl();
	}

	protected ResultSet executeBatch() throws Exception {
		if (procedureMode) {
			return executeBatchImpl();  
		} else {
			return executeStatement();
		}
	}

	private ResultSet executeBatchImpl() throws Exception {
		// Unlike executeCallImpl, sqlText is not checked for a ";" suffix here.
		boolean isPlainProcedure = true;
		String callText = null;
		String paramPlace = null;
		int paramType = -1;
		int paramIndex = 1;
		paramCursor.reset();
		while (!paramCursor.isEnd()) {
			paramType = paramCursor.getType();
			if (paramType != 4) {
				if (paramPlace == null) {
					paramPlace = "?";
				} else {
					paramPlace = paramPlace + ",?";
				}
			}
			paramCursor.moveNext();
		}
		if (paramPlace == null) {
			paramPlace = "";
		}
		/** 存储过程: 使用callable执行 */
		if (isPlainProcedure) {
			callText = "{call " + sqlText + " (" + paramPlace + ") }";
		} else {
			callText = "{? = call " + sqlText + " (" + paramPlace + ") }";
		}
		callStatement = connection.prepareCall(callText);
		try {
			if (queryTimeout > 0) {
				callStatement.setQueryTimeout(queryTimeout);
			}
			if (Logger.debugEnabled) {
				Logger.debug("set QueryTimeout:" + queryTimeout + " seconds");
			}
		} catch (Exception err) {
			Logger.debug("set QueryTimeout error.");
		}
		String paramName = null;
		String paramValue = null;
		paramCursor.reset();
		while (!paramCursor.isEnd()) {
			paramName = paramCursor.getParamName();
			paramValue = paramCursor.getValue();
			paramType = paramCursor.getType();
			// Output and in-out parameters are registered as VARCHAR.
			if ((paramType == 2) || (paramType == 3)) {
				callStatement.registerOutParameter(paramIndex, Types.VARCHAR);
			}
			if ((paramType == 1) || (paramType == 2)) {
				if (paramName.startsWith("YD_ProcedureParamValue_")) {
					callStatement.setString(paramIndex, paramValue);
				} else {
					callStatement.setString(paramIndex, getParamValue(paramName));
				}
			}
			if ((paramType >= 1) && (paramType <= 3)) {
				paramIndex++;
			}
			paramCursor.moveNext();
		}
		// Only a result set returned first is read; an update count leaves the field unchanged.
		if (callStatement.execute()) {
			resultSet = callStatement.getResultSet();
		}
		return resultSet;
	}

	protected void close() {
		// Closes the result set and then each statement in one try block. Errors are swallowed so
		// close() never throws.
		try {
			if (resultSet != null) {
				resultSet.close();
			}
			if (callStatement != null) {
				callStatement.close();
			}
			if (statement != null) {
				statement.close();
			}
		} catch (Exception err) {
		}
	}

	/**
	 * Takes effect at the next getConvertedSql call. Null for either name changes which recoding
	 * branch runs there.
	 */
	protected void setCharsets(String fromCharSet, String toCharSet) {
		fromCharset = fromCharSet;
		toCharset = toCharSet;
	}

}
