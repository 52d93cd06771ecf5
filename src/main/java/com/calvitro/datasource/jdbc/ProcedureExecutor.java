/*
 * Runs either a plain SQL statement built from procName by substituting named parameter values, or
 * a JDBC stored-procedure call whose placeholders come from the entries in paramList. Before
 * executeQuery runs, translateSql must fill the sql field, because executeQuery reads that field
 * and nothing else. The call methods build their own call text from procName and bind each entry
 * by position. Every statement and result set is kept in a field, and close releases them
 * together. Parameter values are looked up in params through getParamValue, which falls back to
 * ":name" when no value is found.
 */
package com.calvitro.datasource.jdbc;

import com.calvitro.datasource.log.DebugLog;
import com.calvitro.datasource.param.ParamCursor;
import com.calvitro.core.common.CodeTranslator;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ProcedureExecutor {

	protected SysReportsParamsFace params = null;
	protected ParamCursor paramList = null;
	protected Connection connection = null;

	protected String procName = null;
	protected boolean procedureMode = false;

	// 执行超时设置(单位:秒), 如果小于1则不设置
	protected int queryTimeout = 0;

	private CallableStatement callableStatement = null;
	private PreparedStatement preparedStatement = null;
	private ResultSet resultSet = null;

	private String sql = null;
	/**
	 * Holds the statement after parameter expansion but before code translation and line-break
	 * replacement. translateSql sets it.
	 */
	public String rawSql = null;

	// 代码转换(from&to)
	private String codeFrom = null;
	private String codeTo = null;

	// 替换换行符
	private String replaceLineBreaks(String source) {
		if (source != null && source.length() > 0) {
			// Text is encoded with the platform default charset and decoded back with it. Each CR
			// (13) and LF (10) byte becomes a space (32), so "a\r\nb" becomes "a  b" with two
			// spaces.
			byte[] buffer = source.getBytes();
			for (int ii = 0; ii < buffer.length; ii++) {
				if (buffer[ii] == 13)
					buffer[ii] = 32;
				if (buffer[ii] == 10)
					buffer[ii] = 32;
			}
			return new String(buffer);
		} else {
			// Both null and empty input give "".
			return "";
		}
	}

	/**
	 * 生成执行语句.
	 * 步骤：
	 * 	1.非procedureMode时展开procName中的命名参数，procedureMode时为空串
	 *  2.转码
	 *  3.回车符和换行符替换为空格
	 * 返回替换换行符之前的语句.
	 */
	protected String translateSql() {
		if (procedureMode) {
			// In procedure mode no SQL text is needed, because the call methods build their own
			// call text from procName.
			sql = "";
		} else {
			sql = expandParamValues();
		}
		rawSql = sql;
		sql = CodeTranslator.CodeTran(sql, codeFrom, codeTo);
		// The returned text has been translated but keeps its line breaks, while the sql field
		// that actually runs is flattened to one line.
		String ret = sql;
		sql = replaceLineBreaks(sql);
		return ret;
	}

	// 执行普通SQL语句
	private ResultSet executeQuery() throws Exception {
		// Depends on translateSql having already set sql.
		preparedStatement = connection.prepareStatement(sql);

		// 执行超时设置(单位:秒), 如果小于1则不设置
		try {
			if (queryTimeout > 0)
				preparedStatement.setQueryTimeout(queryTimeout);
			if (DebugLog.enabled)
				DebugLog.log("set QueryTimeout:" + queryTimeout + " seconds");
		} catch (Exception ex) {
			// If setting the timeout fails, the failure is only logged and the statement runs
			// without a timeout.
			DebugLog.log("set QueryTimeout error:" + ex);
		}

		preparedStatement.execute();
		// By JDBC rules this is null when the first result is an update count rather than rows.
		resultSet = preparedStatement.getResultSet();
		return resultSet;
	}

	// 执行CallWithOut
	protected ResultSet executeCallWithOut() throws Exception {
		if (procedureMode)
			return callWithOutParams();
		else
			return executeQuery();
	}

	// 参数类型: 1输入, 2输入输出, 3输出, 4返回值
	private ResultSet callWithOutParams() throws Exception {
		// 输出参数注册的JDBC类型
		int returnType = -10;

		String listParams = null;
		boolean executeProcedure = true;
		int type = -1;

		// The first pass counts placeholders. A type 4 entry adds none but switches to the return
		// form: types 1, 3, 4 give "{? = call p (?,?) }".
		paramList.reset();
		while (!paramList.isEof()) {
			type = paramList.getType();
			if (type == 4) {
				executeProcedure = false;
			} else {
				if (listParams == null)
					listParams = "?";
				else
					listParams = listParams + ",?";
			}
			paramList.next();
		}

		if (listParams == null)
			listParams = "";

		String sqlStr = null;
		if (executeProcedure)
			sqlStr = "{call " + procName + " (" + listParams + ") }";
		else
			sqlStr = "{? = call " + procName + " (" + listParams + ") }";

		callableStatement = connection.prepareCall(sqlStr);

		// 执行超时设置(单位:秒)
		try {
			if (queryTimeout > 0)
				callableStatement.setQueryTimeout(queryTimeout);

			if (DebugLog.enabled)
				DebugLog.log("set QueryTimeout:" + queryTimeout + " seconds");
		} catch (Exception ex) {
			DebugLog.log("set QueryTimeout error.");
		}

		// number advances once for every entry, whatever its type, including type 4.
		int number = 1;
		int outNumber = 1;
		paramList.reset();
		while (!paramList.isEof()) {
			String name = paramList.getName();
			String ss = paramList.getValue();
			type = paramList.getType();
			// Every entry that is not input-only is registered as an output. The isOut entry gets
			// returnType and its position is remembered; the others get VARCHAR.
			if (type != 1) {
				if (paramList.isOut()) {// 输出参数
					callableStatement.registerOutParameter(number, returnType);
					outNumber = number;
				} else {
					callableStatement.registerOutParameter(number,
							java.sql.Types.VARCHAR);
				}

			}
			if (type == 1 || type == 2) {
				// Names with this prefix bind the cursor's own value directly. Any other name is
				// resolved through getParamValue.
				if (name.startsWith("YD_ProcedureParamValue_")) {
					callableStatement.setString(number, ss);
				} else {
					callableStatement.setString(number, getParamValue(name));
				}
			}

			number++;
			paramList.next();
		}

		callableStatement.execute();
		// If no entry is flagged isOut, outNumber stays 1 and position 1 is read.
		resultSet = (ResultSet) callableStatement.getObject(outNumber);
		return resultSet;
	}

	// 执行CallWithParams
	protected ResultSet executeCallWithParams() throws Exception {
		if (procedureMode)
			return runCallWithParams();
		else
			return executeQuery();
	}

	private ResultSet runCallWithParams() throws Exception {
		return runCall();
	}

	// 执行NamedCall
	protected ResultSet executeNamedCall() throws Exception {
		if (procedureMode)
			return runNamedCall();
		else
			return executeQuery();
	}

	private ResultSet runNamedCall() throws Exception {
		return runCall();
	}

	// 执行OrCall
	protected ResultSet executeOrCall() throws Exception {
		if (procedureMode)
			return runCall();
		else
			return executeQuery();
	}

	// 参数类型: 1输入, 2输入输出, 3输出, 4返回值
	private ResultSet runCall() throws Exception {
		boolean executeProcedure = true;
		// A numeric suffix after ";" picks the form: a positive number gives a plain call, while
		// zero or a negative number gives "{? = call ...}". A non-numeric suffix, or a ";" at
		// index 0, keeps the plain call. The suffix stays in the call text, so "p;0" becomes "{? =
		// call p;0 (?) }".
		int index = procName.indexOf(";");
		if (index > 0) {
			String value = procName.substring(index + 1);
			try {
				if (Integer.parseInt(value) > 0)
					executeProcedure = true;
				else
					executeProcedure = false;
			} catch (Exception ex) {
			}
		}

		String listParams = null;
		int type = -1;

		paramList.reset();
		while (!paramList.isEof()) {
			type = paramList.getType();
			// Here a type 4 entry only skips its placeholder and does not change the form.
			if (type != 4) {
				if (listParams == null)
					listParams = "?";
				else
					listParams = listParams + ",?";
			}
			paramList.next();
		}

		if (listParams == null)
			listParams = "";

		String sqlStr = null;
		if (executeProcedure) {
			//如果没有参数值，省略括弧
			if(listParams==""){
				sqlStr = "{call " + procName + " }";
			}else{
				sqlStr = "{call " + procName + " (" + listParams + ") }";
			}
		} else {
			sqlStr = "{? = call " + procName + " (" + listParams + ") }";
		}

		callableStatement = connection.prepareCall(sqlStr);
		// 执行超时设置(单位:秒)
		try {
			if (queryTimeout > 0)
				callableStatement.setQueryTimeout(queryTimeout);

			if (DebugLog.enabled)
				DebugLog.log("set QueryTimeout:" + queryTimeout + " seconds");
		} catch (Exception ex) {
			DebugLog.log("set QueryTimeout error.");
		}

		int number = 1;
		// In the return form, index 1 is the leading return placeholder registered as VARCHAR, so
		// the entries bind from index 2 onward.
		if (!executeProcedure)
			callableStatement.registerOutParameter(number++,
					java.sql.Types.VARCHAR);
		paramList.reset();
		while (!paramList.isEof()) {
			String name = paramList.getName();
			String ss = paramList.getValue();
			type = paramList.getType();
			if (type == 2
					|| type == 3) {
				callableStatement.registerOutParameter(number,
						java.sql.Types.VARCHAR);
			}
			if (type == 1 || type == 2) {
				if (name.startsWith("YD_ProcedureParamValue_")) {
					callableStatement.setString(number, ss);
				} else {
					callableStatement.setString(number, getParamValue(name));
				}
			}

			// Only types 1 to 3 use up an index, which matches the placeholders counted in the
			// first pass.
			if (type >= 1 && type <= 3)
				number++;
			paramList.next();
		}

		// If the first result is not a result set, the field keeps whatever value it held before.
		if (callableStatement.execute())
			resultSet = callableStatement.getResultSet();
		return resultSet;
	}

	// 执行CallWithArgs
	protected ResultSet executeCallWithArgs() throws Exception {
		if (procedureMode)
			return runCallWithArgs();
		else
			return executeQuery();
	}

	private ResultSet runCallWithArgs() throws Exception {
		return runCall();
	}

	// 执行CallWithList
	protected ResultSet executeCallWithList() throws Exception {
		if (procedureMode)
			return runCallWithList();
		else
			return executeQuery();
	}

	private ResultSet runCallWithList() throws Exception {
		return runCall();
	}

	// 执行CallSimple
	protected ResultSet executeCallSimple() throws Exception {
		if (procedureMode)
			return runSimpleCall();
		else
			return executeQuery();
	}

	private ResultSet runSimpleCall() throws Exception {
		// Works like runCall, but it never reads a suffix in procName and always uses the plain
		// form with parentheses, giving "{call p () }" when there are no parameters.
		String listParams = null;
		boolean executeProcedure = true;
		int type = -1;

		paramList.reset();
		while (!paramList.isEof()) {
			type = paramList.getType();
			if (type != 4) {
				if (listParams == null)
					listParams = "?";
				else
					listParams = listParams + ",?";
			}
			paramList.next();
		}

		if (listParams == null)
			listParams = "";

		String sqlStr = null;
		if (executeProcedure)
			sqlStr = "{call " + procName + " (" + listParams + ") }";
		else
			sqlStr = "{? = call " + procName + " (" + listParams + ") }";

		callableStatement = connection.prepareCall(sqlStr);
		// 执行超时设置(单位:秒)
		try {
			if (queryTimeout > 0)
				callableStatement.setQueryTimeout(queryTimeout);

			if (DebugLog.enabled)
				DebugLog.log("set QueryTimeout:" + queryTimeout + " seconds");
		} catch (Exception ex) {
			DebugLog.log("set QueryTimeout error.");
		}

		int number = 1;
		paramList.reset();
		while (!paramList.isEof()) {
			String name = paramList.getName();
			String ss = paramList.getValue();
			type = paramList.getType();
			if (type == 2
					|| type == 3) {
				callableStatement.registerOutParameter(number,
						java.sql.Types.VARCHAR);
			}
			if (type == 1 || type == 2) {
				if (name.startsWith("YD_ProcedureParamValue_")) {
					callableStatement.setString(number, ss);
				} else {
					callableStatement.setString(number, getParamValue(name));
				}
			}

			if (type >= 1 && type <= 3)
				number++;
			paramList.next();
		}

		if (callableStatement.execute())
			resultSet = callableStatement.getResultSet();
		return resultSet;
	}

	protected void close() {
		// Closes the result set, then the callable statement, then the prepared statement. An
		// exception from one close skips the rest and is swallowed, and the fields keep their
		// references.
		try {
			if (resultSet != null)
				resultSet.close();
			if (callableStatement != null)
				callableStatement.close();
			if (preparedStatement != null)
				preparedStatement.close();
		} catch (Exception ex) {
		}
	}

	// 展开procName中的命名参数，生成sql语句
	private String expandParamValues() {
		StringBuffer sb = new StringBuffer("");
		StringBuffer src = new StringBuffer(procName);
		StringBuffer lit = new StringBuffer();
		String val = null;
		// For each name that nextParamName returns, the text in lit is appended and then the
		// name's resolved value. After the loop ends, lit is appended once more.
		while ((val = CodeTranslator.nextParamName(src, lit)) != null) {
			sb.append(lit);
			sb.append(getParamValue(val));
		}
		sb.append(lit);
		return sb.toString();
	}

	private String getParamValue(String paramName) {
		// A name with no value stays as a placeholder, so "dept" becomes ":dept".
		String rawValue = ":" + paramName;
		if (params == null)
			return rawValue;
		String ret = params.getParamValue(paramName, true);
		return (ret == null) ? rawValue : ret;
	}

	// 设置编码转换参数
	protected void setCodeTranslation(String from, String to) {
		// These values are read by CodeTranslator.CodeTran in translateSql, so they must be set
		// before translateSql runs to have any effect.
		codeFrom = from;
		codeTo = to;
	}
}
