package com.calvitro.procedure.call;

import com.calvitro.project.settings.DataSourceDefinition;
import com.calvitro.procedure.util.CharsetConverter;
import com.calvitro.procedure.log.Logger;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

/**
 * Runs a report procedure either as a callable statement or as a prepared statement of expanded
 * SQL, chosen by useCallable. Holds one statement and result set at a time until close.
 */
public class ProcedureExecutor {
   protected SysReportsParamsFace           reportParams      = null;   
   protected DataSourceDefinition           paramCursor       = null;
   protected Connection                     connection        = null;   
   protected String                         procedureName     = null;
   protected boolean                        useCallable       = false;
   protected int                            queryTimeout      = 0;
   private CallableStatement                callStatement     = null;
   private PreparedStatement                preparedStatement = null; 
   private ResultSet                        resultSet         = null;      
   private String                           sql               = null;
   public  String                           originalSql       = null;
   private String                           sourceCharset     = null;
   private String                           targetCharset     = null;
   
   private String stripLineBreaks(String input) {
       String result = "";
       if (input == null || input.length() <= 0)
           return result;
       // Works on bytes in the platform default charset, replacing each CR or LF with a space. The
       // count is kept, so "a\r\nb" becomes "a  b".
       byte bytes[] = input.getBytes();
       for (int j = 0; j < bytes.length; j++) {
           if (bytes[j] == 13)
               bytes[j] = 32;
           if (bytes[j] == 10)
               bytes[j] = 32;
       }
       result = new String(bytes);
       return result;
   }
   
   protected String translateSql() {
		// In callable mode there is no SQL text; the call is built from procedureName at execution
		// time.
		if (useCallable)
			sql = "";
		else
			sql = expandParams();
		originalSql = sql;
		sql = CharsetConverter.CodeTran(sql, sourceCharset, targetCharset);
		// Returns the charset-converted text with line breaks kept. The field sql keeps the
		// stripped form, and originalSql keeps the text before conversion.
		String sql1 = sql;
		sql = stripLineBreaks(sql);
		return sql1;
   }
   
   private ResultSet executePrepared() throws Exception {
	   preparedStatement = connection.prepareStatement(sql);
       // A failure to set the timeout is only logged; execution continues. A timeout of 0 or less
       // leaves the driver default.
       try {
           if (queryTimeout > 0) {
               preparedStatement.setQueryTimeout(queryTimeout);
           }
           if (Logger.debug) {
        	   Logger.log((new StringBuffer()).append("set QueryTimeout:").append(queryTimeout).append(" seconds").toString());
           }
       }
       catch (Exception e) {
    	   Logger.log((new StringBuffer()).append("set QueryTimeout error:").append(e).toString());
       }       
       preparedStatement.execute();
       // Null when the first result is an update count.
       resultSet = preparedStatement.getResultSet();       
	   return resultSet;
   }   
   
   protected ResultSet executeFunction() throws Exception {
		if (useCallable)
			resultSet = runFunctionWithOutput();
		else
			resultSet = executePrepared();
		return resultSet;
   }

   private ResultSet runFunctionWithOutput() throws Exception {
		boolean plainCall = true;
		// SQL type registered for the cursor parameter that returns the result set
		int retType = -10;
		String vars = null;
		int outIndex = 1;
		int outParamIdx = 1;
		int paramType = -1;
		String cmd = null;
		
		paramCursor.moveFirst();
		for (; !paramCursor.isEof(); paramCursor.moveNext()) {
			paramType = paramCursor.getParamType();
			// A type 4 row switches to the "{? = call" form and adds no "?" to the argument list.
			if (paramType == 4) {
				plainCall = false;
			} else if (vars == null) {
				vars = "?";
			} else {
				vars = (new StringBuffer()).append(vars).append(",?").toString();
			}
		}

		if (vars == null)
			vars = "";
		if (plainCall)
			cmd = (new StringBuffer()).append("{call ").append(procedureName).append(" (").append(vars).append(") }").toString();
		else
			cmd = (new StringBuffer()).append("{? = call ").append(procedureName).append(" (").append(vars).append(") }").toString();

		callStatement = connection.prepareCall(cmd);

        try {
            if (queryTimeout > 0) {
                callStatement.setQueryTimeout(queryTimeout);
            }
     	   if(Logger.debug){
     		  Logger.log((new StringBuffer()).append("set QueryTimeout:").append(queryTimeout).append(" seconds").toString());
     	   }
        }
        catch (Exception e) {
     	   Logger.log("set QueryTimeout error.");
        }

		// Every row, type 4 included, takes the next index. So rows must be ordered to match the
		// placeholders, with the return slot first.
		paramCursor.moveFirst();
		while (!paramCursor.isEof()) {
			String pname = paramCursor.getParamName();
			String pvalue = paramCursor.getParamValue();
			paramType = paramCursor.getParamType();
			if (paramType != 1) {
				if (paramCursor.isCursor()) {
					callStatement.registerOutParameter(outParamIdx, retType);
					outIndex = outParamIdx;
				} else {
					callStatement.registerOutParameter(outParamIdx, Types.VARCHAR);
				}
			}
			if (paramType == 1 || paramType == 2) {
				// Names with this prefix bind the row's own value; any other name is looked up in
				// the report parameters.
				if (pname.startsWith("YD_ProcedureParamValue_"))
					callStatement.setString(outParamIdx, pvalue);
				else
					callStatement.setString(outParamIdx, getParamValue(pname));
			}
			outParamIdx++;
			paramCursor.moveNext();
		}

		callStatement.execute();
		// Reads the index of the last cursor row. If no row is a cursor, index 1 is read.
		resultSet = (ResultSet) callStatement.getObject(outIndex);
		return resultSet;
	}

	/**
	 * All execute* variants use executePrepared when useCallable is false. When it is true, all
	 * except executeFunction reach runProcedure or runFunctionCall.
	 */
	protected ResultSet executeProcedure() throws Exception {
		if (useCallable)
			return runProcedureCall();
		else
			return executePrepared();
	}

	private ResultSet runProcedureCall() throws Exception {
		return runProcedure();
	}

	protected ResultSet executeProcedureDirect() throws Exception {
		if (useCallable)
			return runProcedureCallSimple();
		else
			return executePrepared();
	}

	protected ResultSet executeStoredProcedure() throws Exception {
		if (useCallable)
			return runProcedure();
		else
			return executePrepared();
	}

	private ResultSet runProcedureCallAlt() throws Exception {
		return runProcedure();
	}

	protected ResultSet executeCallStatement() throws Exception {
		if (useCallable)
			return runProcedureCallAlt();
		else
			return executePrepared();
	}

	private ResultSet runProcedureCallSimple() throws Exception {
		return runProcedure();
	}

	protected ResultSet executeProcedureQuery() throws Exception {
		if (useCallable)
			return runProcedureQuery();
		else
			return executePrepared();
	}

	private ResultSet runProcedureQuery() throws Exception {
		return runProcedure();
	}

	protected ResultSet executeFunctionStatement() throws Exception {
		if (useCallable)
			return runFunctionCall();
		else
			return executePrepared();
	}

	/**
	 * The name may end in ";n". A suffix that isn't a number keeps the plain "{call ...}" form.
	 * The whole name, suffix included, goes into the call text. For example, "p;0" with two inputs
	 * gives "{? = call p;0 (?,?) }".
	 */
	private ResultSet runProcedure() throws Exception {
		// a ";n" suffix with n <= 0 selects the "{? = call ...}" form
		boolean flag1 = true;
		int idx = procedureName.indexOf(";");
		if (idx>0){
			String countstr = procedureName.substring(idx + 1);
			try{
				Integer count = new Integer(countstr);
				if (count.intValue() > 0) {
					flag1 = true;
				} else {
					flag1 = false;
				}
			}catch(Exception e){
				flag1=true;
			}
		}
		
		String vars = null;
		int paramType = -1;
		paramCursor.moveFirst();
		for (; !paramCursor.isEof(); paramCursor.moveNext()) {
			paramType = paramCursor.getParamType();
			if (paramType != 4) {
				if (vars == null)
					vars = "?";
				else
					vars = (new StringBuffer()).append(vars).append(",?").toString();
			}
		}
		if (vars == null)
			vars = "";
		
		String cmd = null;
		if (flag1){
			// Reference comparison holds because vars was set to this same literal just above.
			// With no placeholders, the command has no parentheses, e.g. "{call p }".
			if (vars == "")
				cmd = (new StringBuffer()).append("{call ").append(procedureName).append(" }").toString();
			else
				cmd = (new StringBuffer()).append("{call ").append(procedureName).append(" (").append(vars).append(") }").toString();
		}
		else
			cmd = (new StringBuffer()).append("{? = call ").append(procedureName).append(" (").append(vars).append(") }").toString();
		
		callStatement = connection.prepareCall(cmd);
	       try {
	           if (queryTimeout > 0) {
	               callStatement.setQueryTimeout(queryTimeout);
	           }
	     	   if(Logger.debug){
	     		  Logger.log((new StringBuffer()).append("set QueryTimeout:").append(queryTimeout).append(" seconds").toString());
	     	   }
	        }
	        catch (Exception e) {
	     	   Logger.log("set QueryTimeout error.");
	        }
		int outParamIdx = 1;
		// In the "{? = call" form, index 1 holds the INTEGER return value, so parameters are bound
		// from index 2.
		if (!flag1) {
			callStatement.registerOutParameter(outParamIdx, Types.INTEGER);
			outParamIdx++;
		}
		paramCursor.moveFirst();
		while (!paramCursor.isEof()) {
			String pname = paramCursor.getParamName();
			String pvalue = paramCursor.getParamValue();
			paramType = paramCursor.getParamType();
			if (paramType == 2 || paramType == 3) {
				callStatement.registerOutParameter(outParamIdx, Types.VARCHAR);
			}
			if (paramType == 1 || paramType == 2) {
				if (pname.startsWith("YD_ProcedureParamValue_"))
					callStatement.setString(outParamIdx, pvalue);
				else
					callStatement.setString(outParamIdx, getParamValue(pname));
			}
			// Only types 1 to 3 take a placeholder index. Type 4 rows take none, matching the
			// placeholder count built above.
			if (paramType >= 1 && paramType <= 3) {
				outParamIdx++;
			}
			paramCursor.moveNext();
		}
		// execute() is true only when the first result is a result set. Otherwise the resultSet
		// field keeps whatever it held before.
		if (callStatement.execute())
			resultSet = callStatement.getResultSet();
		return resultSet;
	}

	private ResultSet runFunctionCall() throws Exception {
		// Never changed, so this method always uses the "{call name (...) }" form, with
		// parentheses even when empty.
		boolean flag1 = true;
		String vars = null;
		int paramType = -1;
		paramCursor.moveFirst();
		for (; !paramCursor.isEof(); paramCursor.moveNext()) {
			paramType = paramCursor.getParamType();
			if (paramType != 4) {
				if (vars == null)
					vars = "?";
				else
					vars = (new StringBuffer()).append(vars).append(",?").toString();
			}
		}
		if (vars == null)
			vars = "";
		
		String cmd = null;
		if (flag1)
			cmd = (new StringBuffer()).append("{call ").append(procedureName).append(" (").append(vars).append(") }").toString();
		else
			cmd = (new StringBuffer()).append("{? = call ").append(procedureName).append(" (").append(vars).append(") }").toString();
		callStatement = connection.prepareCall(cmd);
	       try {
	           if (queryTimeout > 0) {
	               callStatement.setQueryTimeout(queryTimeout);
	           }
	     	   if(Logger.debug){
	     		  Logger.log((new StringBuffer()).append("set QueryTimeout:").append(queryTimeout).append(" seconds").toString());
	     	   }
	        }
	        catch (Exception e) {
	     	   Logger.log("set QueryTimeout error.");
	        }		
		int outIndex = 1;
		paramCursor.moveFirst();
		while (!paramCursor.isEof()) {
			String pname = paramCursor.getParamName();
			String pvalue = paramCursor.getParamValue();
			paramType = paramCursor.getParamType();
			if (paramType == 2 || paramType == 3) {
				callStatement.registerOutParameter(outIndex, Types.VARCHAR);
			}
			if (paramType == 1 || paramType == 2) {
				if (pname.startsWith("YD_ProcedureParamValue_"))
					callStatement.setString(outIndex, pvalue);
				else
					callStatement.setString(outIndex, getParamValue(pname));
			}
			if (paramType >= 1 && paramType <= 3) {
				outIndex++;
			}
			paramCursor.moveNext();
		}
		if (callStatement.execute())
			resultSet = callStatement.getResultSet();
		return resultSet;
	}

   
   protected void close() {
       // The first close that throws skips the rest, and the exception is dropped.
       try {
           if (resultSet != null)
               resultSet.close();
           if (callStatement != null)
               callStatement.close();
           if (preparedStatement != null)
        	   preparedStatement.close();
       }
       catch (Exception ex) {
       }
   }
   
   private String expandParams() {
		StringBuffer noCallProcStrBuf = new StringBuffer("");
		StringBuffer parseStr = new StringBuffer(procedureName);
		StringBuffer sep = new StringBuffer();
		String varName = null;
		String varValue;
		while ((varName = CharsetConverter.nextParam(parseStr, sep)) != null) {
			noCallProcStrBuf.append(sep);
			// The value is written straight into the SQL text, not bound.
			varValue = getParamValue(varName);
			noCallProcStrBuf.append(varValue);
		}
		// The separator left after the last parameter is still appended.
		noCallProcStrBuf.append(sep);
		return noCallProcStrBuf.toString();
	}
   
   private String getParamValue(String paramName) {
       // With no report parameters or no value, the name comes back as ":name", e.g. "id" gives
       // ":id".
       String val = ":"+paramName;
       if (reportParams == null)
           return val;
       String value = reportParams.getParamValue(paramName, true);
       if (value == null)
           return val;
       else
           return value;
   }
   
    /**
     * Must be set before translateSql, which passes both to the converter.
     */
    protected void setCharsets(String source,String target) {
        sourceCharset = source;
        targetCharset = target;
    }
   
}
