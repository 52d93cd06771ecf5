/*
 * Builds and runs report queries over JDBC, either as SQL text with parameters filled in or as a
 * stored-procedure call whose parameters come from a DataSourceConfig cursor. In text mode, getSql
 * expands parameters and optional [@ … @] sections into currentSql and may re-encode it;
 * executeStatement then runs that stored text, so getSql must be called first. In procedure mode,
 * sqlText is the procedure name, and config is walked twice: once to count placeholders, then
 * again to register and bind them. Each execute path keeps its statement and result set in fields
 * so that close can release them.
 */
package com.calvitro.OoO0o0o0oO0000O0OOooOo.data;

import com.calvitro.reportcore.log.ReportLogger;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.model.DataSourceConfig;
import com.calvitro.OoO0o0o0oO0000O0OOooOo.util.TextUtil;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class SqlQueryExecutor {
   /**
    * Supplies parameter values; when null, getParamValue returns a ":name" placeholder instead of
    * a value.
    */
   protected SysReportsParamsFace paramsFace = null;
   protected DataSourceConfig config = null;
   /**
    * Never assigned in this class; it must be non-null before any execute method runs, because
    * each one dereferences it to create a statement.
    */
   protected Connection connection = null;
   /**
    * Holds the query text in statement mode and the procedure name, including any ";n" suffix, in
    * procedure mode.
    */
   protected String sqlText = null;
   protected boolean useProcedure = false;
   /**
    * Timeout in seconds; zero or a negative value leaves the driver's default in place.
    */
   protected int queryTimeout = 0;
   private CallableStatement callableStatement = null;
   private Statement statement = null;
   private ResultSet resultSet = null;
   /**
    * The SQL that executeStatement actually sends, produced by the most recent getSql call.
    */
   private String currentSql = null;
   /**
    * Copy of the expanded SQL taken before any charset conversion, so it can be read in its
    * unconverted form.
    */
   public String rawSql = null;
   /**
    * With toCode, this selects how getSql re-encodes the SQL; a null fromCode with a non-null
    * toCode selects the byte reinterpretation branch.
    */
   private String fromCode = null;
   private String toCode = null;

   /**
    * Converts to bytes in the requested charset, falling back to the platform default if that
    * fails, turns every CR (13) and LF (10) byte into a space (32), and decodes with the same
    * charset rule; null or empty input gives "".
    */
   private String replaceLineBreaks(String text, String charset) {
      if (text != null && text.length() > 0) {
         byte[] bytes = null;

         try {
            bytes = text.getBytes(charset);
         } catch (Exception e) {
            bytes = text.getBytes();
         }

         for(int i = 0; i < bytes.length; ++i) {
            if (bytes[i] == 13) {
               bytes[i] = 32;
            }

            if (bytes[i] == 10) {
               bytes[i] = 32;
            }
         }

         String result = null;

         try {
            result = new String(bytes, charset);
         } catch (Exception e) {
            result = new String(bytes);
         }

         return result;
      } else {
         return "";
      }
   }

   protected String getSql() {
      // A procedure call is built from sqlText elsewhere, so in this mode the expanded SQL is just
      // an empty string.
      if (this.useProcedure) {
         this.currentSql = "";
      } else {
         this.currentSql = this.expandParams(this.sqlText);
      }

      this.rawSql = this.currentSql;
      // When both codes are set, conversion is left to TextUtil.CodeTran; when only toCode is set,
      // the default-encoded bytes are decoded as toCode, and any failure leaves currentSql
      // unchanged.
      if (this.fromCode != null && this.toCode != null) {
         this.currentSql = TextUtil.CodeTran(this.currentSql, this.fromCode, this.toCode);
      } else if (this.fromCode == null && this.toCode != null && this.currentSql != null && this.currentSql.length() > 0) {
         try {
            if (ReportLogger.debugEnabled) {
               ReportLogger.debug(new StringBuffer().append("sql only ToCode:").append(this.toCode).toString());
            }

            this.currentSql = new String(this.currentSql.getBytes(), this.toCode);
         } catch (Exception e) {
            ;
         }
      }

      return this.currentSql;
   }

   /**
    * Runs currentSql, not sqlText, so getSql has to be called first or the statement receives
    * null.
    */
   private ResultSet executeStatement() throws Exception {
      this.statement = this.connection.createStatement();

      // A failure to set the timeout is only logged, and the query still runs without it.
      try {
         if (this.queryTimeout > 0) {
            this.statement.setQueryTimeout(this.queryTimeout);
         }

         if (ReportLogger.debugEnabled) {
            ReportLogger.debug(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
         }
      } catch (Exception e) {
         ReportLogger.debug(new StringBuffer().append("set QueryTimeout error:").append(e).toString());
      }

      // The ResultSet returned here is ignored; the same one is fetched again through getResultSet
      // and kept in the field for close.
      this.statement.executeQuery(this.currentSql);
      this.resultSet = this.statement.getResultSet();
      return this.resultSet;
   }

   protected ResultSet executeQuery() throws Exception {
      if (this.useProcedure) {
         return this.executeProcedure();
      } else {
         return this.executeStatement();
      }
   }

   /**
    * First pass over config: type 4 gives no placeholder but switches to the "{? = call …}" form,
    * and every other type adds one "?".
    */
   private ResultSet executeProcedure() throws Exception {
      // Oracle cursor type, used for the parameter that returns the result set
      int cursorType = -10;
      String placeholders = null;
      boolean plainCall = true;
      int paramType = -1;
      this.config.reset();

      while(!this.config.isEnd()) {
         paramType = this.config.getParamType();
         if (paramType == 4) {
            plainCall = false;
         } else if (placeholders == null) {
            placeholders = "?";
         } else {
            placeholders = new StringBuffer().append(placeholders).append(",?").toString();
         }

         this.config.next();
      }

      if (placeholders == null) {
         placeholders = "";
      }

      String callSql = null;
      if (plainCall) {
         // Example: types [1,3] give "{call p (?,?) }", while types [4,1,3] give "{? = call p
         // (?,?) }".
         callSql = new StringBuffer().append("{call ").append(this.sqlText).append(" (").append(placeholders).append(") }").toString();
      } else {
         callSql = new StringBuffer().append("{? = call ").append(this.sqlText).append(" (").append(placeholders).append(") }").toString();
      }

      this.callableStatement = this.connection.prepareCall(callSql);

      try {
         if (this.queryTimeout > 0) {
            this.callableStatement.setQueryTimeout(this.queryTimeout);
         }

         if (ReportLogger.debugEnabled) {
            ReportLogger.debug(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
         }
      } catch (Exception e) {
         ReportLogger.debug("set QueryTimeout error.");
      }

      // Second pass: paramIndex advances for every entry, type 4 included, so a type-4 entry at
      // the front takes position 1, which is the return slot of the "{? =" form.
      int paramIndex = 1;
      int resultIndex = 1;
      this.config.reset();

      while(!this.config.isEnd()) {
         String paramName = this.config.getParamName();
         String paramValue = this.config.getValue();
         paramType = this.config.getParamType();
         // Every non-input type is registered as an output, as a cursor if config marks it as an
         // out parameter and otherwise as VARCHAR (12). The last cursor registered becomes the
         // index that is read back.
         if (paramType != 1) {
            if (this.config.isOutParam()) {
               this.callableStatement.registerOutParameter(paramIndex, cursorType);
               resultIndex = paramIndex;
            } else {
               this.callableStatement.registerOutParameter(paramIndex, 12);
            }
         }

         if (paramType == 1 || paramType == 2) {
            // Names with this prefix carry their literal value in config; any other name is looked
            // up through getParamValue.
            if (paramName.startsWith("YD_ProcedureParamValue_")) {
               this.callableStatement.setString(paramIndex, paramValue);
            } else {
               this.callableStatement.setString(paramIndex, this.getParamValue(paramName));
            }
         }

         ++paramIndex;
         this.config.next();
      }

      this.callableStatement.execute();
      // The result set comes from the cursor output parameter at resultIndex, not from
      // getResultSet; if no cursor was registered, index 1 is read.
      this.resultSet = (ResultSet)this.callableStatement.getObject(resultIndex);
      return this.resultSet;
   }

   /**
    * This wrapper, like executeFunction, executeCallSimple, executeCallAlt and executeCallAlt2,
    * runs executeCallable in procedure mode and executeStatement otherwise.
    */
   protected ResultSet executeCallWithOutParams() throws Exception {
      if (this.useProcedure) {
         return this.executeCallWithOutParamsInternal();
      } else {
         return this.executeStatement();
      }
   }

   private ResultSet executeCallWithOutParamsInternal() throws Exception {
      return this.executeCallable();
   }

   protected ResultSet executeFunction() throws Exception {
      if (this.useProcedure) {
         return this.executeFunctionInternal();
      } else {
         return this.executeStatement();
      }
   }

   private ResultSet executeFunctionInternal() throws Exception {
      return this.executeCallable();
   }

   protected ResultSet executeCallSimple() throws Exception {
      if (this.useProcedure) {
         return this.executeCallable();
      } else {
         return this.executeStatement();
      }
   }

   private ResultSet executeCallable() throws Exception {
      boolean plainCall = true;
      // a number after ';' in the procedure name selects plain call (> 0) or call with return value
      int semicolonPos = this.sqlText.indexOf(";");
      if (semicolonPos > 0) {
         String suffix = this.sqlText.substring(semicolonPos + 1);

         try {
            int mode = Integer.parseInt(suffix);
            plainCall = mode > 0;
         } catch (Exception e) {
            ;
         }
      }

      String placeholders = null;
      int paramType = -1;
      this.config.reset();

      // Type-4 entries are left out of the placeholders here, unlike in executeProcedure, which
      // does count them toward the return form.
      while(!this.config.isEnd()) {
         paramType = this.config.getParamType();
         if (paramType != 4) {
            if (placeholders == null) {
               placeholders = "?";
            } else {
               placeholders = new StringBuffer().append(placeholders).append(",?").toString();
            }
         }

         this.config.next();
      }

      if (placeholders == null) {
         placeholders = "";
      }

      String callSql = null;
      if (plainCall) {
         if (placeholders == "") {
            callSql = new StringBuffer().append("{call ").append(this.sqlText).append(" }").toString();
         } else {
            callSql = new StringBuffer().append("{call ").append(this.sqlText).append(" (").append(placeholders).append(") }").toString();
         }
      } else {
         callSql = new StringBuffer().append("{? = call ").append(this.sqlText).append(" (").append(placeholders).append(") }").toString();
      }

      this.callableStatement = this.connection.prepareCall(callSql);
      // With the return form, position 1 is the VARCHAR return value, so parameter binding starts
      // at position 2.
      if (!plainCall) {
         this.callableStatement.registerOutParameter(1, 12);
      }

      try {
         if (this.queryTimeout > 0) {
            this.callableStatement.setQueryTimeout(this.queryTimeout);
         }

         if (ReportLogger.debugEnabled) {
            ReportLogger.debug(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
         }
      } catch (Exception e) {
         ReportLogger.debug("set QueryTimeout error.");
      }

      int paramIndex = plainCall ? 1 : 2;
      this.config.reset();

      while(!this.config.isEnd()) {
         String paramName = this.config.getParamName();
         String paramValue = this.config.getValue();
         paramType = this.config.getParamType();
         // Types 2 and 3 are registered as VARCHAR outputs, and types 1 and 2 get bound values.
         // Only types 1 to 3 use up a position, so type-4 entries take no index.
         if (paramType == 2 || paramType == 3) {
            this.callableStatement.registerOutParameter(paramIndex, 12);
         }

         if (paramType == 1 || paramType == 2) {
            if (paramName.startsWith("YD_ProcedureParamValue_")) {
               this.callableStatement.setString(paramIndex, paramValue);
            } else {
               this.callableStatement.setString(paramIndex, this.getParamValue(paramName));
            }
         }

         // Example: with the return form and types [1,3,4], the code calls setString(2), then
         // registerOutParameter(3), and the type-4 entry binds nothing.
         if (paramType >= 1 && paramType <= 3) {
            ++paramIndex;
         }

         this.config.next();
      }

      boolean hasResultSet = this.callableStatement.execute();
      if (hasResultSet) {
         this.resultSet = this.callableStatement.getResultSet();
      } else {
         // skip update counts until the first result set or the end of results
         while((this.resultSet = this.callableStatement.getResultSet()) == null) {
            // Under JDBC, getMoreResults returning false together with an update count of -1 means
            // no results remain, so resultSet stays null.
            if (!this.callableStatement.getMoreResults() && this.callableStatement.getUpdateCount() == -1) {
               break;
            }
         }
      }

      return this.resultSet;
   }

   protected ResultSet executeCallAlt() throws Exception {
      if (this.useProcedure) {
         return this.executeCallAltInternal();
      } else {
         return this.executeStatement();
      }
   }

   private ResultSet executeCallAltInternal() throws Exception {
      return this.executeCallable();
   }

   protected ResultSet executeCallAlt2() throws Exception {
      if (this.useProcedure) {
         return this.executeCallAlt2Internal();
      } else {
         return this.executeStatement();
      }
   }

   private ResultSet executeCallAlt2Internal() throws Exception {
      return this.executeCallable();
   }

   protected ResultSet executeCallNoOut() throws Exception {
      if (this.useProcedure) {
         return this.executeCallNoOutInternal();
      } else {
         return this.executeStatement();
      }
   }

   /**
    * Same placeholder and binding rules as executeCallable, except that the call is always the
    * plain "{call name (…) }" form, even with empty parentheses.
    */
   private ResultSet executeCallNoOutInternal() throws Exception {
      boolean plainCall = true;
      String placeholders = null;
      int paramType = -1;
      this.config.reset();

      while(!this.config.isEnd()) {
         paramType = this.config.getParamType();
         if (paramType != 4) {
            if (placeholders == null) {
               placeholders = "?";
            } else {
               placeholders = new StringBuffer().append(placeholders).append(",?").toString();
            }
         }

         this.config.next();
      }

      if (placeholders == null) {
         placeholders = "";
      }

      String callSql = null;
      if (plainCall) {
         callSql = new StringBuffer().append("{call ").append(this.sqlText).append(" (").append(placeholders).append(") }").toString();
      } else {
         callSql = new StringBuffer().append("{? = call ").append(this.sqlText).append(" (").append(placeholders).append(") }").toString();
      }

      this.callableStatement = this.connection.prepareCall(callSql);

      try {
         if (this.queryTimeout > 0) {
            this.callableStatement.setQueryTimeout(this.queryTimeout);
         }

         if (ReportLogger.debugEnabled) {
            ReportLogger.debug(new StringBuffer().append("set QueryTimeout:").append(this.queryTimeout).append(" seconds").toString());
         }
      } catch (Exception e) {
         ReportLogger.debug("set QueryTimeout error.");
      }

      int paramIndex = 1;
      this.config.reset();

      while(!this.config.isEnd()) {
         String paramName = this.config.getParamName();
         String paramValue = this.config.getValue();
         paramType = this.config.getParamType();
         if (paramType == 2 || paramType == 3) {
            this.callableStatement.registerOutParameter(paramIndex, 12);
         }

         if (paramType == 1 || paramType == 2) {
            if (paramName.startsWith("YD_ProcedureParamValue_")) {
               this.callableStatement.setString(paramIndex, paramValue);
            } else {
               this.callableStatement.setString(paramIndex, this.getParamValue(paramName));
            }
         }

         if (paramType >= 1 && paramType <= 3) {
            ++paramIndex;
         }

         this.config.next();
      }

      // The field is only replaced when execute reports a result set; otherwise whatever value it
      // already held is returned.
      if (this.callableStatement.execute()) {
         this.resultSet = this.callableStatement.getResultSet();
      }

      return this.resultSet;
   }

   /**
    * Closes the result set, then the callable statement, then the plain statement; exceptions are
    * swallowed and the fields are not reset.
    */
   protected void close() {
      try {
         if (this.resultSet != null) {
            this.resultSet.close();
         }

         if (this.callableStatement != null) {
            this.callableStatement.close();
         }

         if (this.statement != null) {
            this.statement.close();
         }
      } catch (Exception e) {
         ;
      }

   }

   // Sections enclosed in [@ ... @] are dropped when one of their parameters has no value
   private String expandParams(String sqlText) {
      // Each pass copies the text before "[@", resolves the section up to and including "@]", and
      // then continues with the remainder.
      String rest = sqlText;
      String part = null;
      int sectionStart = rest.indexOf("[@");
      int sectionEnd = rest.indexOf("@]");
      if (sectionStart != -1 && sectionEnd != -1) {
         StringBuffer buffer = new StringBuffer("");

         for(part = null; sectionStart != -1 && sectionEnd != -1; sectionEnd = rest.indexOf("@]")) {
            part = rest.substring(0, sectionStart);
            buffer.append(part);
            part = rest.substring(sectionStart, sectionEnd + 2);
            // Yields null if any parameter in the section has a null value, in which case the
            // whole section is left out of the output.
            part = this.resolveParams(part);
            if (part != null) {
               buffer.append(part);
            }

            rest = rest.substring(sectionEnd + 2);
            sectionStart = rest.indexOf("[@");
         }

         buffer.append(rest);
         part = buffer.toString();
         // Brackets on surviving sections become spaces, then parameters outside sections are
         // resolved, with missing values written as NULL.
         part = TextUtil.replace(part, "[@", " ");
         part = TextUtil.replace(part, "@]", " ");
         part = this.resolveParamsNullable(part);
         return part;
      } else {
         part = this.resolveParamsNullable(sqlText);
         return part;
      }
   }

   private String resolveParams(String sqlText) {
      StringBuffer result = new StringBuffer("");
      StringBuffer source = new StringBuffer(sqlText);
      StringBuffer preceding = new StringBuffer();
      String paramName = null;

      // Each call appends the text before the next parameter and then its value. After the last
      // match, the remaining text left in preceding is appended too.
      while((paramName = TextUtil.findNextParam(source, preceding)) != null) {
         result.append(preceding);
         String value = this.getParamValue(paramName);
         // A single missing value rejects the whole fragment, which is how expandParams drops
         // optional sections.
         if (value == null) {
            return null;
         }

         result.append(value);
      }

      result.append(preceding);
      return result.toString();
   }

   private String resolveParamsNullable(String sqlText) {
      StringBuffer result = new StringBuffer("");
      StringBuffer source = new StringBuffer(sqlText);
      StringBuffer preceding = new StringBuffer();
      String paramName = null;

      while((paramName = TextUtil.findNextParam(source, preceding)) != null) {
         result.append(preceding);
         String value = this.getParamValue(paramName);
         if (value == null) {
            // The literal NULL is inserted as SQL text, so for example "a = :x" with x unset
            // becomes "a = NULL".
            value = "NULL";
         }

         result.append(value);
      }

      result.append(preceding);
      return result.toString();
   }

   private String getParamValue(String paramName) {
      // Built up front, but used only when there is no params source, leaving the parameter
      // visible as ":name" in the SQL.
      String placeholder = new StringBuffer().append(":").append(paramName).toString();
      if (this.paramsFace == null) {
         return placeholder;
      } else {
         String value = this.paramsFace.getParamValue(paramName, true);
         return value;
      }
   }

   /**
    * Takes effect on the next getSql call; passing both as null turns the conversion off.
    */
   protected void setCodeTran(String fromCode, String toCode) {
      this.fromCode = fromCode;
      this.toCode = toCode;
   }
}
