package com.calvitro.report;

import java.sql.Connection;

// 数据库连接工厂接口: 类名由sys_report.properties的DBCONN_CLASS指定
public interface DBConnFace {
    public Connection getConnection(String databaseConnectionName);
    public Connection getConnection(String dataSourceName, String databaseConnectionName);
    public void freeConnection(String databaseConnectionName, Connection connection);
    public void freeConnection(String dataSourceName, String databaseConnectionName, Connection connection);
}
