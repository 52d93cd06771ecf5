/*
 * Builds and runs the SQL behind a report data source and returns its ResultSet, either as a plain
 * query from a template or as a stored-procedure call through JDBC. getSql fills the sql field
 * from procName's template, substituting parameter values from reportParams and optionally
 * converting charsets. executeStatement then runs that field, so getSql must run first on the
 * non-procedure path. For procedures, the run* entry points pick executeProcedure, executeCallable
 * or executeCallableSimple, each of which walks paramReader twice: once to build the placeholder
 * list and once to bind values and register out parameters. The latest statement and result set
 * stay in fields so closeResources can release them.
 */
package com.calvitro.db.procedure;

import com.calvitro.db.log.DebugLog;
import com.calvitro.report.adapter.ReportSourceAdapter;
import com.calvitro.report.codec.ByteTransform;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Set connection, procName and isProcedure before any run method, since they choose the path.
 * Procedure calls also need paramReader for the parameter list, and reportParams supplies values
 * by name.
 */
public class ProcedureExecutor {

    /**
     * When null, getParamValue returns ":" plus the name instead of a value.
     */
    protected SysReportsParamsFace reportParams = null;
    protected ReportSourceAdapter paramReader = null;
    protected Connection connection = null;
    protected String procName = null;
    protected boolean isProcedure = false;
    /**
     * In seconds; only values above 0 are applied, so 0 leaves the driver's default.
     */
    protected int queryTimeout = 0;

    /**
     * Each run replaces these handles, so closeResources closes only the most recent ones.
     */
    private CallableStatement callStatement = null;
    private Statement statement = null;
    private ResultSet resultSet = null;
    private String sql = null;
    /**
     * Holds the template-resolved text before any charset conversion, so it is the readable form
     * for logging.
     */
    public String lastSql = null;
    /**
     * Set together through setCharset and read only by getSql.
     */
    private String fromCharset = null;
    private String toCharset = null;

    /**
     * Encodes into charset, turns every CR (13) and LF (10) byte into a space (32), then decodes
     * with the same charset, so "a\r\nb" becomes "a  b". Null or empty input gives "".
     */
    private String recodeAndStripNewlines(String inputText, String charset) {
        if (inputText == null || inputText.length() <= 0) return "";

        byte[] rawBytes = null;
        try {
            // An unknown charset name falls back to the platform default encoding, and decoding
            // falls back the same way.
            rawBytes = inputText.getBytes(charset);
        } catch (Exception e) {
            rawBytes = inputText.getBytes();
        }
        for (int j = 0; j < rawBytes.length; j++) {
            if (rawBytes[j] == (byte) 13) rawBytes[j] = (byte) 32;
            if (rawBytes[j] == (byte) 10) rawBytes[j] = (byte) 32;
        }
        String resultText = null;
        try {
            resultText = new String(rawBytes, charset);
        } catch (Exception e) {
            resultText = new String(rawBytes);
        }
        return resultText;
    }

    /**
     * Resolves the SQL for the current procName and stores it in the sql field that
     * executeStatement reads.
     */
    protected String getSql() {
        if (isProcedure) {
            // Procedure calls build their own call text from procName, so no query text is needed.
            sql = "";
        } else {
            sql = resolveTemplate(procName);
        }
        lastSql = sql;
        // With both charsets set, the whole text goes through ByteTransform.CodeTran.
        if (fromCharset != null && toCharset != null) {
            sql = ByteTransform.CodeTran(sql, fromCharset, toCharset);
        } else if (fromCharset == null && toCharset != null && sql != null
                && sql.length() > 0) {
            try {
                if (DebugLog.enabled)
                    DebugLog.log("sql only ToCode:" + toCharset);
                // With only toCharset set, the platform-default bytes are reread as toCharset. Any
                // failure is swallowed and sql stays as resolved.
                sql = new String(sql.getBytes(), toCharset);
            } catch (Exception convEx) {
            }
        }
        return sql;
    }

    /**
     * Runs the sql field as a query, so getSql must have filled it first.
     */
    private ResultSet executeStatement() throws Exception {
        statement = connection.createStatement();

        try {
            // A failure here is logged and ignored, and the query still runs without a timeout.
            if (queryTimeout > 0) statement.setQueryTimeout(queryTimeout);
            if (DebugLog.enabled)
                DebugLog.log("set QueryTimeout:"
                        + queryTimeout + " seconds");
        } catch (Exception e) {
            DebugLog.log("set QueryTimeout error:" + e);
        }
        statement.executeQuery(sql);
        // The return value of executeQuery is not used; the result is read back through
        // getResultSet and kept for closeResources.
        resultSet = statement.getResultSet();
        return resultSet;
    }

    /**
     * Procedures go through the cursor-returning executeProcedure, and everything else runs as a
     * plain query.
     */
    protected ResultSet runQuery() throws Exception {
        if (isProcedure) {
            return executeProcedure();
        }
        return executeStatement();
    }

    /**
     * Calls the procedure and reads its result from a cursor out parameter rather than from the
     * statement's own result.
     */
    private ResultSet executeProcedure() throws Exception {
        // driver-specific type code used for the cursor out parameter
        int outType = -10;
        String params = null;
        boolean useCall = true;
        int paramType = -1;

        paramReader.resetParamIndex();
        // First pass builds the "?" list. A type 4 parameter adds no "?" but switches to the "{? =
        // call ...}" form, so types 1,1,4 give "{? = call p (?,?) }".
        while (!paramReader.isAfterLastDataParam()) {
            paramType = paramReader.getCurrentParamTypeCode();

            if (paramType == 4) {
                useCall = false;
            } else if (params == null) {
                params = "?";
            } else {
                params = params + ",?";
            }
            paramReader.nextParamIndex();
        }

        if (params == null) params = "";
        String callText = null;

        if (useCall) {
            callText = "{call " + procName + " (" + params + ") }";
        } else {
            callText = "{? = call " + procName + " (" + params + ") }";
        }
        callStatement = connection.prepareCall(callText);

        try {
            if (queryTimeout > 0) callStatement.setQueryTimeout(queryTimeout);
            if (DebugLog.enabled)
                DebugLog.log("set QueryTimeout:"
                        + queryTimeout + " seconds");
        } catch (Exception e) {
            DebugLog.log("set QueryTimeout error.");
        }

        // index advances for every parameter, type 4 included, so with types 1,1,4 the values bind
        // to slots 1 and 2 and slot 3 is registered as out.
        int index = 1;
        int outIndex = 1;

        paramReader.resetParamIndex();
        while (!paramReader.isAfterLastDataParam()) {
            String paramName = paramReader.getCurrentParamName();
            String paramValue = paramReader.getCurrentParamValue();
            paramType = paramReader.getCurrentParamTypeCode();

            // Any type other than 1 is registered as out: flagged ones with the cursor type, the
            // rest as 12 (JDBC VARCHAR).
            if (paramType != 1) {
                if (paramReader.isCurrentParamFlagSet()) {
                    callStatement.registerOutParameter(index, outType);
                    // If several are flagged, the last one wins; with none flagged, outIndex stays
                    // 1.
                    outIndex = index;
                } else {
                    callStatement.registerOutParameter(index, 12);
                }
            }
            if (paramType == 1 || paramType == 2) {
                // Names with this prefix carry their own value from paramReader; all others are
                // looked up by name through getParamValue.
                if (paramName.startsWith("YD_ProcedureParamValue_")) {
                    callStatement.setString(index, paramValue);
                } else {
                    callStatement.setString(index, getParamValue(paramName));
                }
            }
            index = index + 1;
            paramReader.nextParamIndex();
        }
        callStatement.execute();
        // The cursor slot's value is cast to ResultSet, so a slot holding anything else throws
        // ClassCastException.
        resultSet = (ResultSet) callStatement.getObject(outIndex);
        return resultSet;
    }

    /**
     * This and runCallableAlt, runCallableFallback, runCallableOuter and runCallableDirect all
     * reach executeCallable for procedures and executeStatement otherwise.
     */
    protected ResultSet runCallable() throws Exception {
        if (isProcedure) {
            return runCallableImpl();
        }
        return executeStatement();
    }

    private ResultSet runCallableImpl() throws Exception {
        return executeCallable();
    }

    protected ResultSet runCallableAlt() throws Exception {
        if (isProcedure) {
            return runCallableAltImpl();
        }
        return executeStatement();
    }

    private ResultSet runCallableAltImpl() throws Exception {
        return executeCallable();
    }

    protected ResultSet runCallableFallback() throws Exception {
        if (isProcedure) {
            return executeCallable();
        }
        return executeStatement();
    }

    /**
     * Calls the procedure and takes the first result set the call produces, skipping update
     * counts.
     */
    private ResultSet executeCallable() throws Exception {
        boolean useCall = true;
        String params = null;
        int paramType = -1;
        // a number after ';' in the procedure name selects plain call (>0) or call with return value
        int semi = procName.indexOf(";");
        String callText = null;
        // Only a ';' after the first character counts. "p;1" keeps the plain call, "p;0" selects
        // the return-value form, and a non-numeric suffix keeps the plain call. procName, suffix
        // included, is still placed whole into the call text.
        if (semi > 0) {
            String rest = procName.substring(semi + 1);
            try {
                useCall = Integer.parseInt(rest) > 0;
            } catch (Exception e) {
                useCall = true;
            }
        }
        paramReader.resetParamIndex();
        while (!paramReader.isAfterLastDataParam()) {
            paramType = paramReader.getCurrentParamTypeCode();
            // Type 4 parameters are skipped entirely here and take no placeholder.
            if (paramType == 4) {
                paramReader.nextParamIndex();
                continue;
            }
            if (params == null) {
                params = "?";
            } else {
                params = params + ",?";
            }
            paramReader.nextParamIndex();
        }
        if (params == null) {
            params = "";
        }
        if (useCall) {
            // With no placeholders, the plain form drops the parentheses and gives "{call p }".
            if (params == "") {
                callText = "{call " + procName + " }";
            } else {
                callText = "{call " + procName + " (" + params
                        + ") }";
            }
        } else {
            // The return-value form always keeps the parentheses, even when empty.
            callText = "{? = call " + procName + " (" + params + ") }";
        }
        callStatement = connection.prepareCall(callText);
        try {
            if (queryTimeout > 0) callStatement.setQueryTimeout(queryTimeout);
            if (DebugLog.enabled)
                DebugLog.log("set QueryTimeout:"
                        + queryTimeout + " seconds");
        } catch (Exception e) {
            DebugLog.log("set QueryTimeout error.");
        }
        int index = 1;
        // The return value occupies slot 1 as VARCHAR, so parameters start at slot 2.
        if (!useCall) {
            callStatement.registerOutParameter(index, 12);
            index = index + 1;
        }

        paramReader.resetParamIndex();
        while (!paramReader.isAfterLastDataParam()) {
            String paramName = paramReader.getCurrentParamName();
            String paramValue = paramReader.getCurrentParamValue();
            paramType = paramReader.getCurrentParamTypeCode();

            // Types 2 and 3 are registered as out, 1 and 2 get bound values, and only types 1 to 3
            // take a slot. This matches the first pass, so types 1,3,4,2 use slots 1, 2 and 3.
            if (paramType == 2 || paramType == 3) {
                callStatement.registerOutParameter(index, 12);
            }
            if (paramType == 1 || paramType == 2) {
                if (paramName.startsWith("YD_ProcedureParamValue_")) {
                    callStatement.setString(index, paramValue);
                } else {
                    callStatement.setString(index, getParamValue(paramName));
                }
            }
            if (paramType >= 1 && paramType <= 3) {
                index = index + 1;
            }
            paramReader.nextParamIndex();
        }
        boolean executed = callStatement.execute();
        if (executed) {
            resultSet = callStatement.getResultSet();
        } else {
            // skip update counts until a result set appears or no results remain
            while ((resultSet = callStatement.getResultSet()) == null) {
                // A true result means the next result is a result set, and the loop condition
                // picks it up.
                if (callStatement.getMoreResults()) continue;
                // An update count of -1 with no result set means the results are exhausted, and
                // resultSet is left null.
                if (callStatement.getUpdateCount() == -1) break;
            }
        }
        return resultSet;
    }

    protected ResultSet runCallableOuter() throws Exception {
        if (isProcedure) {
            return runCallableBase();
        }
        return executeStatement();
    }

    private ResultSet runCallableBase() throws Exception {
        return executeCallable();
    }

    protected ResultSet runCallableDirect() throws Exception {
        if (isProcedure) {
            return runCallableDirectImpl();
        }
        return executeStatement();
    }

    private ResultSet runCallableDirectImpl() throws Exception {
        return executeCallable();
    }

    protected ResultSet runCallableSimple() throws Exception {
        if (isProcedure) {
            return executeCallableSimple();
        }
        return executeStatement();
    }

    /**
     * Like executeCallable, but without the ';' suffix handling, the return slot or the skipping
     * of update counts.
     */
    private ResultSet executeCallableSimple() throws Exception {
        boolean useCall = true;
        String params = null;
        int paramType = -1;
        String callText = null;
        paramReader.resetParamIndex();
        while (!paramReader.isAfterLastDataParam()) {
            paramType = paramReader.getCurrentParamTypeCode();
            if (paramType == 4) {
                paramReader.nextParamIndex();
                continue;
            }
            if (params == null) {
                params = "?";
            } else {
                params = params + ",?";
            }
            paramReader.nextParamIndex();
        }
        if (params == null) {
            params = "";
        }
        // useCall stays true in this method, so the call text is always the plain form with
        // parentheses, even "{call p () }".
        if (useCall) {
            callText = "{call " + procName + " (" + params
                    + ") }";
        } else {
            callText = "{? = call " + procName + " (" + params + ") }";
        }
        callStatement = connection.prepareCall(callText);
        try {
            if (queryTimeout > 0) callStatement.setQueryTimeout(queryTimeout);
            if (DebugLog.enabled)
                DebugLog.log("set QueryTimeout:"
                        + queryTimeout + " seconds");
        } catch (Exception e) {
            DebugLog.log("set QueryTimeout error.");
        }
        int index = 1;
        paramReader.resetParamIndex();
        while (!paramReader.isAfterLastDataParam()) {
            String paramName = paramReader.getCurrentParamName();
            String paramValue = paramReader.getCurrentParamValue();
            paramType = paramReader.getCurrentParamTypeCode();
            if (paramType == 2 || paramType == 3) {
                callStatement.registerOutParameter(index, 12);
            }
            if (paramType == 1 || paramType == 2) {
                if (paramName.startsWith("YD_ProcedureParamValue_")) {
                    callStatement.setString(index, paramValue);
                } else {
                    callStatement.setString(index, getParamValue(paramName));
                }
            }
            if (paramType >= 1 && paramType <= 3) {
                index = index + 1;
            }
            paramReader.nextParamIndex();
        }
        boolean executed = callStatement.execute();
        // When execute returns false, the resultSet field is left as it was and that value is
        // returned.
        if (executed) {
            resultSet = callStatement.getResultSet();
        }
        return resultSet;
    }

    /**
     * Closes in result set, callable, statement order inside one try. An exception from one close
     * skips the rest and is swallowed, and the fields keep their references.
     */
    protected void closeResources() {
        try {
            if (resultSet != null) resultSet.close();
            if (callStatement != null) callStatement.close();
            if (statement != null) statement.close();
        } catch (Exception e) {
        }
    }

    // "[@ ... @]" blocks are optional: a block is dropped when one of its parameters has no value
    private String resolveTemplate(String template) {
        // For text X[@Y@]Z, X and Z are kept as literals, and Y is kept only if every placeholder
        // in it resolves. Otherwise Y is dropped, markers and all.
        String remaining = template;
        int startBracket = remaining.indexOf("[@");
        int endBracket = remaining.indexOf("@]");
        // Without a complete marker pair, the whole template is resolved, with unset values
        // written as NULL.
        if (startBracket == -1 || endBracket == -1) {
            return resolveParamPlaceholdersNull(template);
        }
        StringBuffer sb = new StringBuffer("");
        String prefix = null;
        while (startBracket != -1 && endBracket != -1) {
            // Each pass copies the text before the first "[@" and takes the span through the first
            // "@]", markers included, as one block.
            prefix = remaining.substring(0, startBracket);
            sb.append(prefix);
            String block = remaining.substring(startBracket, endBracket + 2);
            block = resolveParamPlaceholders(block);
            if (block != null) {
                sb.append(block);
            }
            remaining = remaining.substring(endBracket + 2);

            startBracket = remaining.indexOf("[@");
            endBracket = remaining.indexOf("@]");
        }
        sb.append(remaining);
        String result = sb.toString();
        // Kept blocks still carry their markers, and each marker becomes a single space.
        result = ByteTransform.replaceAll(result, "[@", " ");
        result = ByteTransform.replaceAll(result, "@]", " ");
        // Placeholders outside blocks get their values here, with NULL for any that are unset.
        result = resolveParamPlaceholdersNull(result);
        return result;
    }

    /**
     * delim is appended before each value and once after the loop, carrying the literal text
     * around the placeholders as buf is consumed.
     */
    private String resolveParamPlaceholders(String text) {
        StringBuffer sb = new StringBuffer("");
        StringBuffer buf = new StringBuffer(text);
        StringBuffer delim = new StringBuffer();
        String name = null;
        while ((name = ByteTransform.findPlaceholder(buf, delim)) != null) {
            sb.append(delim);
            String value = getParamValue(name);
            if (value == null) {
                // A single unresolved name voids the whole block, and resolveTemplate then drops
                // it.
                return null;
            }
            sb.append(value);
        }
        sb.append(delim);
        return sb.toString();
    }

    private String resolveParamPlaceholdersNull(String text) {
        StringBuffer sb = new StringBuffer("");
        StringBuffer buf = new StringBuffer(text);
        StringBuffer delim = new StringBuffer();
        String name = null;
        while ((name = ByteTransform.findPlaceholder(buf, delim)) != null) {
            sb.append(delim);
            String value = getParamValue(name);
            if (value == null) {
                // An unset value becomes the bare word NULL, unquoted, in the SQL text.
                value = "NULL";
            }
            sb.append(value);
        }
        sb.append(delim);
        return sb.toString();
    }

    private String getParamValue(String name) {
        // Without reportParams, every name resolves to ":" plus the name and is never null, so all
        // optional blocks are kept.
        String fallback = ":" + name;
        if (reportParams == null) return fallback;
        // The result from reportParams is passed on unchanged, and callers treat null as "no
        // value".
        String value = reportParams.getParamValue(name, true);
        return value;
    }

    /**
     * Takes effect on the next getSql. A null from with a non-null to selects the reread path, and
     * a null to turns conversion off.
     */
    protected void setCharset(String from, String to) {
        fromCharset = from;
        toCharset = to;
    }
}
