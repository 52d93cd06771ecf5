/*
 * Builds and runs a report's data query over the JDBC connection held in the fields. In plain
 * mode, buildSql expands the command text: an optional [@ ... @] block is kept only when all its
 * parameters resolve, the remaining parameters become their values or NULL, and the text may then
 * be re-encoded. The protected execute methods then run it as a plain statement. In procedure mode
 * the same entry points build a JDBC call escape from command and paramList, bind parameters by
 * flag, and return a result set taken from an output parameter or from the call's results. The
 * last statement and result set stay in fields so closeResources can close them once the caller is
 * done with the returned set.
 */
package com.calvitro.datasource;

import com.calvitro.report.datasource.ReportSourceAdapter;
import com.calvitro.maxreport.log.Logger;
import com.calvitro.tokenizer.ByteHelper;
import com.calvitro.report.SysReportsParamsFace;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 数据库查询服务.
 * 功能点：
 * 按报表参数构造查询语句,执行普通查询或存储过程调用,返回结果集。
 */
public class QueryExecutor
{

	/**
	 * 报表参数列表,用于按参数名称取得参数值.
	 */
	protected SysReportsParamsFace reportParams = null;

	/**
     * 存储过程调用时使用的参数列表.
     */
	protected ReportSourceAdapter paramList = null;

	/**
     * 数据库连接.
     */
	protected Connection connection=null;

	/**
	 * 查询语句或存储过程名称.
	 */
	protected String command=null;

	/**
	 * 是否存储过程模式.
	 */
	protected boolean procedureMode=false;

	/**
	 * 查询超时(秒),大于0时设置到语句上.
	 */
	protected int queryTimeout=0;

	/**
	 * 存储过程调用语句.
	 */
	private CallableStatement callStatement=null;

	/** 一般查询 */
	private Statement statement=null;
	/** 查询结果集对象 */
	private ResultSet resultSet = null;

	/**
	 * 实际执行的查询语句.
	 */
	private String sql=null;

	/**
	 * 编码转换之前的查询语句.
	 */
	public String originalSql=null;

	/**
	 * 编码转换相关参数.
	 * <p>
	 * 两参数都不为NULL时,查询语句由fromCode编码转换为toCode编码;
	 * 只有toCode时,按平台默认编码的字节以toCode重新构造查询语句;
	 * 都为NULL时不作转换.
	 * </p>
	 */
	private String fromCode=null;
	private String toCode=null;

	/**
	 * 空格转换.查询语和条件中会包含回车、换行的字节码（13、10）,可能会影响语法的构成(如:select \n * from ...)
	 * <br>
	 * 由此,将回车、换行符转换成空格(字节码32).
	 */
	private String convertLineBreaks(String _sql,String charset)
	{
		// Null or empty input gives an empty string, not null.
		if (_sql == null || _sql.length() <= 0)
			return "";

		byte[] sqlBytes = null;
		try
		{
			// An unknown or null charset falls back to the platform default encoding, and decoding
			// below uses the same fallback.
			sqlBytes = _sql.getBytes(charset);
		}
		catch (Exception ex)
		{
			sqlBytes = _sql.getBytes();
		}
		// 回车(13)和换行(10)替换为空格(32)
		for (int i = 0; i < sqlBytes.length; i++)
		{
			// The replacement works byte by byte and keeps the length, e.g. "select\r\n*" becomes
			// "select  *" with two spaces.
			if (sqlBytes[i] == 13)
			{
				sqlBytes[i] = 32;
			}
			if (sqlBytes[i] == 10)
			{
				sqlBytes[i] = 32;
			}
		}
		String rs=null;
		try
		{
			rs=new String(sqlBytes, charset);
		}
		catch (Exception ex)
		{
			rs=new String(sqlBytes);
		}
		return rs;
	}

	/////////////////////////////////////////////////////////////////
	//  构造查询数据库相关SQL
	//////////////////////////////////////////////////////////////////


	/**
	 * 构造sql语句,并按配置进行编码转换
	 */
	protected String buildSql()
	{

		// In procedure mode the command is a procedure name that only the call builders use, so
		// the query text is left empty.
		if (procedureMode)
		{
			sql="";
		}
		else
		{							  //展开可选条件块和参数,产生具体的查询语句
			sql=expandOptionalParams(command);
		}

		// originalSql keeps the expanded text from before any re-encoding.
		originalSql=sql;

		// With both codes set, the text goes through ByteHelper.CodeTran; with only toCode, the
		// default-encoding bytes are decoded as toCode; with neither, the expanded text is
		// returned unchanged.
		if (fromCode != null && toCode != null)
		{
			// 参数存在才进行编码转换
			sql=ByteHelper.CodeTran(sql,fromCode,toCode);
		}
		else if	(fromCode == null && toCode != null && sql !=null && sql.length() >0)
		{
			//没有转换前的编码时,按默认编码的字节以转换后编码重新构造
			try
			{
				if(Logger.debugEnabled)
					Logger.log("sql only ToCode:"+toCode);

				// An unknown toCode throws, and the empty catch then leaves sql as the unconverted
				// text.
				sql=new String(sql.getBytes(),toCode);
			}
			catch(Exception e)
			{
			}
		}
		return sql;
	}

	/////////////////////////////////////////////////////////////////
	//  查询数据库相关方法
	//////////////////////////////////////////////////////////////////
	/**
	 * 普通命令方式运行
	 *
	 *	  sql :		查询语句
	 *
	 */
	private ResultSet executePlainQuery() throws Exception
	{
	    // The statement is kept in a field so closeResources can close it.
	    statement=connection.createStatement();
		//设置查询超时
		try{
			// A timeout failure is only logged, so the query still runs; zero or a negative value
			// leaves the driver default in place.
			if (queryTimeout > 0) statement.setQueryTimeout(queryTimeout);
			if(Logger.debugEnabled)	Logger.log("set QueryTimeout:"+queryTimeout+" seconds");
		}
		catch(Exception e){
			Logger.log("set QueryTimeout error:"+e);
		}

		// The set is read back through getResultSet, which gives this statement's current result.
		statement.executeQuery(sql);

		resultSet=statement.getResultSet();
		return resultSet;
	}

	/**
	 * 存储过程模式下按参数列表调用过程,否则执行普通查询
	 */
	protected ResultSet executeQuery() throws Exception
	{
	  // The choice rests only on procedureMode; the plain branch runs the sql field, so buildSql
	  // must have run first.
	  if(procedureMode)
	  {
		 return executeProcedureWithParams();
	  }
	  else
	  {
		 return executePlainQuery();
	  }
	}

	/**
	 * 过程模式带参数查询,结果集从游标类型的输出参数取得
	 */
	private ResultSet executeProcedureWithParams() throws Exception
	{

	    // This is the SQL type code used to register a flagged output parameter, so the driver
	    // must accept it.
	    int procReturnType=-10;			//游标类型的输出参数
	    // Stays true unless some parameter has flag 4; a single flag-4 entry switches the call to
	    // the "{? = call ...}" form.
	    boolean oraclePkg=true;
	    String fixDefine=null;
	    int paramFlag=-1;					//参数类型标识符

	    paramList.resetParamIndex();

	    while (!paramList.isAfterLastDataParam()) {
	    //获取参数类型标识符

		paramFlag=paramList.getCurrentParamLength();

		// A flag-4 entry adds no placeholder and every other flag adds one "?", e.g. flags 1,3,4
		// give "(?,?)" in the "? =" form.
		if(paramFlag==4){

		  oraclePkg=false;

		}
		else{
		  if(fixDefine==null){
			fixDefine="?";
		  }
		  else{
			fixDefine=fixDefine+",?";
		  }
		}

		paramList.nextDataParam();
	  }

	  if(fixDefine==null) fixDefine="";

	  String variableRefList=null;
	  if(oraclePkg){
		  variableRefList="{call "+command+" ("+fixDefine+") }";
	  }
	  else{
		  variableRefList="{? = call "+command+" ("+fixDefine+") }";
	  }

	  callStatement=connection.prepareCall(variableRefList);

	//设置查询超时
	  try{
			if (queryTimeout > 0) callStatement.setQueryTimeout(queryTimeout);
			if(Logger.debugEnabled)	Logger.log("set QueryTimeout:"+queryTimeout+" seconds");
	  }
	  catch(Exception e){
			Logger.log("set QueryTimeout error.");
	  }

	  int i=1;					//参数序号,初始值i=1
	  String paramName=null;	//参数名称
	  String paramValue=null;	//参数值
	  int outPutInd=1;			//输出参数序号

	  // The second pass needs a reset cursor; here i advances for every entry, flag 4 included.
	  paramList.resetParamIndex();

	  while (!paramList.isAfterLastDataParam()) {

		paramName=paramList.getCurrentParamName();
		paramValue=paramList.getCurrentParamValue();
		paramFlag=paramList.getCurrentParamLength();

		//		registerOutParameter-输出参数说明
		if(paramFlag!=1){
		  //带标记的输出参数注册为游标,并记录其序号,用于取得结果集
		  if(paramList.isCurrentParamFlag()){
			callStatement.registerOutParameter(i,procReturnType);
			outPutInd=i;
		  }
		  else{

			callStatement.registerOutParameter(i, java.sql.Types.VARCHAR);
		  }
		}

		//当为输入或输入输出参数时，设定此参数值.
		if(paramFlag==1 || paramFlag ==2){
		  if(paramName.startsWith("YD_ProcedureParamValue_")){
			callStatement.setString(i,paramValue);
		  }
		  else{
			callStatement.setString(i,getParamValue(paramName));
		  }
		}

		i++;
		paramList.nextDataParam();
	  }

	  callStatement.execute();	//执行调用语句(procedure)
	  // outPutInd stays 1 when no entry is flagged, so index 1 is then read as the result set.
	  resultSet=(ResultSet)callStatement.getObject(outPutInd);

	  return resultSet;
	}

	/////////////////////////////////////////////////////////////////
	//  过程类型方法:
	//	 非过程模式时按普通语句查询
	//////////////////////////////////////////////////////////////////
	//1.executeStoredProc
	protected ResultSet executeStoredProc() throws Exception
	{

		// Outside procedure mode this method falls back to the plain query, as do the other
		// protected execute methods below.
		if(procedureMode)
		{
		  return runStoredProc();
		}
		else
		{
		  return executePlainQuery();
		}
	}

	private ResultSet runStoredProc() throws Exception
	{
		// runStoredProc, executeStoredFuncDirect, runOutputProc and runProcWithOutput all delegate
		// to this same call builder.
		return	runGenericCall();
	}

	//2.executeStoredFunc
	protected ResultSet executeStoredFunc() throws Exception
	{

		if(procedureMode)
		{
		  return executeStoredFuncDirect();
		}
		else
		{
			return executePlainQuery();
		}

	}

	private ResultSet executeStoredFuncDirect() throws Exception
	{
		return	runGenericCall();
	}

	//3.executeGenericCall		无模式限制下的过程查询
	protected ResultSet executeGenericCall() throws Exception
	{

		if(procedureMode)
		{
		  return runGenericCall();
		}
		else
		{
		  return executePlainQuery();
		}
	}

	/**
	 * 通用过程调用:
	 * <p>
	 * 命令中";"后的数值不大于0时按"{? = call ...}"形式调用,否则按"{call ...}"形式调用;
	 * 没有参数时不带括号.结果集取第一个结果集.
	 * </p>
	 */
	private ResultSet runGenericCall() throws Exception
	{

	  //判断是否按函数形式调用.
	  boolean oraclePkg=true;
	  // A numeric suffix after ";" picks the form: "p;1" keeps "{call ...}", "p;0" or a negative
	  // number gives "{? = call ...}", and a non-numeric suffix keeps "{call ...}". The suffix
	  // stays in command and is sent in the call text.
	  int procIndex=command.indexOf(";");			//命令中是否有";"后缀

	  if(procIndex >0){
		  String suffix=command.substring(procIndex+1);
		try{
		  if(Integer.parseInt(suffix)>0) oraclePkg=true; else oraclePkg=false;
		}
		catch(Exception sube){
		  oraclePkg=true;
		}
	  }

	  String fixDefine=null;
	  int paramFlag=-1;					//参数类型标识符

	  paramList.resetParamIndex();

	  while (!paramList.isAfterLastDataParam()) {

		paramFlag=paramList.getCurrentParamLength();

		// Flag 4 gets no placeholder; flags 1 to 3, and any other value, each add one.
		if(paramFlag!=4){
		  if(fixDefine==null){
			fixDefine="?";
		  }
		  else{
			fixDefine=fixDefine+",?";
		  }
		}

		paramList.nextDataParam();
	  }

	  if(fixDefine==null) fixDefine="";

	  String variableRefList=null;
	  if(oraclePkg){
		  // With no placeholders the "{call name }" form drops the parentheses, while the "? ="
		  // form always keeps them.
		  if(fixDefine=="") variableRefList="{call "+command+" }";
		  else  variableRefList="{call "+command+" ("+fixDefine+") }";
	  }
	  else{
		  variableRefList="{? = call "+command+" ("+fixDefine+") }";
	  }

	  callStatement=connection.prepareCall(variableRefList);

	//设置查询超时
	  try{
			if (queryTimeout > 0) callStatement.setQueryTimeout(queryTimeout);
			if(Logger.debugEnabled)	Logger.log("set QueryTimeout:"+queryTimeout+" seconds");
	  }
	  catch(Exception e){
			Logger.log("set QueryTimeout error.");
	  }

	  int i=1;					//参数序号,初始值i=1
	  String paramName=null;	//参数名称
	  String paramValue=null;	//参数值

	  //函数形式调用时,序号1为返回值
	  if(!oraclePkg){
		  callStatement.registerOutParameter(i, java.sql.Types.VARCHAR);
		  i++;
	  }

	  paramList.resetParamIndex();

	  while (!paramList.isAfterLastDataParam()) {

		paramName=paramList.getCurrentParamName();
		paramValue=paramList.getCurrentParamValue();
		paramFlag=paramList.getCurrentParamLength();

			//		registerOutParameter-输出参数说明
		if(paramFlag==2 || paramFlag==3){
		  callStatement.registerOutParameter(i, java.sql.Types.VARCHAR);
		}

		//当为输入或输入输出参数时，设定此参数值.
		if(paramFlag==1 || paramFlag ==2){
		  if(paramName.startsWith("YD_ProcedureParamValue_")){
			callStatement.setString(i,paramValue);
		  }
		  else{
			callStatement.setString(i,getParamValue(paramName));
		  }
		}

		// Only flags 1 to 3 advance the index, e.g. flags 1,4,3 bind at 1 and 2, or at 2 and 3 in
		// function form.
		if(paramFlag>=1 && paramFlag<=3) i++;
		paramList.nextDataParam();
	  }

	  // execute() returns true when the first result is a result set.
	  boolean result=callStatement.execute();		//执行调用语句(stored proc and func)
	  if(result){
			resultSet=callStatement.getResultSet();
	  }
	  else{
			//跳过更新计数,直到取得结果集或没有更多结果
			do{
				resultSet=callStatement.getResultSet();
				if( resultSet != null ) break;
				if(callStatement.getMoreResults() || callStatement.getUpdateCount()!=-1){
					continue;
				}
				break;
			}while(true);
	  }

	  return resultSet;
	}

	////////////////////////////////////////////////////////////////
	//  过程类型方法:
	//////////////////////////////////////////////////////////////////
	//1.executeOutputProc
	protected ResultSet executeOutputProc() throws Exception
	{

		  if(procedureMode)
		  {
			  return runOutputProc();
		  }
		  else
		  {
			  return executePlainQuery();
		  }
	}

	private ResultSet runOutputProc() throws Exception
	{
	return	runGenericCall();
	}

	//2.executeProcWithOutput
	protected ResultSet executeProcWithOutput() throws Exception
	{

		if(procedureMode)
		{
			return runProcWithOutput();
		}
		else
		{
			return executePlainQuery();
		}
	}

	private ResultSet runProcWithOutput() throws Exception
	{
	return	runGenericCall();
	}

	//3.executeProcNoResult
	protected ResultSet executeProcNoResult() throws Exception
	{

		if(procedureMode)
		{
			return runProcNoResult();
		}
		else
		{
			return executePlainQuery();
		}
	}

	private ResultSet runProcNoResult() throws Exception
	{
		// oraclePkg never changes here, so this method always builds "{call name (...)}", keeping
		// the parentheses even when empty.
		boolean oraclePkg=true;
		String fixDefine=null;
		int paramFlag=-1;					//参数类型标识符

		paramList.resetParamIndex();

		while (!paramList.isAfterLastDataParam()) {

		  paramFlag=paramList.getCurrentParamLength();

		  if(paramFlag!=4){
			if(fixDefine==null){
			  fixDefine="?";
			}
			else{
			  fixDefine=fixDefine+",?";
			}
		  }

		  paramList.nextDataParam();
		}

		if(fixDefine==null) fixDefine="";

		String variableRefList=null;
		if(oraclePkg){
			variableRefList="{call "+command+" ("+fixDefine+") }";
		}
		else{
			variableRefList="{? = call "+command+" ("+fixDefine+") }";
		}

		callStatement=connection.prepareCall(variableRefList);

	  	//设置查询超时
	 	try{
			  if (queryTimeout > 0) callStatement.setQueryTimeout(queryTimeout);
			  if(Logger.debugEnabled)	 Logger.log("set QueryTimeout:"+queryTimeout+" seconds");
		}
	 	catch(Exception e){
			  Logger.log("set QueryTimeout error.");
	 	}

		int i=1;					//参数序号,初始值i=1
		String paramName=null;	//参数名称
		String paramValue=null;	//参数值

		paramList.resetParamIndex();

		while (!paramList.isAfterLastDataParam()) {

		  paramName=paramList.getCurrentParamName();
		  paramValue=paramList.getCurrentParamValue();
		  paramFlag=paramList.getCurrentParamLength();

	//		registerOutParameter-输出参数说明
		  if(paramFlag==2 || paramFlag==3){
			callStatement.registerOutParameter(i, java.sql.Types.VARCHAR);
		}

	//当为输入或输入输出参数时，设定此参数值.
	if(paramFlag==1 || paramFlag ==2){
	  if(paramName.startsWith("YD_ProcedureParamValue_")){
		callStatement.setString(i,paramValue);
	  }
	  else{
		callStatement.setString(i,getParamValue(paramName));
	  }
	}

	if(paramFlag>=1 && paramFlag<=3) i++;
	paramList.nextDataParam();
  }

// Only a result set that comes first is kept; otherwise resultSet keeps its earlier value, which
// is null unless an earlier call set it.
boolean result=callStatement.execute();		//执行调用语句(stored proc and func)
if(result){
	  resultSet=callStatement.getResultSet();
}

  return resultSet;
  }

  ////////////////////////////////////////////////////////////////
  //  关闭所有会话
  //////////////////////////////////////////////////////////////////

	protected void closeResources()
	{
	// An exception is swallowed, and a failure while closing resultSet skips the statement closes
	// after it; the fields are not reset to null.
	try
	{
	  if (resultSet != null)
		resultSet.close();
	  if (callStatement != null)

		callStatement.close();

	  if (statement != null)
		statement.close();
	}
	catch (Exception ex)
	{}

  }

  ////////////////////////////////////////////////////////////////
  //  类特有方法:
  //  1. 组合可选参数
  //  2. 只取出符合条件带有数值的参数
  //	 3. 带有数值的参数
  //////////////////////////////////////////////////////////////////

	/**
	 * 展开"[@ ... @]"之间的可选块: 块中所有参数都有值时才保留该块,否则去掉.
	 * 之后再替换其余参数.
	 */
	private String expandOptionalParams(String _sql)
  {
	String tmpSql=_sql;

	// Only the first "[@" and the first "@]" are located; text missing either marker goes straight
	// to plain expansion.
	int start=tmpSql.indexOf("[@");
	int end=tmpSql.indexOf("@]");

	if (start == -1 || end == -1)
	{
		return expandParams(_sql);
	}

	StringBuffer yds = new StringBuffer("");
	String ydm = null;
	while ( (start != -1) && (end != -1))
	{
	  // Text before the block is copied as is, and its parameters are expanded by the final
	  // expandParams pass.
	  ydm = tmpSql.substring(0, start);

	  yds.append(ydm);
	  ydm = tmpSql.substring(start, end + 2);

	  // The block is expanded strictly, markers included. If one of its parameters has no value,
	  // the result is null and the whole block is dropped.
	  ydm = expandParamsStrict(ydm);
	  if (ydm != null)
		yds.append(ydm);//没有空参数才添加此补充. 按照空变量,为空就跳过.
	  tmpSql = tmpSql.substring(end + 2);

	  start = tmpSql.indexOf("[@");
	  end = tmpSql.indexOf("@]");
	}
	yds.append(tmpSql);

	String out=yds.toString();

	// Kept blocks still hold their markers, and every marker left in the text becomes a space
	// here.
	out=ByteHelper.replaceAllOccurrences(out,"[@"," ");

	out=ByteHelper.replaceAllOccurrences(out,"@]"," ");

	// Parameters inside kept blocks were already replaced, so this pass handles the ones outside
	// blocks.
	out = expandParams(out);

	return out;
  }

  /**
   * 替换参数值,有参数取不到值时返回null.
   */
  private String expandParamsStrict(String _sql)
  {
	StringBuffer yds = new StringBuffer("");
	StringBuffer sb = new StringBuffer(_sql);
	StringBuffer preToken = new StringBuffer();
	String param = null;
	// As used here, ByteHelper.extractValue yields each parameter name in turn and fills preToken
	// with the text before it; after the loop, preToken holds the tail.
	while ( (param = ByteHelper.extractValue(sb, preToken)) != null)
	{

	  yds.append(preToken);
	  String pval = getParamValue(param);
	  if (pval == null)
	  {
		// One missing value discards the whole block, including the text gathered so far.
		return null;
	  }
	  yds.append(pval);
	}
	yds.append(preToken);
	return yds.toString();
  }

  /**
   * 通过参数名称,循环找参数值信息并进行替换.取不到值的参数替换为NULL.
   */
  private String expandParams(String _sql)
  {
	StringBuffer yds = new StringBuffer("");
	StringBuffer sb = new StringBuffer(_sql);
	StringBuffer preToken = new StringBuffer();
	String param = null;

	while ( (param = ByteHelper.extractValue(sb, preToken)) != null)
	{
	  yds.append(preToken);
	  String pval = getParamValue(param);
	  // A missing value becomes the literal NULL, e.g. "id = " followed by a missing parameter
	  // gives "id = NULL".
	  if (pval == null)
		pval = "NULL";
	  yds.append(pval);
	}

	yds.append(preToken);
	return yds.toString();
  }

  private String getParamValue(String paramName)
  {
	String ret =null;
	// Without a parameter table, the non-null text ":name" is returned, so optional blocks are
	// then always kept.
	ret=":"+paramName;
	if (reportParams == null) {
	// 没有参数表时保留参数名称.
		return ret;
	}
	// With a table, a null result marks the parameter as missing for the expansion methods above.
	ret=reportParams.getParamValue(paramName,true);
	return ret;

	}

	protected void setCodeTranslation(String fromCode,String toCode)
	{
		// Must be called before buildSql, since buildSql reads both fields when it runs.
		this.fromCode=fromCode;
		this.toCode=toCode;
	}

}
