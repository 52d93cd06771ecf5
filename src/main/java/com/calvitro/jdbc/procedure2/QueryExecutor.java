/*
 * Runs a report's SQL over a JDBC connection, either as a plain query or as a stored-routine call,
 * and returns the resulting ResultSet. For plain SQL, getParsedSql must run first: it expands
 * optional "[@ ... @]" blocks and parameter tokens through getParamValue, applies charset
 * conversion and stores the text in parsedSql for executeStatement. For routines, each run method
 * walks paramList twice, once to build the "{call ...}" escape string and once to bind inputs and
 * register outputs. Statements and the result set are kept in fields so that closeResources can
 * release them after the caller has read the rows.
 */
package com.calvitro.jdbc.procedure2;

import com.calvitro.autorun.config.DataSourceDefinition;
import com.calvitro.autorun.model.ByteArrayUtils;
import com.calvitro.jdbc.log.ReportLogger;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class QueryExecutor
{
  /**
   * Source of parameter values; when null, getParamValue returns ":" plus the name, so tokens stay
   * as placeholders.
   */
  protected SysReportsParamsFace reportParams = null;
  /**
   * Iterated with reset/isEnd/next; type 1 binds input only, 2 binds input and registers output, 3
   * registers output only, and 4 changes the call form.
   */
  protected DataSourceDefinition paramList = null;
  protected Connection connection = null;

  protected String sql = null;
  protected boolean isProcedure = false;
  /**
   * Seconds; applied to a statement only when greater than zero.
   */
  protected int queryTimeout = 0;

  private CallableStatement callStatement = null;
  private Statement statement = null;
  private ResultSet resultSet = null;
  private String parsedSql = null;

  /**
   * Expanded SQL before charset conversion; for procedures it is the empty string.
   */
  public String lastSql = null;
  private String fromCharset = null;
  private String toCharset = null;

  /**
   * Replaces CR (13) and LF (10) bytes with spaces (32) after encoding in charset, then decodes.
   * For example, "a\r\nb" becomes "a  b". Null or empty input gives "". An unknown charset falls
   * back to the platform default for both steps.
   */
  private String recodeText(String text, String charset)
  {
    if ((text == null) || (text.length() <= 0)) {
      return "";
    }
    byte[] bytes = null;
    try {
      bytes = text.getBytes(charset);
    } catch (Exception ex) {
      bytes = text.getBytes();
    }

    // replace CR and LF with spaces
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] == 13)
        bytes[i] = 32;
      if (bytes[i] == 10) {
        bytes[i] = 32;
      }
    }
    String text1 = null;
    try {
      text1 = new String(bytes, charset);
    } catch (Exception ex) {
      text1 = new String(bytes);
    }
    return text1;
  }

  /**
   * Procedures get an empty parsedSql, because their call text is built later from sql itself.
   */
  protected String getParsedSql() {
    if (this.isProcedure) {
      this.parsedSql = "";
    }
    else {
      this.parsedSql = resolveTemplate(this.sql);
    }

    this.lastSql = this.parsedSql;

    // When only toCharset is set, the default-platform bytes are reinterpreted in toCharset. An
    // unsupported name throws inside the try, which leaves parsedSql as it was.
    if ((this.fromCharset != null) && (this.toCharset != null)) {
      this.parsedSql = ByteArrayUtils.CodeTran(this.parsedSql, this.fromCharset, this.toCharset);
    }
    else if ((this.fromCharset == null) && (this.toCharset != null) && (this.parsedSql != null) && (this.parsedSql.length() > 0))
    {
      try {
        if (ReportLogger.enabled) ReportLogger.log(new StringBuffer("sql only ToCode:").append(this.toCharset).toString());
        this.parsedSql = new String(this.parsedSql.getBytes(), this.toCharset);
      }
      catch (Exception ex)
      {
      }
    }
    return this.parsedSql;
  }

  /**
   * Reads parsedSql, so getParsedSql must have run first. The Statement is kept in a field so that
   * closeResources can close it.
   */
  private ResultSet executeStatement() throws Exception {
    this.statement = this.connection.createStatement();
    try {
      // A failure to set the timeout is logged and the query still runs.
      if (this.queryTimeout > 0) this.statement.setQueryTimeout(this.queryTimeout);
      if (ReportLogger.enabled) ReportLogger.log(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
    } catch (Exception ex) {
      ReportLogger.log(new StringBuffer().append("set QueryTimeout error:").append(ex).toString());
    }
    this.statement.executeQuery(this.parsedSql);
    this.resultSet = this.statement.getResultSet();

    return this.resultSet;
  }

  protected ResultSet executeQuery() throws Exception {
    ResultSet rs = null;
    if (this.isProcedure) {
      rs = executeProcedure();
    } else {
      rs = executeStatement();
    }
    return rs;
  }

  /**
   * The first pass builds placeholders: a type-4 entry adds none and switches to the "{? = call"
   * form. Every other type adds one "?". For example, types [1,3] give "{call X (?,?) }".
   */
  private ResultSet executeProcedure() throws Exception {
    // -10 is the Oracle cursor type
    int cursorType = -10;

    String paramStr = null;
    boolean isFunction = true;
    int paramType = -1;

    this.paramList.reset();
    while (!this.paramList.isEnd())
    {
      paramType = this.paramList.getParamType();
      if (paramType == 4)
        isFunction = false;
      else if (paramStr == null) paramStr = "?"; else
        paramStr = new StringBuffer().append(paramStr).append(",?").toString();

      this.paramList.next();
    }

    if (paramStr == null) {
      paramStr = "";
    }
    String sqlCall = null;
    if (isFunction)
      sqlCall = new StringBuffer().append("{call ").append(this.sql).append(" (").append(paramStr).append(") }").toString();
    else {
      sqlCall = new StringBuffer().append("{? = call ").append(this.sql).append(" (").append(paramStr).append(") }").toString();
    }
    this.callStatement = this.connection.prepareCall(sqlCall);
    try {
      if (this.queryTimeout > 0) this.callStatement.setQueryTimeout(this.queryTimeout);
      if (ReportLogger.enabled) ReportLogger.log(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString()); 
    }
    catch (Exception ex) { ReportLogger.log("set QueryTimeout error."); }

    // Unlike the first pass, index advances for every entry, type 4 included.
    int index = 1;
    int outIndex = 1;
    this.paramList.reset();
    while (!this.paramList.isEnd())
    {
      String paramName = this.paramList.getParamName();
      String paramValue = this.paramList.getValue();
      paramType = this.paramList.getParamType();

      if (paramType != 1) {
        // A cursor out parameter records its index in outIndex. If none is flagged, outIndex stays
        // 1.
        if (this.paramList.isOutParam()) {
          this.callStatement.registerOutParameter(index, cursorType);
          outIndex = index;
        } 
        else {
          this.callStatement.registerOutParameter(index, 12);
        }
      }
      if ((paramType == 1) || (paramType == 2)) {
        // Names with this prefix carry their value directly. All other names are looked up through
        // getParamValue.
        if (paramName.startsWith("YD_ProcedureParamValue_"))
          this.callStatement.setString(index, paramValue);
        else {
          this.callStatement.setString(index, getParamValue(paramName));
        }
      }

      index++;
      this.paramList.next();
    }

    this.callStatement.execute();
    // The cursor at outIndex is cast to ResultSet, so that slot must hold a cursor after execute.
    this.resultSet = ((ResultSet)this.callStatement.getObject(outIndex));

    return this.resultSet;
  }

  /**
   * This, executeStoredQuery, executeCallOrQuery and executeStoredBatch all reach
   * runStoredProcedure for procedures. Otherwise they run the parsed SQL.
   */
  protected ResultSet executeStoredFunction()
    throws Exception
  {
    ResultSet rs = null;

    if (this.isProcedure) {
      rs = runStoredFunction();
    } else {
      rs = executeStatement();
    }
    return rs;
  }

  private ResultSet runStoredFunction() throws Exception
  {
    return runStoredProcedure();
  }

  protected ResultSet executeStoredQuery()
    throws Exception
  {
    ResultSet rs = null;

    if (this.isProcedure) {
      rs = runStoredQuery();
    } else {
      rs = executeStatement();
    }
    return rs;
  }

  private ResultSet runStoredQuery() throws Exception
  {
    return runStoredProcedure();
  }

  protected ResultSet executeStoredProcedure()
    throws Exception
  {
    ResultSet rs = null;
    if (this.isProcedure) {
      rs = runStoredProcedure();
    } else {
      rs = executeStatement();
    }
    return rs;
  }

  /**
   * The ';' suffix stays in sql and is written unchanged into the call text. For example, "p;0"
   * with types [1,2,4] gives "{? = call p;0 (?,?) }". When no suffix parses as an integer, the
   * plain call form is kept.
   */
  private ResultSet runStoredProcedure() throws Exception
  {
    boolean isFunction = true;

    // a numeric suffix after ';' selects the call form: > 0 plain call, otherwise "? = call"
    int pos_1 = this.sql.indexOf(";");
    if (pos_1 > 0) {
      String msg_1 = this.sql.substring(pos_1 + 1);
      try {
        isFunction = Integer.parseInt(msg_1) > 0;
      }
      catch (Exception ex) {
      }
    }
    String paramStr = null;

    int paramType = -1;
    this.paramList.reset();
    while (!this.paramList.isEnd()) {
      paramType = this.paramList.getParamType();
      if (paramType != 4)
      {
        if (paramStr == null)
          paramStr = "?";
        else
          paramStr = new StringBuffer().append(paramStr).append(",?").toString();
      }
      this.paramList.next();
    }

    if (paramStr == null) {
      paramStr = "";
    }
    String sqlCall = null;

    if (isFunction) {
      // Reference comparison; it matches when no entries gave a placeholder, because paramStr was
      // then set to the literal "". In that case the call omits the parentheses: "{call p }".
      if (paramStr == "")
        sqlCall = new StringBuffer().append("{call ").append(this.sql).append(" }").toString();
      else
        sqlCall = new StringBuffer().append("{call ").append(this.sql).append(" (").append(paramStr).append(") }").toString();
    }
    else {
      sqlCall = new StringBuffer().append("{? = call ").append(this.sql).append(" (").append(paramStr).append(") }").toString();
    }
    this.callStatement = this.connection.prepareCall(sqlCall);
    try {
      if (this.queryTimeout > 0) this.callStatement.setQueryTimeout(this.queryTimeout);
      if (ReportLogger.enabled) ReportLogger.log(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString()); 
    }
    catch (Exception ex) {
      ReportLogger.log("set QueryTimeout error.");
    }

    int index = 1;
    // With the "? =" form, slot 1 is the VARCHAR return value, so parameters start at slot 2.
    if (!isFunction) {
      this.callStatement.registerOutParameter(index, 12);
      index++;
    }
    this.paramList.reset();
    while (!this.paramList.isEnd())
    {
      String paramName = this.paramList.getParamName();
      String paramValue = this.paramList.getValue();
      paramType = this.paramList.getParamType();

      if ((paramType == 2) || (paramType == 3))
      {
        this.callStatement.registerOutParameter(index, 12);
      }
      if ((paramType == 1) || (paramType == 2))
      {
        if (paramName.startsWith("YD_ProcedureParamValue_")) {
          this.callStatement.setString(index, paramValue);
        }
        else {
          this.callStatement.setString(index, getParamValue(paramName));
        }
      }

      // Only types 1 to 3 consume a slot. In the example above, slot 2 receives the type-1 input,
      // slot 3 is registered and bound for type 2, and type 4 uses no slot.
      if ((paramType >= 1) && (paramType <= 3)) index++;

      this.paramList.next();
    }
    boolean HasResult = this.callStatement.execute();

    // When execute reports an update count first, the loop keeps advancing until a ResultSet
    // appears. It stops when getMoreResults is false and the update count is -1, which leaves
    // resultSet null.
    if (HasResult)
    {
      this.resultSet = this.callStatement.getResultSet();
    }
    else
    {
      // skip update counts until a result set appears or no results remain
      while ((this.resultSet = this.callStatement.getResultSet()) == null
          && ((this.callStatement.getMoreResults()) || (this.callStatement.getUpdateCount() != -1))) {
      }
    }
    return this.resultSet;
  }

  protected ResultSet executeCallOrQuery()
    throws Exception
  {
    ResultSet rs = null;
    if (this.isProcedure) {
      rs = runCallOrQuery();
    } else {
      rs = executeStatement();
    }
    return rs;
  }

  private ResultSet runCallOrQuery() throws Exception
  {
    return runStoredProcedure();
  }

  protected ResultSet executeStoredBatch()
    throws Exception
  {
    ResultSet rs = null;
    if (this.isProcedure) {
      rs = runStoredBatch();
    } else {
      rs = executeStatement();
    }
    return rs;
  }

  private ResultSet runStoredBatch() throws Exception
  {
    return runStoredProcedure();
  }

  protected ResultSet executeStoredCommand()
    throws Exception
  {
    ResultSet rs = null;
    if (this.isProcedure) {
      rs = runStoredCommand();
    } else {
      rs = executeStatement();
    }
    return rs;
  }

  /**
   * isFunction is never changed, so this always builds "{call X (...)}" with parentheses, even
   * when they are empty. No return slot is registered.
   */
  private ResultSet runStoredCommand() throws Exception
  {
    boolean isFunction = true;
    String paramStr = null;

    int paramType = -1;
    this.paramList.reset();
    while (!this.paramList.isEnd()) {
      paramType = this.paramList.getParamType();
      if (paramType != 4)
      {
        if (paramStr == null)
          paramStr = "?";
        else
          paramStr = new StringBuffer().append(paramStr).append(",?").toString();
      }
      this.paramList.next();
    }

    if (paramStr == null) {
      paramStr = "";
    }
    String sqlCall = null;

    if (isFunction) {
      sqlCall = new StringBuffer().append("{call ").append(this.sql).append(" (").append(paramStr).append(") }").toString();
    }
    else {
      sqlCall = new StringBuffer().append("{? = call ").append(this.sql).append(" (").append(paramStr).append(") }").toString();
    }
    this.callStatement = this.connection.prepareCall(sqlCall);
    try {
      if (this.queryTimeout > 0) this.callStatement.setQueryTimeout(this.queryTimeout);
      if (ReportLogger.enabled) ReportLogger.log(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString()); 
    }
    catch (Exception ex) {
      ReportLogger.log("set QueryTimeout error.");
    }

    int index = 1;
    this.paramList.reset();
    while (!this.paramList.isEnd())
    {
      String paramName = this.paramList.getParamName();
      String paramValue = this.paramList.getValue();
      paramType = this.paramList.getParamType();

      if ((paramType == 2) || (paramType == 3))
      {
        this.callStatement.registerOutParameter(index, 12);
      }
      if ((paramType == 1) || (paramType == 2))
      {
        if (paramName.startsWith("YD_ProcedureParamValue_"))
          this.callStatement.setString(index, paramValue);
        else {
          this.callStatement.setString(index, getParamValue(paramName));
        }
      }

      if ((paramType >= 1) && (paramType <= 3)) index++;

      this.paramList.next();
    }

    boolean HasResult = this.callStatement.execute();
    // resultSet is assigned only when execute returns true; otherwise the field keeps its current
    // value.
    if (HasResult) {
      this.resultSet = this.callStatement.getResultSet();
    }

    return this.resultSet;
  }

  /**
   * The result set is closed before the statements that produced it, and any exception is
   * swallowed. The fields keep their references afterwards.
   */
  protected void closeResources() {
    try {
      if (this.resultSet != null) this.resultSet.close();
      if (this.callStatement != null) this.callStatement.close();
      if (this.statement != null) this.statement.close();
    }
    catch (Exception ex) {
    }
  }

  // "[@ ... @]" blocks are optional: a block is dropped when one of its parameters has no value
  private String resolveTemplate(String template) {
    // Both markers must be present for blocks to be processed. Otherwise the whole template goes
    // through lenient substitution.
    String sql1 = template;
    int pos_1 = sql1.indexOf("[@");
    int end_1 = sql1.indexOf("@]");

    if ((pos_1 != -1) && (end_1 != -1))
    {
      StringBuffer sqlBuf = new StringBuffer("");
      String partStr = null;
      while ((pos_1 != -1) && (end_1 != -1))
      {
        // Text before the block is copied as is. The block, including its markers, is substituted
        // strictly and dropped whole when that returns null.
        partStr = sql1.substring(0, pos_1);
        sqlBuf.append(partStr);

        String sqlPart = sql1.substring(pos_1, end_1 + 2);

        sqlPart = substituteParamsStrict(sqlPart);

        if (sqlPart != null) {
          sqlBuf.append(sqlPart);
        }

        sql1 = sql1.substring(end_1 + 2);
        pos_1 = sql1.indexOf("[@");
        end_1 = sql1.indexOf("@]");
      }
      sqlBuf.append(sql1);
      sql1 = sqlBuf.toString();
      // Markers from kept blocks become spaces. The lenient pass then rescans the whole text,
      // including values already inserted by the strict pass.
      sql1 = ByteArrayUtils.replace(sql1, "[@", " ");
      sql1 = ByteArrayUtils.replace(sql1, "@]", " ");
      sql1 = substituteParamsLenient(sql1);
    } else {
      sql1 = substituteParamsLenient(template);
    }
    return sql1;
  }

  /**
   * Copies whatever delimiter holds after each nextToken call, then the token's value. The first
   * token without a value makes the whole result null, which tells resolveTemplate to drop the
   * block.
   */
  private String substituteParamsStrict(String sql1) {
    StringBuffer result = new StringBuffer("");
    StringBuffer buf = new StringBuffer(sql1);

    StringBuffer delimiter = new StringBuffer();
    String token = null;
    String hostStr = null;

    while ((token = ByteArrayUtils.nextToken(buf, delimiter)) != null) {
      result.append(delimiter);
      hostStr = getParamValue(token);

      if (hostStr == null) return null;

      result.append(hostStr);
    }

    // Text after the last token is still in delimiter when nextToken returns null.
    result.append(delimiter);
    return result.toString();
  }

  private String substituteParamsLenient(String content) {
    StringBuffer result = new StringBuffer("");
    StringBuffer buf = new StringBuffer(content);

    StringBuffer delimiter = new StringBuffer();
    String token = null;
    String hostStr = null;

    while ((token = ByteArrayUtils.nextToken(buf, delimiter)) != null) {
      result.append(delimiter);
      hostStr = getParamValue(token);

      // Missing values become the SQL literal NULL instead of dropping anything.
      if (hostStr == null) hostStr = "NULL";

      result.append(hostStr);
    }

    result.append(delimiter);
    return result.toString();
  }

  private String getParamValue(String paramName) {
    String str = new StringBuffer().append(":").append(paramName).toString();
    if (this.reportParams == null) return str;

    // The value may be null. The strict and lenient substitutions handle that case differently.
    String paramValue = this.reportParams.getParamValue(paramName, true);
    return paramValue;
  }

  /**
   * Takes effect only for later getParsedSql calls. With both set, CodeTran is used; with only
   * toCode, the bytes are reinterpreted.
   */
  protected void setCharsets(String fromCode, String toCode)
  {
    this.fromCharset = fromCode;
    this.toCharset = toCode;
  }
}
