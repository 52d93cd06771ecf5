package com.calvitro.maxreport.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvitro.core.io.codec.ObjectCodec;
import com.calvitro.engine.control.autoclass.ReportChangeInfoImpl;
import com.calvitro.report.datasource.MaxProjectManager;
import com.calvitro.report.datasource.ReportStateManager;
import com.calvitro.tokenizer.ByteHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ReportEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // the container starts the start servlet on a copy of the webapp; the sales report reads H2
    @Before
    public void start() throws Exception {
        File root = AutorunTest.copyWebapp(tmp.newFolder("webapp"));
        FileWriter w = new FileWriter(new File(root, "WEB-INF/dbconn.properties"));
        w.write("DRIVER=org.h2.Driver\nURL=jdbc:h2:mem:engine\\;DB_CLOSE_DELAY=-1\nUSER=sa\nPASSWORD=\n");
        w.close();
        w = new FileWriter(new File(root, "WEB-INF/sys_report.properties"), true);
        w.write("\nDBCONN_CLASS=com.calvitro.site.DriverManagerDBConn\n");
        w.close();
        DriverManager.getConnection("jdbc:h2:mem:engine;DB_CLOSE_DELAY=-1", "sa", "").createStatement().execute(
                "drop table if exists sales; create table sales(region varchar(20), product varchar(20), amount int);"
                + "insert into sales values('north','tea',5),('south','juice',7);"
                + "create alias if not exists sales_of for '" + ReportEngineTest.class.getName() + ".salesOf'");
        resetProjects();
        new MaxReportServlet().init(AutorunTest.config(root.getPath(), "1", "False"));
    }

    // the README's PostgreSQL function sales_of, as an H2 alias
    public static ResultSet salesOf(Connection c, String region) throws Exception {
        PreparedStatement s = c.prepareStatement("select * from sales where region = ?");
        s.setString(1, region);
        return s.executeQuery();
    }

    static void resetProjects() throws Exception {
        Field instance = MaxProjectManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    // a request as the container hands it to the site's page / the servlet
    static HttpServletRequest request(final String remoteAddr, final Map params, byte[] body) {
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        final ServletInputStream sin = new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener l) { }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(ReportEngineTest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        String n = m.getName();
                        if (n.equals("getParameterNames")) return Collections.enumeration(params.keySet());
                        if (n.equals("getParameterValues")) return new String[] {(String) params.get(a[0])};
                        if (n.equals("getParameter")) return params.get(a[0]);
                        if (n.equals("getServerName")) return "127.0.0.1";
                        if (n.equals("getServerPort")) return 8080;
                        if (n.equals("getContextPath")) return "";
                        if (n.equals("getRemoteAddr")) return remoteAddr;
                        return n.equals("getInputStream") ? sin : null;
                    }
                });
    }

    static HttpServletResponse response(final ByteArrayOutputStream out) {
        final ServletOutputStream sout = new ServletOutputStream() {
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(ReportEngineTest.class.getClassLoader(),
                new Class[] {HttpServletResponse.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        return m.getName().equals("getOutputStream") ? sout : null;
                    }
                });
    }

    // what the site's page (report.jsp) does; the engine's answer unpacked: zip entry name -> text
    static Map run(String remoteAddr, String project, String report) throws Exception {
        Map params = new HashMap();
        params.put("region", "north");
        params.put("area", "north");
        return entries(engine(remoteAddr, params, project, report).outEncodeData());
    }

    static ReportEngine engine(String remoteAddr, Map params, String project, String report) throws Exception {
        HttpServletRequest req = request(remoteAddr, params, new byte[0]);
        ReportEngine engine = new ReportEngine(req, response(new ByteArrayOutputStream()));
        ReportRequestParams rp = new ReportRequestParams();
        rp.initRequestParams(req);
        engine.setParams(rp);
        engine.insertReport(project, report);
        return engine;
    }

    static Map entries(ByteArrayOutputStream encoded) throws Exception {
        byte[] zip = Base64.getMimeDecoder().decode(encoded.toByteArray());
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(ByteHelper.xorBytes(zip, zip.length)));
        Map entries = new HashMap();
        for (ZipEntry e; (e = in.getNextEntry()) != null;) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1;) b.write(c);
            entries.put(e.getName(), b.toString("UTF-8"));
        }
        return entries;
    }

    @Test
    public void startLoadsTheSampleProjects() throws Exception {
        MaxProjectManager projects = MaxProjectManager.getInstance();
        assertEquals(1, projects.getProjectCount());
        assertEquals(3, projects.getReportWrapper("sample").getReportCount());
    }

    @Test
    public void reportRunsWithParamsAndAnswersItsEncodedData() throws Exception {
        Map out = run("127.0.0.1", "sample", "sales");
        String xml = (String) out.get("ReportCommands.xml");
        assertTrue(xml, xml.contains("ServerError=\"false\"") && xml.contains("<Report Name=\"sales\""));
        assertTrue(xml, xml.contains("<DataSourceSets><DataSource") && xml.contains("Value=\"north\""));
        String data = (String) out.get("sales.xml");
        assertTrue(data, data.contains("tea") && !data.contains("juice"));
    }

    @Test
    public void storedProcedureReportGetsItsParamUnquoted() throws Exception {
        String data = (String) run("127.0.0.1", "sample", "salesproc").get("salesproc.xml");
        assertTrue(data, data.contains("tea") && !data.contains("juice"));
    }

    @Test
    public void controlParamValueStaysWellFormedAndDataIsBoundOnce() throws Exception {
        Map params = new HashMap();
        params.put("region", "north");
        params.put("report_control_title", "R&D \"north\" <1>");
        ReportEngine engine = engine("127.0.0.1", params, "sample", "sales");
        int size = engine.outEncodeData().size();
        String xml = (String) entries(engine.outEncodeData()).get("ReportCommands.xml");
        assertEquals(size, engine.outEncodeData().size());
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("Param");
        String title = null;
        for (int i = 0; i < list.getLength(); i++) {
            Element p = (Element) list.item(i);
            if (p.getAttribute("Name").equals("report_control_title")) title = p.getAttribute("Value");
        }
        assertEquals("R&D \"north\" <1>", title);
    }

    @Test
    public void emptyOrUnknownReportNameTakesTheIllReportNamePath() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            assertTrue(((String) run("127.0.0.1", "sample", "").get("ReportCommands.xml")).contains("<Reports></Reports>"));
            assertTrue(((String) run("127.0.0.1", "sample", "nosuch").get("ReportCommands.xml")).contains("<Reports></Reports>"));
        } finally {
            System.setOut(stdout);
        }
        assertEquals(log.toString(), 2, log.toString().split("ill report name:", -1).length - 1);
        assertTrue(log.toString(), log.toString().contains("ill report name:nosuch"));
    }

    @Test
    public void trialEditionRefusesOtherAddresses() throws Exception {
        String xml = (String) run("10.1.2.3", "sample", "sales").get("ReportCommands.xml");
        assertTrue(xml, xml.contains("ServerError=\"true\""));
        String msg = xml.substring(xml.indexOf("<ErrorMessage>") + 14, xml.indexOf("</ErrorMessage>"));
        assertTrue(new String(Base64.getMimeDecoder().decode(msg), "UTF-8").endsWith("trial edition only allow visit use ip address:127.0.0.1 !"));
    }

    @Test
    public void reportInfoCommandIsAnsweredEncoded() throws Exception {
        ReportChangeInfoImpl info = new ReportChangeInfoImpl();
        info.setServerNumber("42");
        info.setMaxReportLocal("127.0.0.1");
        ReportStateManager.getInstance().reportChangeInfo = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] body = new ObjectCodec().encodeEncryptedString(info).getBytes();
        new MaxReportServlet().doPost(request("127.0.0.1", new HashMap(), body), response(out));
        ReportChangeInfoImpl answer = (ReportChangeInfoImpl) new ObjectCodec().decodeEncryptedObject(out.toString(),
                "com.calvitro.engine.control.autoclass");
        assertEquals("42", answer.getServerNumber());
        assertEquals("127.0.0.1", answer.getMaxReportLocal());
    }

    @Test
    public void appLauncherStartsFromItsPropertiesFile() throws Exception {
        resetProjects();
        ReportAppLauncher.MaxReports_AppConfigFile = "src/main/webapp/WEB-INF/sys_report_app.properties";
        new ReportAppLauncher().loadMaxReportsAppConfig();
        assertEquals(3, MaxProjectManager.getInstance().getReportWrapper("sample").getReportCount());
    }

    @Test(expected = FileNotFoundException.class)
    public void appLauncherWithoutItsPropertiesFileFails() throws Exception {
        ReportAppLauncher.MaxReports_AppConfigFile = "nosuch/sys_report_app.properties";
        new ReportAppLauncher().loadMaxReportsAppConfig();
    }
}
