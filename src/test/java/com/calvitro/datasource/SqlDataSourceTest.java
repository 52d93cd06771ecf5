package com.calvitro.datasource;

import com.calvitro.engine.control.autoclass.DataParamTypeImpl;
import com.calvitro.engine.control.autoclass.DataParamsTypeImpl;
import com.calvitro.engine.control.autoclass.DataSourceTypeImpl;
import com.calvitro.engine.control.autoclass.MastSourceTypeImpl;
import com.calvitro.engine.control.autoclass.SysReportsImpl;
import com.calvitro.maxreport.servlet.ReportRequestParams;
import com.calvitro.report.DBConnFace;
import com.calvitro.report.DataSourceUserExpand;
import com.calvitro.report.data.DataSourceRecordFace;
import com.calvitro.report.datasource.ReportSourceAdapter;
import com.calvitro.report.util.ReportInitPathFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;

import static org.junit.Assert.*;

// SqlDataSource driven the way ReportEngine drives it: new SqlDataSource(project, adapter),
// setOutputFormat, setChartsetEncode(.., 1) and (.., 2), the expand class, execSQL(params), SourceDataToXml.
public class SqlDataSourceTest {
    static final String URL = "jdbc:h2:mem:ds;DB_CLOSE_DELAY=-1";

    public static class H2Conn implements DBConnFace {
        public Connection getConnection(String name) {
            try { return DriverManager.getConnection(URL); } catch (Exception e) { return null; }
        }
        public Connection getConnection(String ds, String name) { return getConnection(name); }
        public void freeConnection(String name, Connection c) {
            try { if (c != null) c.close(); } catch (Exception e) { }
        }
        public void freeConnection(String ds, String name, Connection c) { freeConnection(name, c); }
    }

    public static class NoConn extends H2Conn {
        public Connection getConnection(String name) { return null; }
    }

    // what a site's DataSourceUserExpand does for a text-file data source
    public static class CsvExpand extends DataSourceUserExpand {
        public void SourceUserExpand() {
            try {
                DataEngine.loadFromTextFile(new ByteArrayInputStream(
                        "code,label\n\"A1\",\"x, y\"\nB2\n".getBytes()), ",");
            } catch (Exception e) { throw new RuntimeException(e); }
        }
    }

    // a database that takes the numbered-procedure name "proc;n" (SQL Server, Sybase): H2 drops the ";n"
    public static class NumberedProcConn extends H2Conn {
        public Connection getConnection(String name) {
            final Connection real = super.getConnection(name);
            return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
                (p, m, a) -> {
                    if (m.getName().equals("prepareCall")) a[0] = ((String) a[0]).replaceAll(";-?\\d+", "");
                    try { return m.invoke(real, a); } catch (InvocationTargetException e) { throw e.getCause(); }
                });
        }
    }

    public static ResultSet itemsFrom(Connection c, String minId) throws Exception {
        return c.createStatement().executeQuery("select id, name from item where id >= " + minId + " order by id");
    }

    @Before
    public void db() throws Exception {
        Connection c = DriverManager.getConnection(URL);
        c.createStatement().execute("drop all objects;"
                + "create table item(id int, name varchar(20), price decimal(10,2), made timestamp, pic varbinary(10));"
                + "insert into item values(1, 'a&b', 1.50, '2024-01-02 03:04:05', X'414243');"
                + "insert into item values(2, 'Ã©', 2.50, null, null);"
                + "create alias items_from for '" + getClass().getName() + ".itemsFrom'");
        c.close();
        ReportInitPathFactory.dbConnFaceClassName = H2Conn.class.getName();
        ReportInitPathFactory.xmlEncode = "GB2312";
    }

    @After
    public void reset() {
        ReportInitPathFactory.dbConnFaceClassName = null;
    }

    static SqlDataSource source(int type, String sql, String expand, DataParamTypeImpl... dataParams) {
        DataSourceTypeImpl d = new DataSourceTypeImpl();
        d.setSourceName("Items");
        d.setType(type);
        d.setsourceDesc(Base64.getEncoder().encodeToString(sql.getBytes()));
        d.setExpandClass(expand);
        d.setMastSource(new MastSourceTypeImpl());
        DataParamsTypeImpl ps = new DataParamsTypeImpl();
        for (DataParamTypeImpl p : dataParams) ps.setDataParam(p);
        d.setDataParams(ps);
        SqlDataSource ds = new SqlDataSource("sample", new ReportSourceAdapter(new SysReportsImpl(), d));
        ds.setOutputFormat(1);
        ds.setChartsetEncode(null, null, 1);
        ds.setChartsetEncode(null, null, 2);
        return ds;
    }

    static ReportRequestParams params(String key, String value) {
        ReportRequestParams p = new ReportRequestParams();
        p.putReportparam(key, value);
        return p;
    }

    static String run(SqlDataSource ds, ReportRequestParams params) throws Exception {
        DataSourceUserExpand ex = ds.getDataSourceExpandClass();
        if (ex != null) { ex.DataEngine = ds; ex.SourceUserExpand(); }
        if (!ds.isExecSQL()) ds.execSQL(params);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(ds.SourceDataToXml(out));
        return out.toString("GB2312");
    }

    @Test
    public void sqlQueryGivesFieldsAndRecordsWithParamsAndCharsetTranslation() throws Exception {
        SqlDataSource ds = source(0, "select * from item where id >= :minid [@ and name = ':nm' @] order by id", null);
        ds.setChartsetEncode("ISO-8859-1", "UTF-8", 1);
        String xml = run(ds, params("minid", "1"));
        assertTrue(xml, xml.contains("attrname=\"id\" fieldtype=\"i4\""));
        assertTrue(xml, xml.contains("attrname=\"price\" fieldtype=\"r8\""));
        assertTrue(xml, xml.contains("attrname=\"name\" fieldtype=\"string\" width=\"40\""));
        assertTrue(xml, xml.contains("attrname=\"made\" fieldtype=\"datetime\""));
        assertTrue(xml, xml.contains("attrname=\"pic\" fieldtype=\"bin.hex\" Subtype=\"Binary\""));
        assertTrue(xml, xml.contains(" made=\"2024-01-02T03:04:05\" "));
        assertTrue(xml, xml.contains(" pic=\"QUJD\" "));
        assertTrue(xml, xml.contains(" name=\"é\" "));
        assertTrue(xml, xml.contains(" name=\"a&amp;b\" "));
        assertTrue(xml, xml.contains(" price=\"2.50\" "));
        assertEquals(2, ds.getDataSourceRecords().size());
    }

    @Test
    public void typeThreeSourceSendsPreparedSqlInsteadOfData() throws Exception {
        SqlDataSource ds = source(3, "select * from item where id = :minid [@ and name = :nm @]", null);
        ReportInitPathFactory.dbConnFaceClassName = null;
        ds.execSQL(params("minid", "2"));
        assertFalse(ds.SourceDataToXml(new ByteArrayOutputStream()));
        String desc = ds.SourceToXml().toString().replaceAll("(?s).*<SourceDesc>(.*)</SourceDesc>.*", "$1");
        assertEquals("select * from item where id = 2", new String(Base64.getMimeDecoder().decode(desc)).trim());
    }

    @Test
    public void storedProcedureRunsThroughTheBranchForTheDatabase() throws Exception {
        DataParamTypeImpl p = new DataParamTypeImpl();
        p.setName("minid");
        p.setType("1");
        String xml = run(source(1, "items_from", null, p), params("minid", "2"));
        assertTrue(xml, xml.contains(" id=\"2\" "));
        assertFalse(xml, xml.contains(" id=\"1\" "));
    }

    @Test
    public void functionFormRegistersTheReturnValueAndBindsInputsAfterIt() throws Exception {
        ReportInitPathFactory.dbConnFaceClassName = NumberedProcConn.class.getName();
        DataParamTypeImpl p = new DataParamTypeImpl();
        p.setName("minid");
        p.setType("1");
        String xml = run(source(1, "items_from;0", null, p), params("minid", "2"));
        assertTrue(xml, xml.contains(" id=\"2\" "));
        assertFalse(xml, xml.contains(" id=\"1\" "));
    }

    @Test
    public void nullClobDoesNotAbortTheQuery() throws Exception {
        Connection c = DriverManager.getConnection(URL);
        c.createStatement().execute("create table doc(id int, body clob); insert into doc values(1, null); insert into doc values(2, 'hi')");
        c.close();
        SqlDataSource ds = source(0, "select * from doc order by id", null);
        String xml = run(ds, params("x", "1"));
        assertTrue(xml, xml.contains(" body=\"\" "));
        assertEquals(2, ds.getDataSourceRecords().size());
    }

    @Test
    public void textRowsLongerOrShorterThanTheHeaderKeepTheHeaderColumns() throws Exception {
        SqlDataSource ds = source(0, "text", null);
        ds.loadFromTextFile(new ByteArrayInputStream("a,b,c\n1\n1,2,3,4\n".getBytes()), ",");
        assertEquals(2, ds.getDataSourceRecords().size());
        DataSourceRecordFace r = (DataSourceRecordFace) ds.getDataSourceRecords().get(1);
        assertEquals("3", r.getFieldValue("c"));
        assertFalse(r.toXml(), r.toXml().contains(" =\""));
    }

    @Test
    public void textFileSourceIsReadThroughTheCsvTokenizer() throws Exception {
        ReportInitPathFactory.dbConnFaceClassName = null;
        String xml = run(source(0, "text", CsvExpand.class.getName()), params("x", "1"));
        assertTrue(xml, xml.contains("attrname=\"label\" fieldtype=\"string\""));
        assertTrue(xml, xml.contains(" label=\"x, y\" "));
        assertTrue(xml, xml.contains(" code=\"B2\" "));
    }

    @Test
    public void loadsFromResultSetAndFromXmlFile() throws Exception {
        SqlDataSource ds = source(0, "unused", null);
        Connection c = DriverManager.getConnection(URL);
        ds.loadFromResultSet(c.createStatement().executeQuery("select id, name from item where id = 1"));
        c.close();
        String xml = run(ds, null);
        assertTrue(xml, xml.contains(" name=\"a&amp;b\" "));
        // a result set that can't be read leaves the source to run its own SQL
        c = DriverManager.getConnection(URL);
        ResultSet closed = c.createStatement().executeQuery("select id from item");
        closed.close();
        ds = source(0, "select id from item where id = 2", null);
        ds.loadFromResultSet(closed);
        xml = run(ds, null);
        c.close();
        assertTrue(xml, xml.contains(" id=\"2\" "));

        File f = File.createTempFile("dsxml", ".xml");
        f.deleteOnExit();
        FileOutputStream o = new FileOutputStream(f);
        o.write("<DATAPACKET Version=\"2.0\">\n<ROWDATA><ROW a=\"1\"></ROW></ROWDATA></DATAPACKET>\n".getBytes());
        o.close();
        ds = source(0, "unused", null);
        ds.loadFromXmlFile(f.getPath());
        assertEquals("<DATAPACKET Version=\"2.0\"><ROWDATA><ROW a=\"1\"></ROW></ROWDATA></DATAPACKET>", run(ds, null));

        o = new FileOutputStream(f);
        o.write("<ROWDATA><ROW a=\"\u4e2d\u6587\"></ROW></ROWDATA>\n".getBytes("GB2312"));
        o.close();
        ds = source(0, "unused", null);
        ds.loadFromXmlFile(f.getPath());
        assertEquals("<ROWDATA><ROW a=\"\u4e2d\u6587\"></ROW></ROWDATA>", run(ds, null));
    }

    @Test
    public void execSqlErrors() throws Exception {
        assertError("Can not run a empty storage procedure!", source(0, "", null));
        ReportInitPathFactory.dbConnFaceClassName = null;
        assertError("There is not active database connect factory", source(0, "select 1", null));
        ReportInitPathFactory.dbConnFaceClassName = NoConn.class.getName();
        SqlDataSource ds = source(0, "select 1", null);
        assertError("Can not get database connection!", ds);
        assertFalse(ds.isExecSQL());
    }

    static void assertError(String message, SqlDataSource ds) {
        try {
            ds.execSQL(params("x", "1"));
            fail("no error");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }
}
