package com.calvitro.database.procedure;

import com.calvitro.maxreport.util.SqlTranslator;
import com.calvitro.maxreport.project.ParamList;
import com.calvitro.maxreport.log.LogWriter;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class ProcedureCaller {

	protected SysReportsParamsFace reportParams = null;

	protected ParamList paramList = null;

	protected Connection connection = null;

	protected String procedureName = null;

	protected boolean reportMode = false;

	protected int queryTimeout = 0;

	private CallableStatement callableStatement = null;

	private PreparedStatement preparedStatement = null;

	private ResultSet resultSet = null;

	private String sql = null;

	public String originalSql = null;

	private String beginMarker = null;

	private String endMarker = null;

	/**
	 * Each CR (13) and LF (10) byte becomes a space (32), and every byte is printed before and
	 * after. Bytes use the platform default charset. Null or empty input gives "".
	 */
	private String replaceLineBreaks(String text) {
		if (text != null && text.length() > 0) {
			byte[] bytes = text.getBytes();
			for (int i = 0; i < bytes.length; i++) {
				System.out.print("[" + bytes[i] + "]");
				if (bytes[i] == 13)
					bytes[i] = 32;
				if (bytes[i] == 10)
					bytes[i] = 32;
				System.out.print("<" + bytes[i] + ">");
			}
			return new String(bytes);
		}
		return "";
	}

	/**
	 * The order matters. The original text is saved before translation, and the returned text
	 * keeps its line breaks while the stored SQL has them turned into spaces. In report mode the
	 * translation starts from an empty string.
	 */
	protected String prepareSql() {
		if (this.reportMode) {
			this.sql = "";
		} else {
			this.sql = expandParams();
		}
		this.originalSql = this.sql;
		this.sql = SqlTranslator.CodeTran(this.sql, this.beginMarker,
				this.endMarker);
		String translated = this.sql;
		this.sql = replaceLineBreaks(this.sql);
		return translated;
	}

	private ResultSet executeQuery() throws Exception {
		this.preparedStatement = this.connection.prepareStatement(this.sql);
		System.out.println("<<<<<<<\ufffd\ufffd\u02b5\ufffd\ufffdSQL<<<" + this.sql + ">>>>>>>>>>");
		// A timeout that cannot be set is only logged and the statement still runs. A value of
		// zero or less leaves the driver default.
		try {
			if (this.queryTimeout > 0) {
				this.preparedStatement.setQueryTimeout(this.queryTimeout);
			}
			if (LogWriter.levelVerboseEnabled)
				LogWriter.logMessage("set QueryTimeout:" + this.queryTimeout
						+ " seconds");
		} catch (Exception e) {
			LogWriter.logMessage("set QueryTimeout error:" + e);
		}
		this.preparedStatement.execute();
		// The result is null when the statement produced an update count rather than rows.
		this.resultSet = this.preparedStatement.getResultSet();
		return this.resultSet;
	}

	protected ResultSet executeProcedure() throws Exception {
		if (this.reportMode)
			return callProcedureWithCursor();
		return executeQuery();
	}

	/**
	 * Any type 4 entry switches to the "{? =" form without adding a placeholder. The second loop
	 * still gives every entry, type 4 included, its own index in list order.
	 */
	private ResultSet callProcedureWithCursor() throws Exception {
		// type code used to register the cursor out parameter
		int cursorType = -10;
		String placeholders = null;
		String callSql = null;
		boolean plainCall = true;
		int paramType = -1;
		this.paramList.reset();
		while (!this.paramList.atEnd()) {
			paramType = this.paramList.getType();
			if (paramType == 4) {
				plainCall = false;
			} else if (placeholders == null) {
				placeholders = "?";
			} else {
				placeholders = placeholders + ",?";
			}
			this.paramList.next();
		}
		if (placeholders == null)
			placeholders = "";
		if (plainCall) {
			callSql = "{call " + this.procedureName + " (" + placeholders + ") }";
		} else {
			callSql = "{? = call " + this.procedureName + " (" + placeholders + ") }";
		}
		this.callableStatement = this.connection.prepareCall(callSql);
		try {
			if (this.queryTimeout > 0) {
				this.callableStatement.setQueryTimeout(this.queryTimeout);
			}
			if (LogWriter.levelVerboseEnabled)
				LogWriter.logMessage("set QueryTimeout:" + this.queryTimeout
						+ " seconds");
		} catch (Exception e) {
			LogWriter.logMessage("set QueryTimeout error.");
		}
		int paramIndex = 1;
		int cursorIndex = 1;
		this.paramList.reset();
		while (!this.paramList.atEnd()) {
			String paramName = this.paramList.getName();
			String paramValue = this.paramList.getValue();
			paramType = this.paramList.getType();
			// Every entry except type 1 is registered as an output. The last one flagged as out
			// becomes the cursor whose object is returned, and index 1 is used if none is flagged.
			if (paramType != 1)
				if (this.paramList.isOut()) {
					this.callableStatement.registerOutParameter(paramIndex, cursorType);
					cursorIndex = paramIndex;
				} else {
					this.callableStatement.registerOutParameter(paramIndex, 12);
				}
			if ((paramType == 1) || (paramType == 2))
				if (paramName.startsWith("YD_ProcedureParamValue_")) {
					this.callableStatement.setString(paramIndex, paramValue);
				} else {
					this.callableStatement.setString(paramIndex, getParamValue(paramName));
				}
			paramIndex++;
			this.paramList.next();
		}
		this.callableStatement.execute();
		this.resultSet = ((ResultSet) this.callableStatement.getObject(cursorIndex));
		return this.resultSet;
	}

	protected ResultSet executeProcedureWithOutput() throws Exception {
		if (this.reportMode)
			return executeProcedureOut();
		return executeQuery();
	}

	private ResultSet executeProcedureOut() throws Exception {
		return callStoredProcedure();
	}

	protected ResultSet executeFunction() throws Exception {
		if (this.reportMode)
			return callFunctionOut();
		return executeQuery();
	}

	private ResultSet callFunctionOut() throws Exception {
		return callStoredProcedure();
	}

	protected ResultSet executeFunctionWithOutput() throws Exception {
		if (this.reportMode)
			return callStoredProcedure();
		return executeQuery();
	}

	/**
	 * Procedure name "p;0" or "p;-1" selects the "{? = call ...}" form, "p;1" the plain form, and
	 * a suffix that does not parse keeps the plain form. The name, suffix included, goes into the
	 * call text unchanged.
	 */
	private ResultSet callStoredProcedure() throws Exception {
		String callSql = null;
		boolean plainCall = true;
		// a numeric suffix after ';' decides whether the plain call form is used
		int separator = this.procedureName.indexOf(";");
		if (separator > 0) {
			String suffix = this.procedureName.substring(separator + 1);
			try {
				plainCall = Integer.parseInt(suffix) > 0;
			} catch (Exception e) {
			}
		}
		String placeholders = null;
		int paramType = -1;
		this.paramList.reset();
		while (!this.paramList.atEnd()) {
			paramType = this.paramList.getType();
			if (paramType != 4) {
				if (placeholders == null) {
					placeholders = "?";
				} else {
					placeholders = placeholders + ",?";
				}
			}
			this.paramList.next();
		}
		if (placeholders == null)
			placeholders = "";
		if (plainCall) {
			callSql = "{call " + this.procedureName + " (" + placeholders + ") }";
		} else {
			callSql = "{? = call " + this.procedureName + " (" + placeholders + ") }";
		}
		this.callableStatement = this.connection.prepareCall(callSql);
		try {
			if (this.queryTimeout > 0) {
				this.callableStatement.setQueryTimeout(this.queryTimeout);
			}
			if (LogWriter.levelVerboseEnabled)
				LogWriter.logMessage("set QueryTimeout:" + this.queryTimeout
						+ " seconds");
		} catch (Exception e) {
			LogWriter.logMessage("set QueryTimeout error.");
		}
		// In the "{? =" form index 1 is the return value, so list parameters start at index 2.
		int paramIndex = 1;
		if (!plainCall) {
			this.callableStatement.registerOutParameter(paramIndex, 12);
			paramIndex++;
		}
		this.paramList.reset();
		while (!this.paramList.atEnd()) {
			String paramName = this.paramList.getName();
			String paramValue = this.paramList.getValue();
			paramType = this.paramList.getType();
			if ((paramType == 2) || (paramType == 3)) {
				this.callableStatement.registerOutParameter(paramIndex, 12);
			}
			if ((paramType == 1) || (paramType == 2)) {
				if (paramName.startsWith("YD_ProcedureParamValue_"))
					this.callableStatement.setString(paramIndex, paramValue);
				else {
					this.callableStatement.setString(paramIndex, getParamValue(paramName));
				}
			}
			// Type 4 entries get no placeholder and no index. Types 1 to 3 each take one slot, in
			// list order, so the placeholder count and the indexes stay in step.
			if ((paramType >= 1) && (paramType <= 3))
				paramIndex++;
			this.paramList.next();
		}
		// When execute reports no result set, the field keeps whatever it held before, which may
		// be null.
		if (this.callableStatement.execute()) {
			this.resultSet = this.callableStatement.getResultSet();
		}
		return this.resultSet;
	}

	protected ResultSet executeProcedureWithOutputs() throws Exception {
		if (this.reportMode)
			return callProcedureRef();
		return executeQuery();
	}

	private ResultSet callProcedureRef() throws Exception {
		return callStoredProcedure();
	}

	protected ResultSet executeProcedureWithCursor() throws Exception {
		if (this.reportMode)
			return callProcedureCursor();
		return executeQuery();
	}

	private ResultSet callProcedureCursor() throws Exception {
		return callStoredProcedure();
	}

	protected ResultSet executeFunctionWithCursor() throws Exception {
		if (this.reportMode)
			return callFunction();
		return executeQuery();
	}

	private ResultSet callFunction() throws Exception {
		boolean plainCall = true;
		String placeholders = null;
		int paramType = -1;
		this.paramList.reset();
		while (!this.paramList.atEnd()) {
			paramType = this.paramList.getType();
			if (paramType != 4) {
				if (placeholders == null) {
					placeholders = "?";
				} else {
					placeholders = placeholders + ",?";
				}
			}
			this.paramList.next();
		}
		if (placeholders == null)
			placeholders = "";
		String callSql = null;
		if (plainCall) {
			callSql = "{call " + this.procedureName + " (" + placeholders + ") }";
		} else {
			callSql = "{? = call " + this.procedureName + " (" + placeholders + ") }";
		}
		this.callableStatement = this.connection.prepareCall(callSql);
		try {
			if (this.queryTimeout > 0) {
				this.callableStatement.setQueryTimeout(this.queryTimeout);
			}
			if (LogWriter.levelVerboseEnabled)
				LogWriter.logMessage("set QueryTimeout:" + this.queryTimeout
						+ " seconds");
		} catch (Exception e) {
			LogWriter.logMessage("set QueryTimeout error.");
		}
		int paramIndex = 1;
		this.paramList.reset();
		while (!this.paramList.atEnd()) {
			String paramName = this.paramList.getName();
			String paramValue = this.paramList.getValue();
			paramType = this.paramList.getType();
			if ((paramType == 2) || (paramType == 3)) {
				this.callableStatement.registerOutParameter(paramIndex, 12);
			}
			if ((paramType == 1) || (paramType == 2))
				if (paramName.startsWith("YD_ProcedureParamValue_")) {
					this.callableStatement.setString(paramIndex, paramValue);
				} else {
					this.callableStatement.setString(paramIndex, getParamValue(paramName));
				}
			if ((paramType >= 1) && (paramType <= 3))
				paramIndex++;
			this.paramList.next();
		}
		if (this.callableStatement.execute()) {
			this.resultSet = this.callableStatement.getResultSet();
		}
		return this.resultSet;
	}

	protected void close() {
		try {
			// Closed in order: the result set first, then the statements. Exceptions are
			// swallowed.
			if (this.resultSet != null) {
				this.resultSet.close();
			}
			if (this.callableStatement != null) {
				this.callableStatement.close();
			}
			if (this.preparedStatement != null) {
				this.preparedStatement.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Text between parameters is copied as is and each parameter is replaced by its resolved
	 * value. The segment appended after the loop keeps the text that follows the last parameter.
	 */
	private String expandParams() {
		StringBuffer result = new StringBuffer("");
		StringBuffer remaining = new StringBuffer(this.procedureName);
		StringBuffer segment = new StringBuffer();
		String paramName = null;
		while ((paramName = SqlTranslator.nextParam(remaining,
				segment)) != null) {
			result.append(segment);
			result.append(getParamValue(paramName));
		}
		result.append(segment);
		return result.toString();
	}

	/**
	 * An unresolved name stays in the SQL as a bind-style marker. For example, "dept" with no
	 * report parameters or no value gives ":dept".
	 */
	private String getParamValue(String paramName) {
		String placeholder = ":" + paramName;
		if (this.reportParams == null)
			return placeholder;
		String value = this.reportParams.getParamValue(paramName,
				true);
		if (value == null)
			return placeholder;
		return value;
	}

	/**
	 * These markers are passed to the translator in prepareSql, so set them before that call.
	 */
	protected void setMarkers(String beginMarker, String endMarker) {
		this.beginMarker = beginMarker;
		this.endMarker = endMarker;
	}

}
