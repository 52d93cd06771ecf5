/*
 * Stand-in for the deploying site's own connection factory: the class named by DBCONN_CLASS in
 * sys_report.properties (an implementation of com.calvitro.report.DBConnFace, which each site
 * writes for its own connection pool). This one opens plain DriverManager connections from the
 * JDBC driver, URL, user and password in dbconn.properties, next to sys_report.properties.
 */
package com.calvitro.site;

import com.calvitro.report.DBConnFace;
import com.calvitro.tokenizer.ReportPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

public class DriverManagerDBConn implements DBConnFace {

    public Connection getConnection(String databaseConnectionName) {
        try {
            String cfg = ReportPaths.reportConfigFile;
            if (ReportPaths.reportPathPrefix != null && ReportPaths.reportPathPrefix.length() > 0)
                cfg = ReportPaths.reportPathPrefix + cfg;
            Properties p = new Properties();
            InputStream in = new FileInputStream(new File(new File(cfg).getParentFile(), "dbconn.properties"));
            try {
                p.load(in);
            } finally {
                in.close();
            }
            Class.forName(p.getProperty("DRIVER"));
            return DriverManager.getConnection(p.getProperty("URL"), p.getProperty("USER"), p.getProperty("PASSWORD"));
        } catch (Exception e) {
            System.err.println("DriverManagerDBConn: " + e);
            return null;
        }
    }

    public Connection getConnection(String dataSourceName, String databaseConnectionName) {
        return getConnection(databaseConnectionName);
    }

    public void freeConnection(String databaseConnectionName, Connection connection) {
        try {
            if (connection != null) connection.close();
        } catch (Exception e) {
        }
    }

    public void freeConnection(String dataSourceName, String databaseConnectionName, Connection connection) {
        freeConnection(databaseConnectionName, connection);
    }
}
