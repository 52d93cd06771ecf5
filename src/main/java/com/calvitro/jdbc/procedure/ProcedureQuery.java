/*
 * Runs either a plain SQL query or a stored procedure or function call over a JDBC connection, and
 * returns the resulting ResultSet. When isFunction is false, procName holds SQL text. getSql
 * expands its parameters through expandBracketParams, replaceParams and getParamValue, optionally
 * converts its character set, and stores the result in sqlText, which executeQueryStatement later
 * runs, so getSql must be called first on that path. When isFunction is true, the execute methods
 * build a JDBC escape call string from the params cursor, bind values, register outputs and
 * execute it. The statements and the result set stay in fields so close can release them after the
 * caller has read the results.
 */
package com.calvitro.jdbc.procedure;

import com.calvitro.report.log.MessageLog;
import com.calvitro.csvtokens.ByteScrambler;
import com.calvitro.report.model.ProcedureParams;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class ProcedureQuery
{
    /**
     * Source of parameter values for getParamValue; when null, each name stays in the SQL as a
     * ":name" placeholder.
     */
    protected SysReportsParamsFace paramsFace = null;
    
    /**
     * Parameter cursor; every call builder walks it twice, once to count placeholders and once to
     * bind, so both passes must see the same rows in the same order.
     */
    protected ProcedureParams params = null;
    
    /**
     * Statements are created from this connection, but close does not close the connection itself.
     */
    protected Connection connection = null;
    
    /**
     * For a query this is the SQL text to expand; for a call it is the procedure name copied into
     * the call string, including any ";n" suffix that runCallable reads.
     */
    protected String procName = null;
    
    /**
     * Chooses the path in every execute method: true builds a callable statement from params,
     * false runs sqlText as plain SQL.
     */
    protected boolean isFunction = false;
    
    /**
     * In seconds; only values above zero reach the statements, so zero or a negative value leaves
     * the driver's default.
     */
    protected int queryTimeout = 0;
    
    private CallableStatement callStatement = null;
    
    private Statement statement = null;
    
    /**
     * Holds the last result set produced; runSimpleCallable leaves it unchanged when execution
     * yields no result set, and close releases it.
     */
    private ResultSet resultSet = null;
    
    /**
     * Final SQL after expansion and charset conversion; it stays null until getSql runs, and
     * executeQueryStatement executes exactly this text.
     */
    private String sqlText = null;
    
    /**
     * Expanded SQL before any charset conversion, kept alongside sqlText.
     */
    public String processedSql = null;
    
    /**
     * Charset pair set by setCode; getSql picks its conversion from which of the two is null.
     */
    private String fromCode = null;
    
    private String toCode = null;
    
    /**
     * Flattens text onto one line: null or empty input gives "", otherwise the text is encoded, CR
     * and LF bytes are replaced, and the bytes are decoded back with the same charset.
     */
    private String normalizeText(String text, String charset)
    {
        if ((text == null) || (text.length() <= 0))
        {
            return "";
        }
        
        byte[] bytes = null;
        try
        {
            // An unknown charset name makes getBytes throw; the catch then falls back to the
            // platform default, and the decode below falls back the same way.
            bytes = text.getBytes(charset);
        }
        catch (Exception e)
        {
            bytes = text.getBytes();
        }
        
        // The replacement is byte for byte, CR (13) and LF (10) each becoming a space (32), so
        // "a\r\nb" comes back as "a  b" with two spaces and the same length.
        for (int i = 0; i < bytes.length; i++)
        {
            if (bytes[i] == 13)
            {
                bytes[i] = 32;
            }
            
            if (bytes[i] == 10)
            {
                bytes[i] = 32;
            }
        }
        
        String result = null;
        try
        {
            result = new String(bytes, charset);
        }
        catch (Exception e)
        {
            result = new String(bytes);
        }
        
        return result;
    }
    
    /**
     * On the call path sqlText is set to "" because the call builders use procName directly; on
     * the query path procName is expanded, with bracketed optional segments handled first.
     */
    protected String getSql()
    {
        if (this.isFunction)
        {
            this.sqlText = "";
        }
        else
        {
            this.sqlText = expandBracketParams(this.procName);
        }
        
        this.processedSql = this.sqlText;
        
        // With both charsets set, ByteScrambler.CodeTran converts the text. With only toCode set
        // and non-empty text, the platform-default bytes are re-read as toCode. With neither set,
        // the text is left as it is.
        if ((this.fromCode != null) && (this.toCode != null))
        {
            this.sqlText = ByteScrambler.CodeTran(this.sqlText, this.fromCode, this.toCode);
            
        }
        else if ((this.fromCode == null) && (this.toCode != null) && (this.sqlText != null)
                && (this.sqlText.length() > 0))
        {
            try
            {
                if (MessageLog.threeBitsSet)
                {
                    MessageLog.log("sql only ToCode:" + this.toCode);
                }
                
                // If toCode is not a supported charset, the exception is caught and sqlText keeps
                // its unconverted value.
                this.sqlText = new String(this.sqlText.getBytes(), this.toCode);
            }
            catch (Exception e)
            {}
        }
        return this.sqlText;
    }
    
    private ResultSet executeQueryStatement()
            throws Exception
    {
        // The statement is kept in a field so close can release it later.
        this.statement = this.connection.createStatement();
        try
        {
            // A failure while setting the timeout is only logged, so the query still runs, without
            // a timeout.
            if (this.queryTimeout > 0)
            {
                this.statement.setQueryTimeout(this.queryTimeout);
            }
            
            if (MessageLog.threeBitsSet)
            {
                MessageLog.log("set QueryTimeout:" + this.queryTimeout + " seconds");
            }
        }
        catch (Exception e)
        {
            MessageLog.log("set QueryTimeout error:" + e);
        }
        
        // The return value of executeQuery is discarded; the result set is read back from the
        // statement instead.
        this.statement.executeQuery(this.sqlText);
        this.resultSet = this.statement.getResultSet();
        
        return this.resultSet;
    }
    
    protected ResultSet executeQuery()
            throws Exception
    {
        // On the call path executeQuery binds through executeCallWithParams, which reads its
        // result from a cursor output parameter rather than from execute.
        if (this.isFunction)
        {
            return executeCallWithParams();
        }
        
        return executeQueryStatement();
    }
    
    /**
     * Builds "{call name (?,...) }", or "{? = call ...}" when any row has type 4, then reads the
     * result from an output parameter. For example, rows of type 1 and type 3 marked as a result
     * cursor give "{call p (?,?) }": index 1 receives a string, index 2 is registered with
     * outType, and getObject(2) is returned.
     */
    private ResultSet executeCallWithParams()
            throws Exception
    {
        // type code used to register the cursor output parameter
        int outType = -10;
        int paramType = -1;
        String paramList = null;
        boolean noReturnValue = true;
        this.params.moveFirst();
        while (!this.params.isEof())
        {
            paramType = this.params.getParamType();
            // A type 4 row adds no "?" to the list but switches to the "? =" form, so the
            // placeholder count still equals the number of rows.
            if (paramType == 4)
            {
                noReturnValue = false;
            }
            else if (paramList == null)
            {
                paramList = "?";
            }
            else
            {
                paramList = new StringBuffer().append(paramList).append(",?").toString();
            }
            
            this.params.moveNext();
        }
        
        if (paramList == null)
        {
            paramList = "";
        }
        
        String callText = null;
        if (noReturnValue)
        {
            callText = new StringBuffer().append("{call ").append(this.procName).append(" (").append(paramList)
                    .append(") }").toString();
        }
        else
        {
            callText = new StringBuffer().append("{? = call ").append(this.procName).append(" (").append(paramList)
                    .append(") }").toString();
        }
        
        this.callStatement = this.connection.prepareCall(callText);
        try
        {
            if (this.queryTimeout > 0)
            {
                this.callStatement.setQueryTimeout(this.queryTimeout);
            }
            
            if (MessageLog.threeBitsSet)
            {
                MessageLog.log("set QueryTimeout:" + this.queryTimeout + " seconds");
            }
            
        }
        catch (Exception e)
        {
            MessageLog.log("set QueryTimeout error.");
        }
        
        int index = 1;
        int outIndex = 1;
        this.params.moveFirst();
        while (!this.params.isEof())
        {
            String paramName = this.params.getParamName();
            String paramValue = this.params.getParamValue();
            paramType = this.params.getParamType();
            
            // Every row except type 1, type 4 included, is registered as an output: with outType
            // when it is the result cursor, otherwise as VARCHAR (12).
            if (paramType != 1)
            {
                if (this.params.isResultCursor())
                {
                    this.callStatement.registerOutParameter(index, outType);
                    outIndex = index;
                }
                else
                {
                    this.callStatement.registerOutParameter(index, 12);
                }
            }
            
            if ((paramType == 1) || (paramType == 2))
            {
                // Names with this prefix bind the value stored on the row itself; any other name
                // is looked up through getParamValue.
                if (paramName.startsWith("YD_ProcedureParamValue_"))
                {
                    this.callStatement.setString(index, paramValue);
                }
                else
                {
                    this.callStatement.setString(index, getParamValue(paramName));
                }
            }
            
            // Here the index advances for every row, type 4 included, unlike in runCallable and
            // runSimpleCallable.
            index++;
            this.params.moveNext();
        }
        
        this.callStatement.execute();
        
        // outIndex stays 1 when no row is a result cursor, so the object at index 1 is cast to
        // ResultSet.
        this.resultSet = ((ResultSet) this.callStatement.getObject(outIndex));
        
        return this.resultSet;
    }
    
    protected ResultSet executeFunction()
            throws Exception
    {
        // On the call path this entry point, like executeStoredProc, executeProcedureWithOut,
        // executeOutCall and executeVoidCall, goes through runCallable.
        if (this.isFunction)
        {
            return callFunctionDelegate();
        }
        
        return executeQueryStatement();
    }
    
    private ResultSet callFunctionDelegate()
            throws Exception
    {
        return runCallable();
    }
    
    protected ResultSet executeStoredProc()
            throws Exception
    {
        if (this.isFunction)
        {
            return callStoredProcDelegate();
        }
        
        return executeQueryStatement();
    }
    
    private ResultSet callStoredProcDelegate()
            throws Exception
    {
        return runCallable();
    }
    
    protected ResultSet executeProcedureWithOut()
            throws Exception
    {
        if (this.isFunction)
        {
            return runCallable();
        }
        
        return executeQueryStatement();
    }
    
    /**
     * Builds the call from procName and params, binds the inputs, registers the outputs and
     * returns the first result set the call produces, or null if it produces none.
     */
    private ResultSet runCallable()
            throws Exception
    {
        boolean noReturnValue = true;
        // an optional ";n" suffix on the procedure name selects the call form: n > 0 is a plain call
        int separatorIndex = this.procName.indexOf(";");
        // A separator at position 0 is ignored, and the suffix stays in procName, so it also
        // appears in the call text. For example, "calc;0" parses to 0 and gives "{? = call calc;0
        // (?) }" for one input row; "calc;2" or an unparsable suffix keeps the plain call form.
        if (separatorIndex > 0)
        {
            String callForm = this.procName.substring(separatorIndex + 1);
            try
            {
                noReturnValue = Integer.parseInt(callForm) > 0;
            }
            catch (Exception e)
            {}
        }
        
        String paramList = null;
        int paramType = -1;
        this.params.moveFirst();
        while (!this.params.isEof())
        {
            paramType = this.params.getParamType();
            // Rows of type 4 take no placeholder, which matches the binding loop below, where only
            // types 1 to 3 advance the index.
            if (paramType != 4)
            {
                if (paramList == null)
                {
                    paramList = "?";
                }
                else
                {
                    paramList = new StringBuffer().append(paramList).append(",?").toString();
                }
            }
            
            this.params.moveNext();
        }
        
        if (paramList == null)
        {
            paramList = "";
        }
        
        String callText = null;
        if (noReturnValue)
        {
            // paramList can only be the interned "" literal assigned above when no row was
            // counted, so this reference comparison detects the no-parameter case and builds
            // "{call name }" without parentheses.
            if (paramList == "")
            {
                callText = new StringBuffer().append("{call ").append(this.procName).append(" }").toString();
            }
            else
            {
                callText = new StringBuffer().append("{call ").append(this.procName).append(" (").append(paramList)
                        .append(") }").toString();
            }
        }
        else
        {
            callText = new StringBuffer().append("{? = call ").append(this.procName).append(" (").append(paramList)
                    .append(") }").toString();
        }
        
        this.callStatement = this.connection.prepareCall(callText);
        try
        {
            if (this.queryTimeout > 0)
            {
                this.callStatement.setQueryTimeout(this.queryTimeout);
            }
            
            if (MessageLog.threeBitsSet)
            {
                MessageLog.log("set QueryTimeout:" + this.queryTimeout + " seconds");
            }
            
        }
        catch (Exception e)
        {
            MessageLog.log("set QueryTimeout error.");
        }
        
        int index = 1;
        if (!noReturnValue)
        {
            // In the "? =" form the return value takes index 1 as VARCHAR, so the first parameter
            // row binds at index 2.
            this.callStatement.registerOutParameter(index, 12);
            index++;
        }
        this.params.moveFirst();
        while (!this.params.isEof())
        {
            String paramName = this.params.getParamName();
            String paramValue = this.params.getParamValue();
            paramType = this.params.getParamType();
            if ((paramType == 2) || (paramType == 3))
            {
                this.callStatement.registerOutParameter(index, 12);
            }
            
            if ((paramType == 1) || (paramType == 2))
            {
                if (paramName.startsWith("YD_ProcedureParamValue_"))
                {
                    this.callStatement.setString(index, paramValue);
                }
                else
                {
                    this.callStatement.setString(index, getParamValue(paramName));
                }
            }
            
            // Example: rows of types 4, 1 and 3 with a ";0" suffix bind the return value at index
            // 1, the input at index 2 and the output at index 3.
            if ((paramType >= 1) && (paramType <= 3))
            {
                index++;
            }
            this.params.moveNext();
        }
        
        // If the loop below finds no result set, it ends with resultSet null, once getMoreResults
        // returns false and getUpdateCount returns -1.
        boolean hasResultSet = this.callStatement.execute();
        if (hasResultSet)
        {
            this.resultSet = this.callStatement.getResultSet();
        }
        else
        {
            // skip update counts until a result set appears or no results are left
            while ((this.resultSet = this.callStatement.getResultSet()) == null
                    && (this.callStatement.getMoreResults() || this.callStatement.getUpdateCount() != -1))
            {}
        }
        
        return this.resultSet;
    }
    
    protected ResultSet executeOutCall()
            throws Exception
    {
        if (this.isFunction)
        {
            return callOutDelegate();
        }
        
        return executeQueryStatement();
    }
    
    private ResultSet callOutDelegate()
            throws Exception
    {
        return runCallable();
    }
    
    protected ResultSet executeVoidCall()
            throws Exception
    {
        if (this.isFunction)
        {
            return callVoidDelegate();
        }
        
        return executeQueryStatement();
    }
    
    private ResultSet callVoidDelegate()
            throws Exception
    {
        return runCallable();
    }
    
    protected ResultSet executeCall()
            throws Exception
    {
        if (this.isFunction)
        {
            return runSimpleCallable();
        }
        
        return executeQueryStatement();
    }
    
    /**
     * Counts and binds like runCallable, but reads no ";n" suffix and registers no return slot.
     */
    private ResultSet runSimpleCallable()
            throws Exception
    {
        int paramType = -1;
        boolean noReturnValue = true;
        String paramList = null;
        this.params.moveFirst();
        while (!this.params.isEof())
        {
            paramType = this.params.getParamType();
            if (paramType == 4)
            {}
            else if (paramList == null)
            {
                paramList = "?";
            }
            else
            {
                paramList = new StringBuffer().append(paramList).append(",?").toString();
            }
            
            this.params.moveNext();
        }
        
        if (paramList == null)
        {
            paramList = "";
        }
        
        String callText = null;
        // noReturnValue is never changed here, so the plain "{call name (...) }" form is always
        // built, with parentheses even when no placeholders are present, as in "{call p () }".
        if (noReturnValue)
        {
            callText = new StringBuffer().append("{call ").append(this.procName).append(" (").append(paramList)
                    .append(") }").toString();
        }
        else
        {
            callText = new StringBuffer().append("{? = call ").append(this.procName).append(" (").append(paramList)
                    .append(") }").toString();
        }
        
        this.callStatement = this.connection.prepareCall(callText);
        try
        {
            if (this.queryTimeout > 0)
            {
                this.callStatement.setQueryTimeout(this.queryTimeout);
            }
            
            if (MessageLog.threeBitsSet)
            {
                MessageLog.log("set QueryTimeout:" + this.queryTimeout + " seconds");
            }
            
        }
        catch (Exception e)
        {
            MessageLog.log("set QueryTimeout error.");
        }
        
        int index = 1;
        this.params.moveFirst();
        while (!this.params.isEof())
        {
            String paramName = this.params.getParamName();
            String paramValue = this.params.getParamValue();
            paramType = this.params.getParamType();
            if ((paramType == 2) || (paramType == 3))
            {
                this.callStatement.registerOutParameter(index, 12);
            }
            
            if ((paramType == 1) || (paramType == 2))
            {
                if (paramName.startsWith("YD_ProcedureParamValue_"))
                {
                    this.callStatement.setString(index, paramValue);
                }
                else
                {
                    this.callStatement.setString(index, getParamValue(paramName));
                }
            }
            
            if ((paramType >= 1) && (paramType <= 3))
            {
                index++;
            }
            this.params.moveNext();
        }
        
        // Only the first result is inspected; when it is an update count, resultSet keeps its
        // earlier value, which is null on a fresh instance.
        if (this.callStatement.execute())
        {
            this.resultSet = this.callStatement.getResultSet();
        }
        
        return this.resultSet;
    }
    
    /**
     * Releases the result set, then the callable statement, then the plain statement; any
     * exception is ignored, and the connection is left open.
     */
    protected void close()
    {
        try
        {
            if (this.resultSet != null)
            {
                this.resultSet.close();
            }
            
            if (this.callStatement != null)
            {
                this.callStatement.close();
            }
            
            if (this.statement != null)
            {
                this.statement.close();
            }
        }
        catch (Exception e) {}
    }
    
    /**
     * Handles optional segments written between "[@" and "@]". Each segment is substituted
     * strictly and dropped whole if any of its parameters has no value. The markers left in kept
     * segments are then passed to ByteScrambler.replace with a space, and replaceParams fills the
     * parameters outside the brackets.
     */
    private String expandBracketParams(String sql)
    {
        String strSql = sql;
        int iStart = strSql.indexOf("[@");
        int iEnd = strSql.indexOf("@]");
        // Without both markers, the whole text is substituted leniently, so missing values become
        // NULL.
        if ((iStart == -1) || (iEnd == -1))
        {
            return replaceParams(sql);
        }
        
        StringBuffer sb = new StringBuffer("");
        String subStr = null;
        while ((iStart != -1) && (iEnd != -1))
        {
            subStr = strSql.substring(0, iStart);
            sb.append(subStr);
            // The segment taken here includes both markers, because iEnd + 2 extends past "@]".
            subStr = strSql.substring(iStart, iEnd + 2);
            
            // a bracketed part is dropped when one of its parameters has no value
            subStr = replaceParamsStrict(subStr);
            if (subStr != null)
            {
                sb.append(subStr);
            }
            
            // The rest of the text is searched again, so several segments are handled one after
            // another from left to right.
            strSql = strSql.substring(iEnd + 2);
            iStart = strSql.indexOf("[@");
            iEnd = strSql.indexOf("@]");
        }
        
        sb.append(strSql);
        strSql = sb.toString();
        
        strSql = ByteScrambler.replace(strSql, "[@", " ");
        strSql = ByteScrambler.replace(strSql, "@]", " ");
        strSql = replaceParams(strSql);
        
        return strSql;
    }
    
    /**
     * Returns null as soon as a name has no value, which signals expandBracketParams to drop the
     * segment. When paramsFace is null, getParamValue never returns null, so no segment is
     * dropped.
     */
    private String replaceParamsStrict(String sql)
    {
        StringBuffer sb = new StringBuffer("");
        StringBuffer strSql = new StringBuffer(sql);
        StringBuffer left = new StringBuffer();
        
        String strName = null;
        while ((strName = ByteScrambler.nextParamName(strSql, left)) != null)
        {
            // The text before each name comes from what nextParamName leaves in left; the append
            // after the loop adds the final tail.
            sb.append(left);
            
            String strValue = getParamValue(strName);
            if (strValue == null)
            {
                return null;
            }
            
            sb.append(strValue);
        }
        
        sb.append(left);
        return sb.toString();
    }
    
    /**
     * Same walk as replaceParamsStrict, but a name with no value is written as the SQL literal
     * NULL instead of failing.
     */
    private String replaceParams(String sql)
    {
        StringBuffer sb = new StringBuffer("");
        StringBuffer strSql = new StringBuffer(sql);
        StringBuffer left = new StringBuffer();
        
        String strName = null;
        while ((strName = ByteScrambler.nextParamName(strSql, left)) != null)
        {
            sb.append(left);
            String strValue = getParamValue(strName);
            if (strValue == null)
            {
                strValue = "NULL";
            }
            sb.append(strValue);
        }
        
        sb.append(left);
        return sb.toString();
    }
    
    /**
     * Without paramsFace the name comes back as a placeholder, so "id" becomes ":id" in both the
     * SQL text and the bound strings; with paramsFace, its answer, null included, is returned as
     * it is.
     */
    private String getParamValue(String paramName)
    {
        String strValue = new StringBuffer().append(":").append(paramName).toString();
        if (this.paramsFace == null)
        {
            return strValue;
        }
        
        strValue = this.paramsFace.getParamValue(paramName, true);
        return strValue;
    }
    
    /**
     * Takes effect only on a later getSql call; a null fromCode with a non-null toCode selects the
     * re-decode branch there.
     */
    protected void setCode(String fromCode, String toCode)
    {
        this.fromCode = fromCode;
        this.toCode = toCode;
    }
}
