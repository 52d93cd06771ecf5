package com.calvitro.maxreport.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvitro.core.io.codec.ObjectCodec;
import com.calvitro.engine.control.autoclass.MaxTrsCommandImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubmitTest {

    private static final String DB = "jdbc:h2:mem:submit;DB_CLOSE_DELAY=-1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Connection db;

    // the start servlet loads the sample project from a copy of the webapp; the sample database is H2
    @Before
    public void start() throws Exception {
        File root = AutorunTest.copyWebapp(tmp.newFolder("webapp"));
        FileWriter w = new FileWriter(new File(root, "WEB-INF/dbconn.properties"));
        w.write("DRIVER=org.h2.Driver\nURL=" + DB.replace(";", "\\;") + "\nUSER=sa\nPASSWORD=\n");
        w.close();
        db = DriverManager.getConnection(DB, "sa", "");
        db.createStatement().execute("drop table if exists sales;"
                + "create table sales(region varchar(20), product varchar(20), amount int);"
                + "insert into sales values('north','tea',5),('north','coffee',6)");
        ReportEngineTest.resetProjects();
        new MaxReportServlet().init(AutorunTest.config(root.getPath(), "1", "False"));
    }

    // POST a body to the submit servlet; the answer decoded back to the command it carries
    static MaxTrsCommandImpl post(byte[] body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ReportSubmitServlet().doPost(ReportEngineTest.request("127.0.0.1", new HashMap(), body),
                ReportEngineTest.response(out));
        return (MaxTrsCommandImpl) new ObjectCodec().readEncryptedObject(
                new ByteArrayInputStream(out.toByteArray()), "com.calvitro.engine.control.autoclass");
    }

    private String sales() throws Exception {
        ResultSet rs = db.createStatement().executeQuery("select product, region, amount from sales order by product");
        StringBuilder s = new StringBuilder();
        while (rs.next()) s.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getInt(3)).append(';');
        return s.toString();
    }

    @Test
    public void submitWritesInsertedUpdatedAndDeletedRecords() throws Exception {
        MaxTrsCommandImpl answer = post(Files.readAllBytes(Paths.get("src/test/resources/submit-request.b64")));
        assertEquals("ReportSubmitData", answer.getCommand());
        assertTrue(answer.getCommandResult());
        assertEquals("True", answer.getCommandParams(1).getCommandParam(1).get_CommandParamText());
        assertEquals("3 records saved", answer.getCommandMessage(1).get_CommandMessageText());
        assertEquals("juice south 7;tea north 99;", sales());
    }

    @Test
    public void emptyBodyOrUnknownReportAnswersFailure() throws Exception {
        MaxTrsCommandImpl answer = post(new byte[0]);
        assertFalse(answer.getCommandResult());
        assertTrue(answer.getCommandMessage(1).getNeedShow());
        String body = new String(Files.readAllBytes(Paths.get("src/test/resources/submit-request.xml")), "UTF-8");
        answer = post(encode(body.replace("ReportName=\"sales\"", "ReportName=\"nosuch\"")));
        assertFalse(answer.getCommandResult());
        assertEquals("ill report name:nosuch", answer.getCommandMessage(1).get_CommandMessageText());
        assertEquals("False", answer.getCommandParams(1).getCommandParam(1).get_CommandParamText());
        assertEquals("coffee north 6;tea north 5;", sales());
    }

    @Test
    public void answerThatCannotBeWrittenSetsAnErrorStatus() throws Exception {
        final int[] status = {200};
        final ServletOutputStream gone = new ServletOutputStream() {
            public void write(int b) throws IOException { throw new IOException("connection reset"); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener l) { }
        };
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpServletResponse.class}, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) {
                        if (m.getName().equals("setStatus")) status[0] = (Integer) a[0];
                        return m.getName().equals("getOutputStream") ? gone : null;
                    }
                });
        new ReportSubmitServlet().doPost(ReportEngineTest.request("127.0.0.1", new HashMap(), new byte[0]), response);
        assertEquals(500, status[0]);
    }

    // the client's encoding of a request (the codec's encrypted form)
    static byte[] encode(String xml) throws Exception {
        byte[] b = xml.getBytes("UTF-8");
        return new sun.misc.BASE64Encoder().encode(com.calvitro.tokenizer.ByteHelper.xorBytes(b, b.length)).getBytes();
    }
}
