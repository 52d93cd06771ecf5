/*
 * Builds and runs report queries over a JDBC connection, either as SQL text or as a
 * stored-procedure call. For SQL, getSql fills parameters into the text held in procName,
 * resolving optional "[@ ... @]" blocks and re-encoding through the charsets from setCharsets, and
 * executeStatement runs the stored sqlText. For procedures, the execute variants build a "{call
 * ...}" or "{? = call ...}" escape with placeholders counted from paramList, bind values from each
 * entry or from reportParams, and return a result set. Statement, call and result set stay in
 * fields so closeResources can release them after the caller reads the results. getSql must run
 * before a non-procedure execute, since executeStatement only reads sqlText.
 */
package com.calvitro.report.datasource.sql;

import com.calvitro.maxreport.model2.DataRecord;
import com.calvitro.maxreport.util.Log;
import com.calvitro.archive.ByteArrayTransform;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

public class ProcedureQuery
{

    /**
     * Source of parameter values by name; when null, getParamValue leaves each name as ":name"
     * text.
     */
    protected SysReportsParamsFace reportParams = null;
    /**
     * Procedure parameters walked with reset/isEof/next; type 1 is only set, 2 is set and
     * registered as output, 3 is only registered, and 4 marks a return value that adds no
     * placeholder to the argument list.
     */
    protected DataRecord paramList = null;
    protected Connection connection = null;

    /**
     * Holds the procedure name when isProcedure is true, otherwise the SQL text with parameter
     * tokens.
     */
    protected String procName = null;
    protected boolean isProcedure = false;
    /**
     * Seconds; zero or less leaves the driver's timeout as it is.
     */
    protected int queryTimeout = 0;

    /**
     * These three are kept open after execution so the caller can read results, and are released
     * by closeResources.
     */
    private CallableStatement callStatement = null;
    private Statement statement = null;
    private ResultSet resultSet = null;
    private String sqlText = null;

    /**
     * Resolved SQL before charset conversion, set by getSql; empty for procedures.
     */
    public String rawSql = null;

    private String fromCharset = null;
    private String toCharset = null;

    /**
     * Encodes b in charset, overwrites each CR (13) and LF (10) byte with a space and decodes with
     * the same charset; an unknown charset name falls back to the platform default for that step.
     * Null or empty input gives "".
     */
    private String replaceLineBreaks(String b, String charset)
    {
        String result = "";
        if (b == null || b.length() <= 0)
        {
            return result;
        }

        int i = 0;
        byte[] b2 = null;
        try
        {
            b2 = b.getBytes(charset);
        }
        catch (Exception e)
        {
            b2 = b.getBytes();
        }
        while (i < b2.length)
        {
            if (b2[i] == (byte) 13)
                b2[i] = ' ';
            if (b2[i] == (byte) 10)
                b2[i] = ' ';
            i++;
        }
        try
        {
            result = new String(b2, charset);
        }
        catch (Exception e)
        {
            result = new String(b2);
        }
        return result;
    }

    /**
     * Procedures need no text here, since their call escape is built at execution.
     */
    protected String getSql()
    {
        if (isProcedure)
        {
            sqlText = "";
        }
        else
        {
            sqlText = resolveBracketParams(procName);
        }
        rawSql = sqlText;

        // code transform from - to
        if (fromCharset != null && toCharset != null)
        {
            // With both names set, ByteArrayTransform converts the text from one charset to the
            // other.
            sqlText = ByteArrayTransform.CodeTran(sqlText, fromCharset,
                    toCharset);
        }
        else if (fromCharset == null && toCharset != null && sqlText != null
                && sqlText.length() > 0)
        {
            try
            {
                if (Log.isInfoEnabled)
                {
                    Log.logMessage("sql only ToCode:" + toCharset);
                }
                // With only toCharset set, bytes in the platform default charset are reread as
                // toCharset; an unknown name throws, the exception is swallowed and sqlText stays
                // unconverted.
                sqlText = new String(sqlText.getBytes(), toCharset);
            }
            catch (Exception e)
            {
            }
        }

        return sqlText;
    }

    /**
     * Runs sqlText as it was last left by getSql, which is null if getSql never ran.
     */
    private ResultSet executeStatement() throws Exception
    {
        statement = connection.createStatement();
        try
        {
            if (queryTimeout > 0)
                statement.setQueryTimeout(queryTimeout);
            if (Log.isInfoEnabled)
            {
                Log.logMessage("set QueryTimeout:" + queryTimeout + " seconds");
            }
        }
        catch (Exception ex)
        {
            // A failing timeout is only logged; the query still runs.
            Log.logMessage("set QueryTimeout error:" + ex);
        }
        statement.executeQuery(sqlText);
        // The result set is kept in the field so closeResources can close it.
        resultSet = statement.getResultSet();
        return resultSet;
    }

    protected ResultSet execute() throws Exception
    {
        // Oracle cursor path: the procedure's cursor output becomes the result.
        if (isProcedure)
        {
            return executeCallWithOutput();
        }
        else
        {
            return executeStatement();
        }
    }

    private ResultSet executeCallWithOutput() throws Exception
    {
        // Outputs marked isOutput are registered with the Oracle driver's cursor type, so this
        // path needs that driver.
        int outType = oracle.jdbc.OracleTypes.CURSOR;

        String sql = null;
        boolean isProc = true;

        int paramType = -1;
        // First pass counts placeholders: a type-4 entry switches to the return form and adds
        // none, every other entry adds one "?".
        paramList.reset();
        while (!paramList.isEof())
        {
            paramType = paramList.getParamType();
            if (paramType == 4)
            {
                // a return-value parameter turns the call into "{? = call ...}"
                isProc = false;
            }
            else
            {
                if (sql == null)
                {
                    sql = "?";
                }
                else
                {
                    sql = sql + ",?";
                }
            }
            paramList.next();
        }
        if (sql == null)
            sql = "";

        String proc = null;
        if (isProc)
        {
            proc = "{call " + procName + " (" + sql + ") }";
        }
        else
        {
            proc = "{? = call " + procName + " (" + sql + ") }";
        }

        callStatement = connection.prepareCall(proc);
        try
        {
            if (queryTimeout > 0)
                callStatement.setQueryTimeout(queryTimeout);
            if (Log.isInfoEnabled)
            {
                Log.logMessage("set QueryTimeout:" + queryTimeout + " seconds");
            }
        }
        catch (Exception ex)
        {
            Log.logMessage("set QueryTimeout error.");
        }

        // Second pass gives each entry, including a type-4 one, the next position in list order,
        // so position 1 is the return value only when the type-4 entry comes first.
        int i = 1;
        int outIndex = 1;
        paramList.reset();
        while (!paramList.isEof())
        {
            String paramName = paramList.getParamName();
            String pvalue = paramList.getValue();

            paramType = paramList.getParamType();
            // Every non-input entry is registered: a cursor if isOutput, otherwise VARCHAR.
            if (paramType != 1)
            {
                if (paramList.isOutput())
                {
                    callStatement.registerOutParameter(i, outType);
                    outIndex = i;
                }
                else
                {
                    callStatement.registerOutParameter(i, Types.VARCHAR);
                }
            }

            if (paramType == 1 || paramType == 2)
            {
                // Names with this prefix carry their value in the entry itself; other names are
                // looked up through getParamValue.
                if (paramName.startsWith("YD_ProcedureParamValue_"))
                {
                    callStatement.setString(i, pvalue);
                }
                else
                {
                    callStatement.setString(i, getParamValue(paramName));
                }
            }
            ++i;

            paramList.next();
        }

        callStatement.execute();

        // outIndex is the last entry with isOutput, or 1 if there is none; a non-null value there
        // that is not a ResultSet makes the cast throw ClassCastException.
        Object obj = callStatement.getObject(outIndex);
        resultSet = (ResultSet) obj;

        return resultSet;

    }

    protected ResultSet executeWithOutputs() throws Exception
    {
        // Procedures go through executeStoredProcedureCall to executeProcedureSingleImpl.
        if (isProcedure)
        {
            return executeStoredProcedureCall();
        }
        else
        {
            return executeStatement();
        }
    }

    private ResultSet executeStoredProcedureCall() throws Exception
    {
        return executeProcedureSingleImpl();
    }

    protected ResultSet executeWithInputs() throws Exception
    {
        // Procedures go through executeWithInputsImpl to executeProcedureSingleImpl.
        if (isProcedure)
        {
            return executeWithInputsImpl();
        }
        else
        {
            return executeStatement();
        }
    }

    private ResultSet executeWithInputsImpl() throws Exception
    {
        return executeProcedureSingleImpl();
    }

    protected ResultSet executeReturningResult() throws Exception
    {
        // Procedures go through executeReturningResultImpl to executeProcedureSingleImpl.
        if (isProcedure)
        {
            return executeReturningResultImpl();
        }
        else
        {
            return executeStatement();
        }
    }

    private ResultSet executeReturningResultImpl() throws Exception
    {
        return executeProcedureSingleImpl();
    }

    protected ResultSet executeProcedureOnly() throws Exception
    {
        // Procedures go through executeProcedureOnlyImpl to executeProcedureSingleImpl.
        if (isProcedure)
        {
            return executeProcedureOnlyImpl();
        }
        else
        {
            return executeStatement();
        }
    }

    private ResultSet executeProcedureOnlyImpl() throws Exception
    {
        return executeProcedureSingleImpl();
    }

    protected ResultSet executeProcedureSingle() throws Exception
    {
        if (isProcedure)
        {
            return executeProcedureSingleImpl();
        }
        else
        {
            return executeStatement();
        }
    }

    private ResultSet executeProcedureSingleImpl() throws Exception
    {
        // General call path: a ";n" suffix picks the call form, placeholders exclude type-4
        // entries, and the first result set is searched for past update counts.
        boolean isProc = true;
        // a suffix ";n" in the name selects a plain call for n > 0
        int pos = procName.indexOf(";");
        // For "P;0" the flag is "0", so isProc becomes false and the call is "{? = call P;0 (...)
        // }"; the suffix stays in the name. A flag that is not a number leaves isProc true, and
        // pos > 0 ignores a ';' at index 0.
        if (pos > 0)
        {
            String flag = procName.substring(pos + 1);
            try
            {
                isProc = Integer.parseInt(flag) > 0;
            }
            catch (Exception e)
            {
            }
        }

        String sql = null;

        int paramType = -1;
        paramList.reset();
        while (!paramList.isEof())
        {
            paramType = paramList.getParamType();
            if (paramType != 4)
            {
                if (sql == null)
                {
                    sql = "?";
                }
                else
                {
                    sql = sql + ",?";
                }
            }
            paramList.next();
        }
        if (sql == null)
            sql = "";

        String proc = null;
        if (isProc)
        {
            // With no placeholders the parentheses are left out, giving "{call P }".
            if (sql == "")
            {
                proc = "{call " + procName + " }";
            }
            else
            {
                proc = "{call " + procName + " (" + sql + ") }";
            }
        }
        else
        {
            proc = "{? = call " + procName + " (" + sql + ") }";
        }

        callStatement = connection.prepareCall(proc);
        try
        {
            if (queryTimeout > 0)
                callStatement.setQueryTimeout(queryTimeout);
            if (Log.isInfoEnabled)
            {
                Log.logMessage("set QueryTimeout:" + queryTimeout + " seconds");
            }
        }
        catch (Exception ex)
        {
            Log.logMessage("set QueryTimeout error.");
        }

        int i = 1;
        // The return placeholder takes position 1 as VARCHAR, so list entries start binding at 2.
        if (!isProc)
        {
            callStatement.registerOutParameter(i++, Types.VARCHAR);
        }
        paramList.reset();
        while (!paramList.isEof())
        {
            String paramName = paramList.getParamName();
            String pvalue = paramList.getValue();

            paramType = paramList.getParamType();
            if (paramType == 2 || paramType == 3)
            {
                callStatement.registerOutParameter(i, Types.VARCHAR);
            }

            if (paramType == 1 || paramType == 2)
            {
                if (paramName.startsWith("YD_ProcedureParamValue_"))
                {
                    callStatement.setString(i, pvalue);
                }
                else
                {
                    callStatement.setString(i, getParamValue(paramName));
                }
            }

            // Positions advance only for types 1 to 3, so type-4 entries take none.
            if (paramType >= 1
                    && paramType <= 3)
            {
                ++i;
            }
            paramList.next();
        }

        // Example: a procedure that updates and then selects first reports an update count, so
        // hasResult is false; getResultSet is null, getMoreResults moves on, and the next
        // getResultSet returns the rows. The loop stops when no more results and no update count
        // remain, leaving resultSet null.
        boolean hasResult = callStatement.execute();
        if (hasResult)
        {
            resultSet = callStatement.getResultSet();
        }
        else
        {
            // skip update counts until a result set or the end of results
            while ((resultSet = callStatement.getResultSet()) == null)
            {
                if (!callStatement.getMoreResults()
                        && callStatement.getUpdateCount() == -1)
                {
                    break;
                }
            }
        }
        return resultSet;
    }

    protected ResultSet executeStoredProcedureSingle() throws Exception
    {
        if (isProcedure)
        {
            return executeStoredProcedure();
        }
        else
        {
            return executeStatement();
        }
    }

    /**
     * Like executeProcedureSingleImpl, but isProc never changes, so the call is always "{call P
     * (...) }", with "()" for an empty list, and only the first result is examined.
     */
    private ResultSet executeStoredProcedure() throws Exception
    {
        String sql = null;
        boolean isProc = true;

        int paramType = -1;
        paramList.reset();
        while (!paramList.isEof())
        {
            paramType = paramList.getParamType();
            if (paramType != 4)
            {
                if (sql == null)
                {
                    sql = "?";
                }
                else
                {
                    sql = sql + ",?";
                }
            }
            paramList.next();
        }
        if (sql == null)
            sql = "";

        String proc = null;
        if (isProc)
        {
            proc = "{call " + procName + " (" + sql + ") }";
        }
        else
        {
            proc = "{? = call " + procName + " (" + sql + ") }";
        }

        callStatement = connection.prepareCall(proc);
        try
        {
            if (queryTimeout > 0)
                callStatement.setQueryTimeout(queryTimeout);
            if (Log.isInfoEnabled)
            {
                Log.logMessage("set QueryTimeout:" + queryTimeout + " seconds");
            }
        }
        catch (Exception ex)
        {
            Log.logMessage("set QueryTimeout error.");
        }

        int i = 1;
        paramList.reset();
        while (!paramList.isEof())
        {
            String paramName = paramList.getParamName();
            String pvalue = paramList.getValue();

            paramType = paramList.getParamType();
            if (paramType == 2 || paramType == 3)
            {
                callStatement.registerOutParameter(i, Types.VARCHAR);
            }

            if (paramType == 1 || paramType == 2)
            {
                if (paramName.startsWith("YD_ProcedureParamValue_"))
                {
                    callStatement.setString(i, pvalue);
                }
                else
                {
                    callStatement.setString(i, getParamValue(paramName));
                }
            }
            if (paramType >= 1
                    && paramType <= 3)
            {
                ++i;
            }
            paramList.next();
        }

        // If the first result is an update count, resultSet is not assigned here and its current
        // value, null on a fresh object, is returned.
        boolean hasResult = callStatement.execute();
        if (hasResult)
        {
            resultSet = callStatement.getResultSet();
        }
        return resultSet;
    }

    // close resources
    protected void closeResources()
    {
        // Closes the result set, call and statement in that order; an exception from one skips the
        // ones after it and is swallowed. The fields are not cleared afterwards.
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
        catch (Exception ex)
        {
        }

    }

    // resolves optional "[@ ... @]" blocks, then the remaining parameters
    private String resolveBracketParams(String text)
    {
        // A block whose parameters do not all have values is dropped whole, so optional conditions
        // vanish when their parameter is missing.
        String text2 = text;
        int i1 = text2.indexOf("[@");
        int i2 = text2.indexOf("@]");
        // Without both markers the text is resolved directly, unknown values becoming NULL.
        if (i1 == -1 || i2 == -1)
            return resolveParams(text);

        StringBuffer sb = new StringBuffer("");
        String beg = null;
        // Each pass copies the text before "[@", the resolved block if any, then continues after
        // the first "@]".
        while (i1 != -1 && i2 != -1)
        {
            beg = text2.substring(0, i1);
            sb.append(beg);

            String param = text2.substring(i1, i2 + 2);
            param = resolveParamsOrNull(param);
            if (param != null)
            {
                sb.append(param);
            } // ignore it if replaced by null
            // remove the part
            text2 = text2.substring(i2 + 2);
            i1 = text2.indexOf("[@");
            i2 = text2.indexOf("@]");
        }
        sb.append(text2);
        String result = sb.toString();
        // Kept blocks still carry their "[@" and "@]" markers; these become spaces, then
        // resolveParams fills the tokens outside the blocks, writing NULL for any without a value.
        result = ByteArrayTransform.replaceAll(result, "[@", " ");
        result = ByteArrayTransform.replaceAll(result, "@]", " ");
        result = resolveParams(result);
        return result;
    }

    private String resolveParamsOrNull(String text)
    {
        // Replaces every token with its value, the text between tokens reaching the output through
        // sepc, appended before each value and once after the last; returns null as soon as one
        // value is null.
        StringBuffer result = new StringBuffer("");
        StringBuffer sb = new StringBuffer(text);
        StringBuffer sepc = new StringBuffer();

        String paramName = null, value = null;
        paramName = ByteArrayTransform.findNextToken(sb, sepc);
        while (paramName != null)
        {
            result.append(sepc);
            value = getParamValue(paramName);

            if (value == null)
            {
                return null;
            } // only if all params resolved

            result.append(value);
            paramName = ByteArrayTransform.findNextToken(sb, sepc);
        }
        result.append(sepc);

        return result.toString();
    }

    private String resolveParams(String text)
    {
        // Same walk as resolveParamsOrNull, but a missing value is written as the SQL literal
        // NULL, so the result is never null.
        StringBuffer result = new StringBuffer("");
        StringBuffer sb = new StringBuffer(text);
        StringBuffer sepc = new StringBuffer();

        String paramName = null, value = null;
        paramName = ByteArrayTransform.findNextToken(sb, sepc);
        while (paramName != null)
        {
            result.append(sepc);
            value = getParamValue(paramName);
            if (value == null)
            {
                value = "NULL";
            }
            result.append(value);
            paramName = ByteArrayTransform.findNextToken(sb, sepc);
        }
        result.append(sepc);

        return result.toString();
    }

    private String getParamValue(String paramName)
    {
        // Without reportParams the name stays as ":name"; otherwise the lookup's result is
        // returned as is and may be null.
        String result = ":" + paramName;
        if (reportParams == null)
            return result;

        String paramValue = reportParams.getParamValue(paramName, true);
        return paramValue;
    }

    // code transform from - to
    protected void setCharsets(String from, String to)
    {
        // Read by getSql; must be set before it runs for conversion to happen.
        fromCharset = from;
        toCharset = to;
    }

}
